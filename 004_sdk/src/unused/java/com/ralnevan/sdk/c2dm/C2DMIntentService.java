package com.ralnevan.sdk.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.sdk.AppPrefs;
import com.ralnevan.sdk.NotificationsUtility;
import com.ralnevan.sdk.alarm.RegistrationAlarm;
import com.ralnevan.sdk.alarm.RegistrationAlarm.RegistrationStep;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsReporter;
import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.net.Logger.EventType;
import com.ralnevan.sdk.task.ActionQueue;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles C2DM registration results and incoming push messages delivered through
 * WakefulIntentService; doWakefulWork picks the handler from the intent action.
 */
public class C2DMIntentService extends WakefulIntentService {
    public C2DMIntentService() {
        super(C2DMIntentService.class.getName());
    }

    /**
     * Static, so every instance shares it: onRegistered and onError read the stored registration
     * id and queue registration work one thread at a time.
     */
    private static final Object lock = new Object();
    
    public void onRegistered(Context context, String registrationId) {
        synchronized (lock) {
            Logger.logInfo();
            EventType eventType = EventType.C2DM_REG;
            Logger.logStart();
            ActionQueue s = new ActionQueue(context);
            String c2dmToken = AppPrefs.getRegistrationId(context);
            // A non-empty stored id means the device was registered before, so only an update step
            // is queued. Otherwise the queue is flushed and a full registration step is queued.
            if (c2dmToken != null && c2dmToken.length() != 0) {
                // Schedule update registration
                AppPrefs.setRegistrationId(context, registrationId);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("REGISTRATION_TYPE", RegistrationStep.RALNEVAN_UPDATE.name());
                ActionQueue actionQueue = new ActionQueue(context);
                actionQueue.add(new RegistrationAlarm(), params);
            } else {
                // Schedule registration
                AppPrefs.setRegistrationId(context, registrationId);
                s.flush();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("REGISTRATION_TYPE", RegistrationStep.RALNEVAN_REGISTRATION.name());
                ActionQueue actionQueue = new ActionQueue(context);
                actionQueue.add(new RegistrationAlarm(), params);
            }
        }
    }

    /**
     * Broadcast an intent with callback info.
     * 
     * @param context
     *            context instance
     * @param feedbackKey
     *            callback key
     * @param bundle
     *            Bundle extras to include
     * @param errorId
     *            error id
     */
    public static void brodcastFeedback(Context context, String feedbackKey, Bundle bundle, String errorId) {
        // setPackage limits delivery to receivers in this app's own package. A null bundle or
        // errorId is put as a null extra.
        Intent notificationInfo = new Intent();
        notificationInfo.setPackage(context.getPackageName());
        notificationInfo.setAction("com.ralnevan.sdk.NOTIFIER");
        notificationInfo.putExtra("FEEDBACK_KEY", feedbackKey);
        notificationInfo.putExtra("com.ralnevan.sdk.BUNDLE_EXTRAS", bundle);
        notificationInfo.putExtra("com.ralnevan.sdk.ERROR_ID_EXTRA", errorId);
        context.sendBroadcast(notificationInfo);

    }

    public void onUnregistered(Context context) {
        Logger.logInfo();
        // Only broadcasts feedback; the stored registration id is left as it is.
        brodcastFeedback(context, "com.ralnevan.sdk.SDK_UNREGISTERD", null, null);
    }

    public void onError(Context context, String errorId) {
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            sb.append("---- Error while registaring with c2dm errorId: ").append(errorId).append(" ----");
            Logger.logInfo();
            EventType eventType = EventType.C2DM_ERROR;
            Logger.logStart();
            // Only SERVICE_NOT_AVAILABLE changes state. With a stored id, a C2DM registration
            // alarm is scheduled to retry; without one, the action queue is cleared. Other error
            // ids are only broadcast.
            if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
                String c2dmToken = AppPrefs.getRegistrationId(context);
                if (c2dmToken != null && c2dmToken.length() != 0) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("REGISTRATION_TYPE", RegistrationStep.C2DM_REGISTRATION.name());
                    WakefulIntentService.scheduleAlarms(new RegistrationAlarm(), context, true, false, params);
                } else {
                    ActionQueue s = new ActionQueue(context);
                    s.clear();
                }
            }

            // Sent for every error, including after a retry has been scheduled.
            brodcastFeedback(context, "com.ralnevan.sdk.SDK_ERROR", null, errorId);
        }

    }

    protected void onMessage(Context context, Intent intent) {
        
        if(context == null || intent == null) {
            // A null context gives 1002 even when the intent is also null; 1001 means only the
            // intent was null.
            int exitCode = context == null ? 1002 : 1001;
            
            Log.e("PushSDK 2.1.2.1 : ",
                    "An error occurred while receiving notification. Error code: " + exitCode);
            return;
        }
        
        // If notifications are disabled don't process the messages.
        if( !AppPrefs.isEnabled(context)) {
            return;
        }
        
        EventType eventType = EventType.C2DM_MSG;
        Logger.logStart();
        Logger.logInfo();
        
        final Bundle extras = intent.getExtras();
        // Every accepted message is broadcast, rich ones included, before the ack metric and the
        // display step.
        brodcastFeedback(context, "com.ralnevan.sdk.MSG_RCVD", extras, null);
        String notificationId = extras.getString("com.ralnevan.sdk.NOTIF_ID");
        String actionType = extras.getString("com.ralnevan.sdk.NOTIF_ACTION_TYPE");
        if (notificationId != null) {
            // The ack metric is stored only when the message carries a notification id.
            MetricsReporter.recordMetric(context, MetricAction.SN_ACK, notificationId);
        }

        // Shown only when an action type is present and it is not a rich notification; messages
        // without an action type are never displayed here.
        if (actionType != null && !actionType.equals("com.ralnevan.sdk.RICH_NOTIF")) {
            NotificationsUtility.showNotification(context, extras);
        }
    }

    @Override
    protected void doWakefulWork(Intent intent, JSONObject extras) {
        Context context = this.getApplicationContext();
        String action = intent.getAction();

        // Only REGISTRATION and RECEIVE are handled; any other action is ignored.
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            // Registration status
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String removed = intent.getStringExtra("unregistered");
            StringBuilder sb = new StringBuilder();
            sb.append("dmControl: registrationId = ").append(registrationId).append(", error = ")
                    .append(error).append(", removed = ").append(removed);
            Logger.logDebug();
            // Precedence: "unregistered" wins over "error", and "error" wins over success.
            if (removed != null) {
                onUnregistered(context);
                return;
            } else if (error != null) {
                // Registration failed
                StringBuilder sbb = new StringBuilder();
                sbb.append("Registration error ")
                        .append(error);
                Logger.logWarning();
                onError(context, error);
            } else {
                // success
                onRegistered(context, registrationId);
                return;
            }
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            onMessage(context, intent);
        }
    }

}
