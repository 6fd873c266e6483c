package com.ralnevan.sdk.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralnevan.sdk.SdkCore;
import com.ralnevan.sdk.SdkSettings;
import com.ralnevan.sdk.c2dm.C2DMIntentService;
import com.ralnevan.sdk.location.LocationFetcher;
import com.ralnevan.sdk.logging.HttpResponse;
import com.ralnevan.sdk.logging.Logger;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsManager;
import com.ralnevan.sdk.registration.RegistrationQueueManager;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class RegistrationIntentService extends WakefulIntentService {
    public RegistrationIntentService(String name) {
        super(name);
    }

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getName());
    }

    @Override
    protected void doWakefulWork(Intent intent, JSONObject extras) {

        try {
            if (extras == null) {
                Logger.error(
                    "RegistrationIntentService", "Extra is null in RalnevanRegistrationListener, " +
                            "the extra should define a type (registration or update)");
                return;
            }

            String regType = extras.getString("REGISTRATION_TYPE");
            if (regType.equals(RegistrationAlarmListener.RegistrationType.RALNEVAN_REGISTRATION.name())) {
                /*
                * Register the app on the Ralnevan servers to accept pushed
                * messages
                */

                Context context = getApplicationContext();

                Logger.info("RalnevanRegistrationManager", "---- Attempt to register with Ralnevan servers.");

                JSONObject data = null;
                HttpResponse response = null;
                String url = "";
                String registrationData = "";
                try {
                    // Building json object to be posted for the registration operation
                    data = new JSONObject();
                    data.put("appKey", SdkSettings.getAppKey(context));
                    data.put("installID", SdkSettings.getInstallId(context));
                    data.put("type", "CLOUD");
                    data.put("registrationID", SdkSettings.getRegistrationId(context));
                    data.put("offset", TimeZone.getDefault().getRawOffset());
                    data.put("installDate",
                        SdkCore.formatDate(new Date()));
                    // add OS version, model and SDK version
                    data.put("vOS", Build.VERSION.SDK_INT);
                    data.put("model", Build.MODEL);
                    data.put("vSDK", "2.0.07");
                    // Get the Carrier name from device if there's one.
                    TelephonyManager tManager = (TelephonyManager)context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    String mNetworkOperator = tManager.getNetworkOperatorName();
                    if (mNetworkOperator != null && mNetworkOperator.length() != 0) {
                        data.put("carrier", mNetworkOperator);

                    }
                    url = "https://sdk.api.pushservice.example/2.0/users/register";
                    registrationData = data.toString();
                    Logger.debug("RalnevanRegistrationManager", "registrationData= "
                            + registrationData);
                    response = SdkCore.postJson(url, registrationData);
                    Logger.debug("RalnevanRegistrationManager", response.getServerResponseMessage());

                    if (response.getResponseCode() == 200) {
                        new RegistrationQueueManager(context).onTaskSucceeded();
                        String xid = MetricsTagAlarmListener.parseXid(response);
                        if (xid == null) {
                            /* Registration failed on parsing response */
                            new RegistrationQueueManager(context).onTaskFailed();
                            return;
                        } else {
                            // Only a device without a stored XID schedules alarms and sends install metrics
                            if (SdkSettings.getXid(context) == null
                                    || SdkSettings.getXid(context).length() == 0) {
                                Logger.debug("RalnevanRegistrationManager",
                                    "registered successfully with ralnevan servers.");
                                Logger.logEvent(Logger.EventType.RALNEVAN_REG, "success",
                                    registrationData);
                                WakefulIntentService.scheduleAlarms(
                                    new MetricsTagAlarmListener(), context, true,
                                    false, null);
                                // Schedule Location Metrics after the registration successfully
                                if (SdkSettings.isLocationEnabled(context)) {
                                    LocationFetcher.scheduleLocationAlarms(context);
                                }
                                // Send Metrics to notify app has been installed
                                if (SdkSettings.isNotificationEnabled(context)) {
                                    MetricsManager.recordMetric(context, MetricAction.AINE,
                                        SdkCore.formatDate(new Date()));

                                } else {
                                    MetricsManager.recordMetric(context, MetricAction.AIND,
                                        SdkCore.formatDate(new Date()));
                                }
                            }
                        }

                        SdkSettings.setXid(context, xid);

                        // Broadcast an intent to announce that the SDK registration is complete
                        C2DMIntentService.brodcastFeedback(context,
                            "com.ralnevan.sdk.SDK_REGISTERED", null,
                            null);

                    } else {
                        // Handle any HTTP status code that isn't accepted.
                        Logger.error("RalnevanRegistrationManager",
                            "---- Error Registering with Ralnevan: " + response.toString());
                        Logger.EventType eventType = Logger.EventType.RALNEVAN_REG;
                        Logger.logEvent(eventType, "failure", registrationData);
                        Logger.flush();
                        new RegistrationQueueManager(context).onTaskFailed();
                    }
                } catch (Exception e) {
                    Logger.errorWithCause("RalnevanRegistrationManager",
                        "Error Registering with Ralnevan", e);
                    if (response != null) {
                        Logger.error("RalnevanRegistrationManager", "HTTP CODE="
                                + response.getResponseCode() + " ,HTTP Response= "
                                + response.getResponseMessage());
                    }
                    new RegistrationQueueManager(context).onTaskFailed();
                }
                return;
            }

            if (regType.equals(RegistrationAlarmListener.RegistrationType.RALNEVAN_UPDATE.name())) {

                /*
                * Update the app info on the Ralnevan servers to accept pushed
                * messages
                */

                Context context = getApplicationContext();

                Logger.info("RalnevanRegistrationManager",
                    "---- Attempt to update registration with ralnevan servers.");

                JSONObject data = null;
                HttpResponse response = null;
                String url, updateData = "";
                try {
                    // Building json object to be posted for the update operation
                    data = new JSONObject();
                    data.put("registrationID", SdkSettings.getRegistrationId(context));
                    data.put("offset", TimeZone.getDefault().getRawOffset());

                    // In case the appKey has changed, update it
                    if (SdkSettings.getOldAppKey(context) != null) {
                        String oldAppKey = SdkSettings.getOldAppKey(context);
                        String newAppKey = SdkSettings.getAppKey(context);
                        if (!oldAppKey.equals(newAppKey)) {
                            data.put("appKey", newAppKey);
                        }
                    }

                    updateData = data.toString();

                    String appKey = SdkSettings.getOldAppKey(getApplicationContext()) != null ? SdkSettings
                            .getOldAppKey(getApplicationContext()) : SdkSettings
                            .getAppKey(getApplicationContext());

                    url = "https://sdk.api.pushservice.example/2.0/users/" + SdkSettings.getXid(context)
                            + "/update?appKey=" + appKey;
                    Logger.debug("RalnevanRegistrationManager", "updateData= " + updateData
                            + " ,and the update url is: " + url);
                    response = SdkCore.postJson(url, updateData);
                    if (response != null && response.getResponseCode() == 204) {
                        Logger.info("RalnevanRegistrationManager", "---- update successfully");
                        Logger.logEvent(Logger.EventType.RALNEVAN_REG_UPDATE, "success", updateData);
                        Logger.debug("RalnevanRegistrationManager", "updateData= " + updateData);
                        new RegistrationQueueManager(context).onTaskSucceeded();
                        if (SdkSettings.getOldAppKey(context) != null) {
                            SdkSettings.setOldAppKey(context, SdkSettings.getAppKey(context));
                        }
                        return;
                    }
                } catch (Exception e) {
                    Logger.errorWithCause("RalnevanRegistrationManager",
                        "Error Registering with Ralnevan", e);
                    Logger.EventType eventType = Logger.EventType.RALNEVAN_REG_UPDATE;
                    Logger.logEvent(eventType, "failure", updateData);
                    Logger.flush();
                    if (response != null) {
                        Logger.error("RalnevanRegistrationManager", "HTTP CODE="
                                + response.getResponseCode() + " ,HTTP Response= "
                                + response.getResponseMessage());
                    }
                }
                // Retry...
                new RegistrationQueueManager(context).onTaskFailed();
                return;
            }

            if (regType.equals(RegistrationAlarmListener.RegistrationType.C2DM_REGISTRATION.name())) {

                /* Register the app with C2DM to be able to receive push */
                Context context = getApplicationContext();

                Logger.info("C2DMessaging", "---- Attempt to register with C2DM.");

                Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                registrationIntent.setPackage("com.google.android.gsf");
                registrationIntent.putExtra("app",
                    PendingIntent.getBroadcast(context, 0, new Intent() /* dummy */, 0));
                registrationIntent.putExtra("sender", SdkSettings.getSenderId(context));
                context.startService(registrationIntent);
            }
        } catch (Exception e) {
            Logger.errorWithCause("RegistrationIntentService",
                "Error while getting registration extra form json", e);
        }
    }
}
