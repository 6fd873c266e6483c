/*
 * Static helpers for notifications: stripping HTML from text, building the per-user rich
 * notification details URL, and posting the default notification for a pushed message.
 * showNotification reads the title and content from the push extras and applies the sound,
 * vibration and light preferences. It wraps the extras in a broadcast to NotifActionReceiver so
 * taps are routed there, then posts the notification and records an SN_DISP metric when an id is
 * present.
 */
package com.ralnevan.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.ralnevan.sdk.api.NotificationsPreference;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;

import java.util.UUID;

public final class NotificationsUtility {

    /**
     * Private constructor, because every member is static.
     */
    private NotificationsUtility() {
    }

    public static String stripHtmlTags(String text) {
        if (text == null) {
            return null;
        }
        // Tags are removed by regex first and then entities are decoded. For example, "<b>A &amp;
        // B</b>" becomes "A & B".
        return Html.fromHtml(text.replaceAll("\\<[^>]*>", "")).toString();
    }

    /**
     * Example: with xid X and app key K, the result is baseURL + "/2.0/rn/X/details?appKey=K".
     */
    public static String getUserRNUrl(Context context) {
        return Endpoint.getInstance().getRichNotificationDetailsURL() + SdkData.getXid(context) + "/details" +
            "?appKey=" + SdkData.getAppKey(context);
    }

    /**
     * Zero flags and a null class mean NotifActionReceiver will not redirect a rich notification.
     */
    public static void showNotification(Context context, Bundle extras) {
        showNotification(context, extras, 0, null);
    }

    public static void showNotification(Context context, Bundle extras, int flags, Class<?> activity) {
        // Missing keys become empty strings, so the regex below is not called on null for absent
        // text.
        String title = extras.containsKey(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE)
                ? extras.getString(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE) : "";
        String content = extras.containsKey(Constants.RalnevanNotificationsExtra.NOTIFICATION_CONTENT)
                ? extras.getString(Constants.RalnevanNotificationsExtra.NOTIFICATION_CONTENT) : "";

        // Same stripping as stripHtmlTags, done inline: tags are removed first, then entities are
        // decoded.
        String contentTitle = Html.fromHtml(title.replaceAll("\\<[^>]*>", "")).toString();
        String contentText = Html.fromHtml(content.replaceAll("\\<[^>]*>", "")).toString();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = NotificationsPreference.getIcon(context);

        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, contentTitle, when);

        if (NotificationsPreference.isSoundEnabled(context)) {
            Integer resourceId = NotificationsPreference.getSound(context);
            if (resourceId == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
            }
        }

        if (NotificationsPreference.isVibrateEnabled(context)) {
            // A null or empty pattern falls back to the default vibration.
            long[] pattern = NotificationsPreference.getVibrationPattern(context);
            if (pattern == null || pattern.length == 0) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.vibrate = pattern;
            }
        }

        if (NotificationsPreference.isLightsEnabled(context)) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            int[] attrs = NotificationsPreference.getLights(context);
            // attrs must hold the colour, on milliseconds and off milliseconds in that order;
            // fewer than three values fall back to the default lights.
            if (attrs == null || attrs.length < 3) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                notification.ledARGB = attrs[0];
                notification.ledOnMS = attrs[1];
                notification.ledOffMS = attrs[2];
            }
        }

        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(context, NotifActionReceiver.class);
        notificationIntent.putExtras(extras);
        notificationIntent.putExtra(Constants.Extra.NOTIF_ACTION_FLAGS, flags);
        // A Class is Serializable, which is how NotifActionReceiver reads it back with
        // getSerializableExtra.
        notificationIntent.putExtra(Constants.Extra.NOTIF_ACTION_CLASS, activity);

        // One random UUID hash serves as both the PendingIntent request code and the notification
        // id. Each notification therefore usually gets its own PendingIntent with its own extras,
        // and a new notification does not replace an earlier one.
        UUID uuid = UUID.randomUUID();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uuid.hashCode(), notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
        notificationManager.notify(uuid.hashCode(), notification);

        // The id is read from the original extras, so the SN_DISP metric is recorded only for
        // messages that carry NOTIF_ID.
        String notifId = extras.getString(Constants.RalnevanNotificationsExtra.NOTIF_ID);
        if (notifId != null) {
            RalnevanMetricsManager.addMetric(context, MetricAction.SN_DISP, notifId);
        }
    }
}
