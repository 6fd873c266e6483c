/*
 * Turns a tapped notification action into an activity launch. The broadcast's extras name an
 * action type and its data, which select a custom-action intent, a view intent for a URL, or this
 * app's launch intent. The chosen intent is started only if some activity resolves it, and a click
 * metric is recorded whenever a notification ID is present.
 */
package com.ralnevan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.ralnevan.sdk.logging.Logger;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsManager;

import java.util.List;

public class NotifActionReceiver extends BroadcastReceiver {

	public static final String NOTIF_ACTION_TYPE = "com.ralnevan.sdk.NOTIF_ACTION_TYPE";
	public static final String NOTIF_ACTION_DATA = "com.ralnevan.sdk.NOTIF_ACTION_DATA";
	public static final String NOTIF_ID = "com.ralnevan.sdk.NOTIF_ID"; 

	@Override
	public void onReceive(Context context, Intent intent) {

		String actionType = intent.getStringExtra(NOTIF_ACTION_TYPE);
		String actionData = intent.getStringExtra(NOTIF_ACTION_DATA);
		String notifId = intent.getStringExtra(NOTIF_ID);
		Logger.debug("", "Action Type= " + actionType);
		Intent i = null;
		// An unknown or missing action type leaves i null, so nothing is started.
		if ("com.ralnevan.sdk.CUSTOM_ACTION".equals(actionType)) {
			if (actionData != null)
				i = new Intent(actionData);
			else
				Log.e("RalnevanSDK 2.0.07 : ", "An error occurred while opening notification action. No valid Action found.");
		} else if ("com.ralnevan.sdk.OPEN_URL".equals(actionType)) {
			if (actionData != null)
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(actionData));
			if(i == null)
				Log.e("RalnevanSDK 2.0.07 : ", "An error occurred while opening notification URL. No valid URL found.");
		} else if ("com.ralnevan.sdk.SHOW_NOTIF".equals(actionType))
			i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		if (i != null) {
			// An empty result means no activity accepts the default category for this intent, and
			// startActivity would throw ActivityNotFoundException.
			List<ResolveInfo> resolvedActivities = context.getPackageManager().queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY);
			boolean isIntentSafe = resolvedActivities.size() > 0;
			if (isIntentSafe) {
				i.putExtras(intent.getExtras());
				// NEW_TASK is required when starting an activity from a receiver's non-activity
				// context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
			} else {
				Log.e("RalnevanSDK 2.0.07 : ", "No activity found to handle the notification action.");
			}
		}

		// Recorded even when no activity was started.
		if(notifId != null) {
			MetricsManager.recordMetric(context, MetricAction.SN_CLICKED, notifId);
		}
	}

}
