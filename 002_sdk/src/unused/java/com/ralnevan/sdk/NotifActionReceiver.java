/*
 * Handles the broadcast sent when a notification is tapped. It first rebroadcasts the tap's extras
 * under its own event action, then reads the action type, action data and notification id extras
 * to pick what to open. A rich notification starts the activity class carried in the extras, using
 * the carried flags. A custom action, URL or plain show builds an intent from the action string, a
 * view of the URL or the app's launch intent, and starts it only if some activity can handle it. A
 * click metric is recorded whenever a notification id was present.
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

/**
 * <p>
 * This is a utility class that provide the communication link between the Ralnevan
 * Mobile SDK and the client app. This receiver do not get invoked directly but
 * needs to be configured in the manifest file. The receiver is used to invoke
 * the actions that are part of a clicked Ralnevan notification. Client apps are
 * not expected to use this class.
 * </p>
 * 
 * <p>
 * To configure this receiver to be used with Ralnevan Mobile SDK, add following in
 * the 'application' xml part of AndroidManifest.xml: <code>&lt;receiver
 * android:name="com.ralnevan.sdk.NotifActionReceiver"  /&gt;</code>
 * </p>
 */
public class NotifActionReceiver extends BroadcastReceiver {

	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		/* Broadcasting the notification click event */
		context.sendBroadcast(new Intent().putExtras(intent.getExtras())
				.setAction("com.ralnevan.sdk.EVENT_NCK"));

		String actionType = intent.getStringExtra("com.ralnevan.sdk.NOTIF_ACTION_TYPE");
		String actionData = intent.getStringExtra("com.ralnevan.sdk.NOTIF_ACTION_DATA");
		String notificationId = intent
				.getStringExtra("com.ralnevan.sdk.NOTIF_ID");

		Logger.d("", "Action Type= " + actionType);

		Intent actionIntent = null;

		if ("com.ralnevan.sdk.RICH_NOTIF".equals(actionType)) {
			int flags = intent.getIntExtra("com.ralnevan.sdk.NOTIF_ACTION_FLAGS",
					0);
			Class<?> activityClass = (Class<?>) intent
					.getSerializableExtra("com.ralnevan.sdk.NOTIF_ACTION_CLASS");

			Logger.i("Tag", "Class is : "
					+ (activityClass != null ? activityClass.getName() : null)
					+ " , flags : " + flags);
			// Both are required: with flags of 0 or no class, nothing is started.
			if (flags != 0 && activityClass != null) {
				actionIntent = new Intent(context, activityClass);
				actionIntent.putExtras(intent.getExtras());
				actionIntent.setPackage(context.getPackageName());
				// NEW_TASK is needed because the activity is started from a receiver's Context,
				// which has no task of its own. CLEAR_TOP clears any activities above an existing
				// instance of the class.
				actionIntent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(actionIntent);
				Logger.i("TAG", "start Activity");
			}
		} else {
			if ("com.ralnevan.sdk.CUSTOM_ACTION".equals(actionType)) {
				if (actionData != null) {
					// The action data itself is used as the intent's action string.
					actionIntent = new Intent(actionData);
				} else {
					Log.e("RalnevanSDK 2.2.3.1 : ",
							"An error occurred while opening notification action. No valid Action found.");
				}
			} else if ("com.ralnevan.sdk.OPEN_URL".equals(actionType)) {
				if (actionData != null) {
					actionIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(actionData));
				}
				if (actionIntent == null) {
					Log.e("RalnevanSDK 2.2.3.1 : ",
							"An error occurred while opening notification URL. No valid URL found.");
				}
			} else if ("com.ralnevan.sdk.SHOW_NOTIF".equals(actionType)) {
				// Returns null when the app has no launcher activity, in which case nothing is
				// opened.
				actionIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
			}

			if (actionIntent != null) {
				/*
				 * Put the extras of the original intent into the new intent.
				 */
				if (isCallable(context, actionIntent)) {
					actionIntent.putExtras(intent.getExtras());
					// Unlike the rich path, the flags here come from NotificationsPreference
					// rather than from the intent's extras.
					actionIntent.addFlags(NotificationsPreference
							.getFlags(context));
					context.startActivity(actionIntent);
				} else {
					Log.e("RalnevanSDK 2.2.3.1 : ",
							"No activity found to handle the notification action.");
				}
			}
		}

		// Add Notification clicked metric
		if (notificationId != null) {
			RalnevanMetricsManager.addMetric(context,
					MetricAction.SN_CLICKED, notificationId);
		}
	}

	private boolean isCallable(Context context, Intent intent) {
		List<ResolveInfo> list = context.getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
		// startActivity resolves against.
		return list.size() > 0;
	}

}
