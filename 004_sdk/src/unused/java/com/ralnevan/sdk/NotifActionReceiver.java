/*
 * Handles the broadcast sent when the user taps a notification posted by
 * NotificationsUtility.showNotification, whose extras carry the action type, action data, flags,
 * action class and notification id. The action type picks the target: a given activity class, an
 * intent action string, a URL to view, or the app's launcher activity. Targets other than the
 * activity class are checked against the package manager before starting. Every tap that carries
 * an id is recorded as a click metric.
 */
package com.ralnevan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsReporter;

/**
 * Receives every notification click and launches the action carried by the
 * notification (rich notification class, custom action, URL or the app itself).
 */
public class NotifActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Each extra is null when absent; an unknown or null action type launches nothing, but the
        // click can still be recorded.
        final String action = intent.getStringExtra("com.ralnevan.sdk.NOTIF_ACTION_TYPE");
        final String data = intent.getStringExtra("com.ralnevan.sdk.NOTIF_ACTION_DATA");
        final String notifId = intent.getStringExtra("com.ralnevan.sdk.NOTIF_ID");
        Logger.logInfo();
        Intent intentToLaunch = null;
        if ("com.ralnevan.sdk.RICH_NOTIF".equals(action)) {
            // A nonzero flags value and a class are both required, and showNotification(context,
            // msg) passes 0 and null, so taps on those notifications launch nothing here.
            final Integer flags = intent.getIntExtra("com.ralnevan.sdk.NOTIF_ACTION_FLAGS", 0);
            final Class mActionClass = (Class) intent.getSerializableExtra("com.ralnevan.sdk.NOTIF_ACTION_CLASS");
            Logger.logDebug();
            if ((flags != 0) && (mActionClass != null)) {
                intentToLaunch = new Intent(context, mActionClass);
                intentToLaunch.putExtras(intent.getExtras());
                intentToLaunch.setPackage(context.getPackageName());
                // NEW_TASK is needed because a receiver context has no task of its own; the
                // caller's flags are kept and combined with it and CLEAR_TOP.
                intentToLaunch.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intentToLaunch);
                Logger.logDebug();
            }
        } else {
            if ("com.ralnevan.sdk.CUSTOM_ACTION".equals(action)) {
                if (data != null) {
                    // The data string is used as an intent action name, not as a URI.
                    intentToLaunch = new Intent(data);
                } else {
                    Log.e("PushSDK 2.1.2.1 : ", "An error occurred while opening notification action. No valid Action found.");
                }
            } else if ("com.ralnevan.sdk.OPEN_URL".equals(action)) {
                if (data != null) {
                    intentToLaunch = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(data));
                }
                if (intentToLaunch == null) {
                    Log.e("PushSDK 2.1.2.1 : ",
                            "An error occurred while opening notification URL. No valid URL found.");
                }
            } else if ("com.ralnevan.sdk.SHOW_NOTIF".equals(action)) {
                final PackageManager packageManager = context.getPackageManager();
                // Returns null when the app has no launcher activity, leaving nothing to start.
                intentToLaunch = packageManager.getLaunchIntentForPackage(context
                        .getPackageName());
            }

            if (intentToLaunch != null) {
                // Starting only when at least one activity resolves avoids an
                // ActivityNotFoundException for an unhandled action or URL.
                if (context.getPackageManager().queryIntentActivities(intentToLaunch, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    intentToLaunch.putExtras(intent.getExtras());
                    if (!"com.ralnevan.sdk.RICH_NOTIF".equals(action)) {
                        
                       intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    context.startActivity(intentToLaunch);
                } else {
                    Log.e("PushSDK 2.1.2.1 : ",
                            "No activity found to handle the notification action.");
                }
            }

        }

        // Recorded whether or not an activity was started, using the id that showNotification
        // copied from the message bundle.
        if (notifId != null) {            
            MetricsReporter.recordMetric(context, MetricAction.SN_CLICKED, notifId);
        }
    }
}
