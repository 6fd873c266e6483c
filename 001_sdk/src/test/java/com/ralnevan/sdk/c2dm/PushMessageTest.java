/*
 * Feeds C2DM RECEIVE broadcasts to the SDK and checks three outcomes: the SDK_MSG_RCVD feedback
 * broadcast, the notification held by the shadowed NotificationManager, and the SN_ACK and SN_DISP
 * metrics keyed by the message's id. Notification preferences set beforehand shape the
 * notification. The action type, the default-notification switch and the notification switch
 * decide whether a notification is shown at all.
 */
package com.ralnevan.sdk.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.api.NotificationsPreference;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.db.MetricsDataAccess;
import com.ralnevan.sdk.metrics.Metric;

import java.util.List;

import org.junit.Test;

/** A pushed message is announced, shown as a notification and counted. */
public class PushMessageTest extends SdkTestCase {

    private Intent message(String actionType) {
        // Addressed to the app's package; the title and content carry HTML markup and an entity,
        // so the tests can check the rendered text.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE, "<b>Sale</b> &amp; more")
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIFICATION_CONTENT, "Today <i>only</i>")
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIF_ID, "n-7")
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE, actionType)
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_DATA, "http://127.0.0.1/sale");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String metricActions() {
        StringBuilder actions = new StringBuilder();
        for (Metric metric : new MetricsDataAccess(context).getAllMetrics()) {
            // Each metric becomes "action value;", e.g. "SN_ACK n-7;".
            actions.append(metric.getAction()).append(' ').append(metric.getValue()).append(';');
        }
        return actions.toString();
    }

    private int receivedBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Only broadcasts whose BROADCAST_KEY extra is SDK_MSG_RCVD are counted; other
            // broadcasts are ignored.
            if (Constants.Feedback.SDK_MSG_RCVD.equals(intent.getStringExtra(Constants.Feedback.BROADCAST_KEY))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void messageIsBroadcastShownAndCounted() throws Exception {
        NotificationsPreference.setSoundEnabled(context, true);
        NotificationsPreference.setVibrateEnabled(context, true);
        NotificationsPreference.setVibrationPattern(context, new long[] {0, 300});
        NotificationsPreference.setLightsEnabled(context, true);
        // The icon id is passed through and must come back unchanged as notification.icon.
        NotificationsPreference.setIcon(context, 17301620);

        context.sendBroadcast(message("com.ralnevan.sdk.OPEN_URL"));
        host.settle();

        assertEquals(1, receivedBroadcasts());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        // Markup is stripped and the entity decoded: "<b>Sale</b> &amp; more" becomes "Sale &
        // more".
        assertEquals("Sale & more", shadowOf(notification).getContentTitle().toString());
        assertEquals("Today only", shadowOf(notification).getContentText().toString());
        assertEquals(17301620, notification.icon);
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        // The stored pattern {0, 300} reaches the notification, with 300 ms at index 1.
        assertEquals(300L, notification.vibrate[1]);
        assertTrue((notification.defaults & Notification.DEFAULT_LIGHTS) != 0);
        // Acknowledged first, then displayed, both under the message id n-7.
        assertEquals("SN_ACK n-7;SN_DISP n-7;", metricActions());
    }

    @Test
    public void richMessageOrDefaultNotificationOffIsBroadcastButNotShown() throws Exception {
        // A RICH_NOTIF message is announced and acknowledged, but it gets no notification and no
        // SN_DISP.
        context.sendBroadcast(message("com.ralnevan.sdk.RICH_NOTIF"));
        host.settle();
        assertEquals(1, receivedBroadcasts());
        assertEquals(0, notifications().size());
        assertEquals("SN_ACK n-7;", metricActions());

        RalnevanSDK.enableDefaultNotification(context, false);
        context.sendBroadcast(message("com.ralnevan.sdk.OPEN_URL"));
        host.settle();
        // The feedback count adds up across the test, so 2 means this message was announced too,
        // while nothing was shown.
        assertEquals(2, receivedBroadcasts());
        assertEquals(0, notifications().size());
    }

    @Test
    public void nothingHappensWhileNotificationsAreDisabled() throws Exception {
        // With notifications off, the message is dropped before any broadcast, notification or
        // metric.
        SdkData.enableNotification(context, false);
        context.sendBroadcast(message("com.ralnevan.sdk.OPEN_URL"));
        host.settle();
        assertEquals(0, receivedBroadcasts());
        assertEquals(0, notifications().size());
        assertEquals("", metricActions());
    }
}
