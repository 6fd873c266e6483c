/*
 * Posts tray notifications whose title and text are stripped of HTML and whose sound, vibration
 * and lights follow NotificationsPreference. A tap on the notification is sent as a broadcast to
 * NotifActionReceiver with the whole message bundle plus the action flags and class, and the
 * receiver decides what to open. A random UUID's hash is used both as the notification id and as
 * the PendingIntent request code. A display metric is recorded when the message carries an id.
 * stripHtmlTags and getUserRNUrl are standalone helpers.
 */
package com.ralnevan.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.ralnevan.sdk.api.NotificationsPreference;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsReporter;

import java.util.UUID;

/**
 * Utility class to send notifications to the Android notification tray
 * 
 */
final public class NotificationsUtility {

    /**
     * Private constructor, since only static members are used.
     */
    private NotificationsUtility() {
    }

    public static String stripHtmlTags(String noRemHtml) {
        String ret = null;
        if (noRemHtml != null) {
            // Tags are removed first, then Html.fromHtml decodes entities, e.g. "<b>A &amp; B</b>"
            // becomes "A & B"; null input returns null.
            noRemHtml = noRemHtml.replaceAll("\\<[^>]*>", "");
            ret = Html.fromHtml(noRemHtml).toString();
        }
        return ret;
    }

    /**
     * Joins the user id and app key read from AppPrefs into the details URL with no encoding of
     * either value.
     */
    public static String getUserRNUrl(Context context) {
        return "https://sdk.api.pushservice.example/2.0/rn/"
                + AppPrefs.getUserId(context) + "/details?appKey="
                + AppPrefs.getAppKey(context);
    }

    /**
     * Displays a notification in the notification tray with no action class
     * and no extra flags.
     */
      public static void showNotification(Context context, Bundle msg) {
          showNotification(context, msg, 0, null);
      }	

    /**
     * Displays a notification in the notification tray.
     * 
     * The flags and the action class determine how the activity is started
     * when the notification is touched.
     */
    public static void showNotification(final Context context,
            final Bundle msg, int flags, Class actionClass) {

        // gets the title and content of the message
      String title = "";
      // An absent title or content key falls back to the empty string, so the stripping below does
      // not get null from a missing key.
      if (msg.containsKey("com.ralnevan.sdk.NOTIFICATION_TITLE"))
        title = msg.getString("com.ralnevan.sdk.NOTIFICATION_TITLE");
      
      String message = "";
      if (msg.containsKey("com.ralnevan.sdk.NOTIFICATION_CONTENT"))
        message = msg.getString("com.ralnevan.sdk.NOTIFICATION_CONTENT");
      
        title = Html.fromHtml(title.replaceAll("\\<[^>]*>", "")).toString();
        message = Html.fromHtml(message.replaceAll("\\<[^>]*>", "")).toString();

        // Android notification manager and preferences of user for it
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int iconRes = NotificationsPreference.getIcon(context);
        final long when = System.currentTimeMillis();
        final Notification notification = new Notification(iconRes, title,
                when);
        // Sound
        if (NotificationsPreference.isSoundEnabled(context)) {
            final Integer soundResId = NotificationsPreference
                    .getSound(context);
            if (soundResId == null) {
                // default sound
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + context.getPackageName() + "/" + soundResId);
            }
        }
        // Vibration
        if (NotificationsPreference.isVibrateEnabled(context)) {
            final long[] vibrationPattern = NotificationsPreference
                    .getVibrationPattern(context);
            // A null or empty pattern falls back to the system default vibration.
            if (vibrationPattern == null || vibrationPattern.length == 0) {
                // default vibration
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.vibrate = vibrationPattern;
            }
        }
        // Lights
        if (NotificationsPreference.isLightsEnabled(context)) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            final int[] lightColours = NotificationsPreference
                    .getLights(context);
            // At least three entries are needed, read as colour, on time and off time in ms; e.g.
            // {colour, 500, 1500} blinks 500 ms on and 1500 ms off, and further entries are
            // ignored.
            if (lightColours == null || lightColours.length < 3) {
                // default light
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                notification.ledARGB = lightColours[0];
                notification.ledOnMS = lightColours[1];
                notification.ledOffMS = lightColours[2];
            }
        }
        // auto cancel the notification as soon as the user touches it
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // clicks on the notification are handled by NotifActionReceiver
        Intent intent = new Intent(context,
                NotifActionReceiver.class);
        // The whole message bundle is copied, so the NOTIF_ID, action type and action data that
        // the receiver reads come from it.
        intent.putExtras(msg);
        intent.putExtra("com.ralnevan.sdk.NOTIF_ACTION_FLAGS", flags);
        // Class is Serializable, which lets the receiver read it back with getSerializableExtra.
        intent.putExtra("com.ralnevan.sdk.NOTIF_ACTION_CLASS", actionClass);

        // A fresh hash per call keeps each PendingIntent distinct, so a new notification does not
        // replace another's extras, and as the notify id it leaves earlier notifications in the
        // tray.
        UUID notifId = UUID.randomUUID();
        notification.setLatestEventInfo(context, title, message, PendingIntent
                .getBroadcast(context, notifId.hashCode(),
                        intent, 0));
        notificationManager.notify(notifId.hashCode(), notification);

        // Only messages with an id get SN_DISP, matching the SN_CLICKED that the receiver records
        // on tap.
        String richNotifId = msg.getString("com.ralnevan.sdk.NOTIF_ID");
        if (richNotifId != null) {
            // record that the notification was displayed (SN_DISP)
            MetricsReporter.recordMetric(context,
                    MetricAction.SN_DISP, richNotifId);
        }
    }
}
