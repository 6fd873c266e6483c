/*
 * Handles the broadcast sent when a notification or one of its actions is tapped. It reads the
 * action type, action data and notification ID extras and turns them into an activity intent. The
 * intent is started only if some activity resolves it, and then a click metric is reported. A
 * custom action string becomes the intent action, a URL is opened with ACTION_VIEW, and "show"
 * uses the app's launch intent; any other type launches nothing. The metric is reported whenever a
 * notification ID is present, even if no activity started.
 */
package com.ralnevan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsReporter;
import com.ralnevan.sdk.util.Logger;

import java.util.List;

public class NotifActionReceiver extends BroadcastReceiver {

	/**
	 * The sender must put these extras on the broadcast intent for it to be handled.
	 */
	public static final String NOTIF_ACTION_TYPE = "com.ralnevan.sdk.NOTIF_ACTION_TYPE";
	public static final String NOTIF_ACTION_DATA = "com.ralnevan.sdk.NOTIF_ACTION_DATA";
	public static final String NOTIF_ID = "com.ralnevan.sdk.NOTIF_ID";

	@Override
    public void onReceive(Context context, Intent intent) {
		String actionType = intent.getStringExtra(NOTIF_ACTION_TYPE);
		String actionData = intent.getStringExtra(NOTIF_ACTION_DATA);
		String notifId = intent.getStringExtra(NOTIF_ID);
		
		new StringBuilder("Action Type= ").append(actionType).toString();
		Logger.debug();
		
		Intent actionIntent = null;
		// With the constant on the left, a missing (null) action type falls through every branch
		// without throwing.
		if("com.ralnevan.sdk.CUSTOM_ACTION".equals(actionType)) {
			if(actionData != null) {
			    actionIntent = new Intent(actionData);
			} else {
				Log.e("PushlySDK 2.1.2.0 : ", "An error occurred while opening notification action. No valid Action found.");
			}
		}
		else if("com.ralnevan.sdk.OPEN_URL".equals(actionType)) {
			if(actionData != null) {
			    actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionData));
			}
			if(actionIntent == null) {
				Log.e("PushlySDK 2.1.2.0 : ", "An error occurred while opening notification URL. No valid URL found.");
			}
		}
		else if("com.ralnevan.sdk.SHOW_NOTIF".equals(actionType)) {
            // getLaunchIntentForPackage returns null when the app has no launcher activity, and in
            // that case nothing is started.
            actionIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());		    
		}
		
		if(actionIntent != null) {
        	// Resolving first means startActivity is never called for an intent with no handler,
        	// which would throw ActivityNotFoundException, for example a custom action that no
        	// activity declares.
        	List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(actionIntent, PackageManager.MATCH_DEFAULT_ONLY);
        	if(list.size() > 0) {
		        // All the broadcast's extras, including the notification ID, are copied so the
		        // opened activity can read them.
		        actionIntent.putExtras(intent.getExtras());
		        // NEW_TASK is required because a receiver's context is not an Activity; CLEAR_TOP
		        // removes activities above an existing instance of the target.
		        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    context.startActivity(actionIntent);
        	} else {
				Log.e("PushlySDK 2.1.2.0 : ", "No activity found to handle the notification action.");
        	}
		} 
		if(notifId != null) {
			MetricsReporter.report(context, MetricAction.SN_CLICKED, notifId);
		}
	}
}
