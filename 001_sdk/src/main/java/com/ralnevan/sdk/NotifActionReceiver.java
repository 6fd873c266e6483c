/*
 * Handles a tap on a notification built by NotificationsUtility. It first rebroadcasts the tap's
 * extras to the host app as EVENT_NCK. It then opens a destination chosen by the action type: the
 * supplied activity class for rich notifications, or for standard ones a custom action, a URL view
 * or the app's launch intent. Finally it records an SN_CLICKED metric when the notification
 * carries an id.
 */
package com.ralnevan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.ralnevan.sdk.api.NotificationsPreference;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.util.Logger;

import java.util.List;

public class NotifActionReceiver extends BroadcastReceiver {

    public void onReceive(final Context context, Intent intent) {
        // Sent before any routing, so the host app hears of every tap even when no activity can be
        // started.
        context.sendBroadcast(new Intent()
                .putExtras(intent.getExtras())
                .setAction("com.ralnevan.sdk.EVENT_NCK")
                .setPackage(context.getPackageName()));

        String actionType = intent.getStringExtra(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE);
        String value = intent.getStringExtra(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_DATA);
        String notifId = intent.getStringExtra(Constants.RalnevanNotificationsExtra.NOTIF_ID);


        Logger.d("", "Action Type= " + actionType);
        if ("com.ralnevan.sdk.RICH_NOTIF".equals(actionType)) {

            // Flags and class come from the four-argument showNotification; the short overload
            // passes 0 and null, so a rich notification shown that way starts no activity here.
            Integer notificationActionFlags = intent.getIntExtra(Constants.Extra.NOTIF_ACTION_FLAGS, 0);
            Class<?> notificationActionClass = (Class<?>) intent.getSerializableExtra(Constants.Extra.NOTIF_ACTION_CLASS);

            Logger.i("Tag", "Class is : " + (notificationActionClass != null ? notificationActionClass.getName() : null) + " , flags : " + notificationActionFlags);
            // we've got the necessary information - let's try to redirect to rich notification page
            if (notificationActionFlags != 0 && notificationActionClass != null) {
                Intent rnIntent = new Intent(context, notificationActionClass);
                rnIntent.putExtras(intent.getExtras());
                rnIntent.setPackage(context.getPackageName());
                // NEW_TASK is needed because startActivity is called from a receiver context
                // rather than an activity, and CLEAR_TOP brings an existing instance of the
                // activity to the top.
                rnIntent.setFlags(notificationActionFlags | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(rnIntent);

                Logger.i("TAG", "start Activity");
            }
        } else { // standard notification actions
            Intent actionIntent = null;
            if ("com.ralnevan.sdk.CUSTOM_ACTION".equals(actionType)) {
                if (value != null) {
                    // value is used as an intent action string, such as a custom action the host
                    // app declares in an intent filter.
                    actionIntent = new Intent(value);
                } else {
                    Log.e("RalnevanSDK 2.6.3 : ", "An error occurred while opening notification action. No valid Action found.");
                }
            } else if ("com.ralnevan.sdk.OPEN_URL".equals(actionType)) {
                if (value != null) {
                    actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                }
                if (actionIntent == null) {
                    Log.e("RalnevanSDK 2.6.3 : ", "An error occurred while opening notification URL. No valid URL found.");
                }
            } else if ("com.ralnevan.sdk.SHOW_NOTIF".equals(actionType)) {
                actionIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }

            // Any other or missing action type leaves actionIntent null, so nothing is opened,
            // though the click metric below is still recorded.
            if(actionIntent != null) {
                // Resolving first avoids startActivity throwing ActivityNotFoundException when no
                // activity matches.
                if (isCallable(context, actionIntent)) {
                    actionIntent.putExtras(intent.getExtras());
                    // The added flags come from the host app's notification preferences.
                    actionIntent.addFlags(NotificationsPreference.getFlags(context));
                    context.startActivity(actionIntent);
                } else {
                    Log.e("RalnevanSDK 2.6.3 : ", "No activity found to handle the notification action.");
                }
            }
        }
        if (notifId != null) {
            RalnevanMetricsManager.addMetric(context, MetricAction.SN_CLICKED, notifId);
        }
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which startActivity
     * requires for implicit intents.
     */
    private boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
