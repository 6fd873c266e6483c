/*
 * Posts notifications through NotificationsUtility, fires their content intents as a tap would,
 * and checks which activity starts and how many clicks are stored. Each action type is driven by
 * the NOTIF_ACTION_TYPE and NOTIF_ACTION_DATA extras built by extras(). tap() always takes the
 * first notification and then clears the manager, so several notifications can be shown and tapped
 * one after another in a single test. clicks() reads the metrics table, which keeps one row per
 * counted tap.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.sdk.db.MetricsDataAccess;

import org.junit.Test;

/** Tapping a notification opens its target and counts the click. */
public class NotifActionReceiverTest extends SdkTestCase {

    /**
     * Every notification gets the same title and id "n-1"; only the action type and its data vary,
     * and data may be null.
     */
    private Bundle extras(String actionType, String data) {
        Bundle extras = new Bundle();
        extras.putString(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE, "Title");
        extras.putString(Constants.RalnevanNotificationsExtra.NOTIF_ID, "n-1");
        extras.putString(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE, actionType);
        extras.putString(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_DATA, data);
        return extras;
    }

    /** The user taps the notification that was posted last. */
    private void tap() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Cancelling everything empties the list, so on the next tap get(0) can only find the
        // notification posted after this one.
        manager.cancelAll();
        notification.contentIntent.send();
        // send() only queues the pending intent; settle lets the receiver run before the test
        // asserts.
        host.settle();
    }

    /**
     * Counts stored rows whose action is SN_CLICKED, so it returns the total of counted taps since
     * the test began, not just the last one.
     */
    private int clicks() {
        int clicks = 0;
        for (com.ralnevan.sdk.metrics.Metric metric : new MetricsDataAccess(context).getAllMetrics()) {
            clicks += metric.getAction().equals("SN_CLICKED") ? 1 : 0;
        }
        return clicks;
    }

    @Test
    public void tapOpensTheUrlAndCountsTheClick() throws Exception {
        // A browser is installed.
        ResolveInfo browser = new ResolveInfo();
        // Registers a browser for this exact ACTION_VIEW URL so that the package manager can
        // resolve the intent the tap produces.
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/sale"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, browser);

        NotificationsUtility.showNotification(context, extras("com.ralnevan.sdk.OPEN_URL", "http://127.0.0.1/sale"));
        tap();

        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/sale", opened.getDataString());
        // The activity is started from a receiver's context and not from an activity, which
        // Android only allows with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, clicks());
        boolean announced = false;
        // Any one broadcast with the click event action is enough; the loop ORs over all
        // broadcasts sent so far.
        for (Intent broadcast : shadowOf(context).getBroadcastIntents()) {
            announced |= "com.ralnevan.sdk.EVENT_NCK".equals(broadcast.getAction());
        }
        assertTrue(announced);
    }

    @Test
    public void customActionAndLauncherOpenTheirActivitiesAndCount() throws Exception {
        ResolveInfo offers = new ResolveInfo();
        offers.activityInfo = new ActivityInfo();
        // The resolver entry sits in the app's own package, so the custom action resolves to one
        // of the app's activities.
        offers.activityInfo.packageName = context.getPackageName();
        offers.activityInfo.name = "Offers";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.example.OPEN_OFFERS"), offers);
        NotificationsUtility.showNotification(context, extras("com.ralnevan.sdk.CUSTOM_ACTION", "com.example.OPEN_OFFERS"));
        tap();
        assertEquals("com.example.OPEN_OFFERS", shadowOf(context).getNextStartedActivity().getAction());

        // A custom action without data opens nothing but still counts.
        NotificationsUtility.showNotification(context, extras("com.ralnevan.sdk.CUSTOM_ACTION", null));
        tap();
        assertNull(shadowOf(context).getNextStartedActivity());

        // The app has a launcher activity.
        ComponentName main = new ComponentName(context.getPackageName(), "com.example.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        // MAIN with LAUNCHER and DEFAULT makes this the activity a launch-intent lookup for the
        // package would return.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        NotificationsUtility.showNotification(context, extras("com.ralnevan.sdk.SHOW_NOTIF", null));
        tap();
        assertEquals(main, shadowOf(context).getNextStartedActivity().getComponent());
        // Three taps were counted: the offers action, the custom action with no data, and the
        // launcher.
        assertEquals(3, clicks());
    }

    @Test
    public void richNotificationOpensTheAppsActivity() throws Exception {
        NotificationsUtility.showNotification(context, extras("com.ralnevan.sdk.RICH_NOTIF", null),
                Intent.FLAG_ACTIVITY_SINGLE_TOP, Activity.class);
        tap();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals("n-1", opened.getStringExtra(Constants.RalnevanNotificationsExtra.NOTIF_ID));
    }
}
