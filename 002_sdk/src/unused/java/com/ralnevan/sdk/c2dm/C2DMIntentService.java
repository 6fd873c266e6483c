/*
 * A wakeful service that handles the com.google.android.c2dm REGISTRATION and RECEIVE intents.
 * doWakefulWork sends registration intents to handleRegistration, which picks the unregistered,
 * error or registered path, and sends received messages to onMessage. Registration results update
 * the id kept in SdkData and queue registration tasks through RegistrationQueueManger. Feedback
 * goes to the host app as a broadcast with action com.ralnevan.sdk.NOTIFIER. onRegistered and
 * onError run under one shared lock.
 */
package com.ralnevan.sdk.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.sdk.NotificationsUtility;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.alarm.RegistrationAlarmListener;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * C2DMIntent Service used to handle the C2DM regestration and receive message
 * if C2DM imp is added in the app.
 *
 */
public class C2DMIntentService extends WakefulIntentService {

    /**
     * Because the lock is static, onRegistered and onError are serialized across all instances of
     * the service.
     */
    private final static Object lock = new Object();
    /** Logging tag*/
    private final static String TAG = "C2DMIntentService";
    public C2DMIntentService() {
        super(C2DMIntentService.class.getName());
    }
    
    /**
     *  Handle C2DM regestration Scenarios.
     */
    public void onRegistered(Context context, String registrationId) {
        synchronized (lock) {
            Logger.i(TAG, "---- Registered successfully with C2DM. ----");
            Logger.event(Logger.LogEvent.C2DM_REG, "");
            RegistrationQueueManger registrationQueueManger = new RegistrationQueueManger(
                    context);
            // A missing or empty stored id means this is the first registration, so a full
            // RALNEVAN_REGISTRATION is queued. Otherwise the new id is sent as an RALNEVAN_UPDATE.
            String currentRegistrationId = SdkData.getRegistrationId(context);
            if (currentRegistrationId == null || currentRegistrationId.length() == 0) {
                SdkData.setRegistrationId(context, registrationId);
                // Only the first-registration path calls success() on the queue manager, and it
                // does so before queuing the registration task.
                registrationQueueManger.success();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("REGISTRATION_TYPE",
                        RegistrationAlarmListener.RegistrationType.RALNEVAN_REGISTRATION.name());
                new RegistrationQueueManger(context).add(
                        new RegistrationAlarmListener(), data);
            } else {
                // The stored id is overwritten in both branches. This branch doesn't call
                // success().
                SdkData.setRegistrationId(context, registrationId);
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("REGISTRATION_TYPE",
                        RegistrationAlarmListener.RegistrationType.RALNEVAN_UPDATE.name());
                new RegistrationQueueManger(context).add(
                        new RegistrationAlarmListener(), data);
            }
        }

    }
    
    /**
     * Notify the appliction about the c2dm broadcast feedbacks.
     */
    public static void brodcastFeedback(final Context context,
            final String feedback, final Bundle extras, final String errorId) {
        final Intent intent = new Intent();
        // setPackage limits the broadcast to receivers inside the host app's own package.
        intent.setPackage(context.getPackageName());
        intent.setAction("com.ralnevan.sdk.NOTIFIER");
        intent.putExtra("FEEDBACK_KEY", feedback);
        intent.putExtra("com.ralnevan.sdk.BUNDLE_EXTRAS", extras);
        intent.putExtra("com.ralnevan.sdk.ERROR_ID_EXTRA", errorId);
        context.sendBroadcast(intent);
    }

    
    public void onUnregistered(Context context) {
        Logger.i(TAG, "---- Unregistered successfully with C2DM. ----");
        // Unregistering carries no extras and no error id.
        brodcastFeedback(context, "com.ralnevan.sdk.SDK_UNREGISTERD", null, null);
    }


    public void onError(Context context, String errorId) {
        synchronized (lock) {
            Logger.i(TAG, "---- Error while registaring with c2dm errorId: "
                    + errorId + " ----");
            Logger.event(Logger.LogEvent.C2DM_ERROR, "");
            // Only SERVICE_NOT_AVAILABLE gets retry handling. Every error id, this one included,
            // still gets the SDK_ERROR broadcast below.
            if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
                String currentRegistrationId = SdkData
                        .getRegistrationId(context);
                // With no stored id, the queue manager is told the attempt failed. With a stored
                // id, alarms are scheduled for a C2DM_REGISTRATION task instead.
                if (currentRegistrationId == null || currentRegistrationId.length() == 0) {
                    new RegistrationQueueManger(context).failed();
                } else {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("REGISTRATION_TYPE",
                            RegistrationAlarmListener.RegistrationType.C2DM_REGISTRATION.name());
                    WakefulIntentService.scheduleAlarms(
                            new RegistrationAlarmListener(), context, true,
                            false, data);
                }
            }
            brodcastFeedback(context, "com.ralnevan.sdk.SDK_ERROR", null, errorId);

        }
    }

    protected void onMessage(Context context, Intent intent) {
    	if(context==null||intent==null) {
    		// Context is checked first. A null context gives 1002 whatever the intent is, and a
    		// non-null context with a null intent gives 1001.
    		int errorCode = context==null?1002:1001;
    		Log.e("RalnevanSDK 2.2 : ","An error occurred while receiving notification. Error code: "+errorCode);
    	} else {
    		// When notifications are disabled, the message is dropped with no broadcast, metric or
    		// notification.
    		if (SdkData.isNotificationEnabled(context)) {
    			Logger.event(Logger.LogEvent.C2DM_MSG, "");
    			Logger.i(TAG, "---- Message recived from C2DM servers ----");
    			Bundle extras = intent.getExtras();
    			// The MSG_RCVD broadcast goes out for each enabled message, before its extras are
    			// inspected.
    			brodcastFeedback(context, "com.ralnevan.sdk.MSG_RCVD", extras,
    					null);
    			String messageId = extras
    			.getString("com.ralnevan.sdk.NOTIF_ID");
    			String action = extras
    			.getString("com.ralnevan.sdk.NOTIF_ACTION_TYPE");
    			// An SN_ACK metric is queued only when the message carries a notification id.
    			if (messageId != null) {
    				RalnevanMetricsManager.addMetric(context, MetricAction.SN_ACK,
    						messageId);
    			}

    			// A notification is shown only when an action type is present and isn't
    			// RICH_NOTIF. A message with no action type shows nothing.
    			if (action != null&&!action.equals("com.ralnevan.sdk.RICH_NOTIF")) {
    				NotificationsUtility.showNotification(context, extras);
    			}
    		}
    	}
    }

	@Override
	protected void doWakefulWork(Intent intent, JSONObject extras) {
		// All handlers receive the application context, not the service itself.
		Context context = this.getApplicationContext();
        // Intents with any other action are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            onMessage(context, intent);
        }
	}
	
   private void handleRegistration(final Context context, Intent intent) {
        final String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String removed = intent.getStringExtra("unregistered");
        Logger.d(TAG, "dmControl: registrationId = " + registrationId +
                ", error = " + error + ", removed = " + removed);

        // The unregistered extra wins over error, and error wins over a registration id. If none
        // of the three is present, onRegistered is called with a null id.
        if (removed != null) {
            onUnregistered(context);
            return;
        } else if (error != null) {
            Logger.e(TAG, "Registration error " + error);
            
            onError(context, error);
        } else {
            onRegistered(context, registrationId);
        }
   
	}
}
