/*
 * Picks the push transport and drives its registration: ADM when its class can be loaded, GCM
 * otherwise. Initialisation stores the app key, plus the sender id for GCM, and queues a
 * registration job on RegistrationQueueManger. The registration callback then saves the token and
 * queues either a first backend registration or an update. Incoming messages are forwarded to the
 * host app as a broadcast, acknowledged to metrics and, where allowed, shown as a default
 * notification, and every feedback goes out through broadcastFeedback restricted to the app's own
 * package.
 */
package com.ralnevan.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.c2dm.C2DMessaging;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.util.RalnevanProperties;

import java.util.HashMap;
import java.util.Map;

public class DeliveryChannel {

    private static final String TAG = "DeliveryChannel";

    /**
     * The SDK version is recorded before a channel is chosen, so it is saved even when that
     * channel is disabled and returns early.
     */
    public static void initialiseComponents(Context context, RalnevanProperties properties) {
        SdkData.setRegisteredSdkVer(context, "2.6.3");
        if (isADMAvailable()) {
            Logger.i(TAG, "initialiseADM");
            Log.i(TAG, "initialiseADM");
            initialiseADM(context, properties);
        } else {
            initialiseGCM(context, properties);
        }
    }

    /**
     * Returns quietly when ADM is disabled in properties, but throws IllegalArgumentException when
     * it is enabled without an app key.
     */
    private static void initialiseADM(Context context, RalnevanProperties properties) {
        if (!properties.isEnableAdm()) {
            Logger.i(TAG, "adm is not enavled");
            return;
        }
        if (properties.getAdmAppKey() == null) {
            throw new IllegalArgumentException(
                    "Properties file doesn't contain ADM AppKey. If you don't want to support ADM add support.adm=false to ralnevan.properties");
        }
        SdkData.setRegisteredSdkVer(context, "2.6.3");
        SdkData.setAppKey(context, properties.getAdmAppKey());
        Map params = new HashMap();
        // Queued with the C2DM_REGISTRATION type, which is the same type the GCM path uses.
        params.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.C2DM_REGISTRATION.name());
        new RegistrationQueueManger(context).add(new RegistrationIntentService(), params);
    }

    private static void initialiseGCM(Context context, RalnevanProperties properties) {
        if (!properties.isEnableGcm()) {
            return;
        }
        // Both the app key and the project number are required; if either is missing, this throws.
        if (properties.getGcmAppKey() == null || properties.getGcmProjectNum() == null) {
            throw new IllegalArgumentException(
                    "Properties files doesn't contain GCM AppKey or GCM ProjectNum. If you don't want to support GCM add support.gcm=false to ralnevan.properties");
        }
        SdkData.setRegisteredSdkVer(context, "2.6.3");
        // Below FROYO (API 8) nothing is stored or queued and only a warning is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            SdkData.setAppKey(context, properties.getGcmAppKey());
            SdkData.setSenderId(context, properties.getGcmProjectNum());
            Map<String, String> params = new HashMap<String, String>();
            params.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.C2DM_REGISTRATION.name());
            new RegistrationQueueManger(context).add(new RegistrationIntentService(), params);
        } else {
            Logger.w(TAG, "Android version" + Build.VERSION.SDK_INT + " is not supported.");
        }
    }

    /**
     * The GCM/C2DM path is given the application context, while the ADM path starts registration
     * through a new ADM instance.
     */
    public static void register(Context context) {
        if (!isADMAvailable()) {
            C2DMessaging.register(context.getApplicationContext());
        } else {
            ADM adm = new ADM(context);
            adm.startRegister();
        }
    }

    /**
     * Setting the package limits delivery to receivers inside the host app. Both extras and
     * errorId may be passed as null.
     */
    public static void broadcastFeedback(Context context, String data, Bundle extras, String errorId) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(Constants.Feedback.BROADCAST_INTENT);
        intent.putExtra(Constants.Feedback.BROADCAST_KEY, data);
        intent.putExtra(Constants.Feedback.BUNDLE_EXTRAS, extras);
        intent.putExtra(Constants.Feedback.ERROR_ID_EXTRA, errorId);
        context.sendBroadcast(intent);
    }

    /**
     * Probes by reflection: a ClassNotFoundException means the ADM library is not present at
     * runtime.
     */
    public static boolean isADMAvailable() {
        boolean isADMAvailable = false;
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            isADMAvailable = true;
        } catch (ClassNotFoundException e) {
            isADMAvailable = false;
        }
        return isADMAvailable;
    }

    /**
     * Uses the same test as initialiseComponents, so the reported type matches the channel that
     * was chosen.
     */
    public static String getChannelType() {
        if (isADMAvailable()) {
            return "ADM";
        }
        return "GCM";

    }

    /**
     * When notifications are disabled nothing happens at all, not even the broadcast or the metric
     * acknowledgement.
     */
    public void handleReceivedMassages(Context context, Intent intent) {
        if (SdkData.isNotificationEnabled(context)) {
            Logger.event(Logger.LogEvent.C2DM_MSG, "");
            Logger.i(TAG, "---- Message recived from C2DM servers ----");
            Bundle extras = intent.getExtras();
            //Broadcast the extras only if notifications are allowed. default notification is shown only if needed.

            broadcastFeedback(context, Constants.Feedback.SDK_MSG_RCVD, extras, null);
            // SN_ACK is recorded only when the message carries a notification id.
            String notId = extras.getString(Constants.RalnevanNotificationsExtra.NOTIF_ID);
            String notAct = extras.getString(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE);

            //notify the metrics server that the message was received
            if (notId != null) {
                RalnevanMetricsManager.addMetric(context, MetricAction.SN_ACK, notId);
            }

            // A message with no action type is broadcast but never shown. Rich notifications are
            // also left to the host app, which learns of them through the SDK_MSG_RCVD broadcast.
            if (notAct != null) {
                if (!notAct.equals("com.ralnevan.sdk.RICH_NOTIF") && SdkData.isDefaultNotificationEnabled(context)) {
                    NotificationsUtility.showNotification(context, extras);
                }
            }
        }
    }

    /**
     * A stored non-empty id marks a token refresh, so the new token is saved and an update job is
     * queued. With no stored id, or an empty one, the queue is told the platform registration
     * succeeded before a first backend registration job is queued.
     */
    public void handleOnRegisterationEvent(Context context, String registrationId) {


        Logger.i(TAG, "---- Registered successfully with C2DM. ----");
        Logger.event(Logger.LogEvent.C2DM_REG, "");
        String id = SdkData.getRegistrationId(context);

        if (id != null && id.length() != 0) {
            SdkData.setRegistrationId(context, registrationId);
            Map params = new HashMap();
            params.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());
            new RegistrationQueueManger(context).add(new RegistrationIntentService(), params);
        } else {
            SdkData.setRegistrationId(context, registrationId);
            new RegistrationQueueManger(context).success();
            Map params = new HashMap();
            params.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_REGISTRATION.name());
            new RegistrationQueueManger(context).add(new RegistrationIntentService(), params);

        }

    }
}
