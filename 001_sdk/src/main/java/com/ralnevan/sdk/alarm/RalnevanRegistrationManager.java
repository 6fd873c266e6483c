package com.ralnevan.sdk.alarm;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.location.LocationManger;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.AlarmScheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that register or update this device with the Ralnevan servers over HTTP. Each call
 * performs the POST itself and returns true only when the server confirms.
 */
class RalnevanRegistrationManager {

    private static final String TAG = "RalnevanRegistrationManager";
    private static final String XID = "xid";

    /**
     * Register with Ralnevan servers.
     *
     * @return boolean. True for success and False for Failure.
     */
    public static boolean register(Context context) {
        Logger.i(TAG, "---- Attempt to register with Ralnevan servers.");
        HttpHelper.Response response = null;
        String registrationData = null;

        try {
            // The payload string is kept because the same text is written to the event log when
            // this is the first successful registration.
            registrationData = buildRalnevanRegistrationMsg(context);
            Logger.d(TAG, "registrationData= " + registrationData);
            response = HttpHelper.postJson(Endpoint.getInstance()
                    .getRegistrationURL(), registrationData);
            Logger.d(TAG, response.getResponseMessage());

            // Only 200 counts as success. Any other code goes to the error branch and the method
            // returns false.
            if (response.getHttpResponseCode() == HttpURLConnection.HTTP_OK) { // 200

                String xid = getXidFromResponse(response, context);
                // A 200 whose body has no "xid" returns false before anything is stored, so the
                // stored XID and the tag state are left as they were.
                if (xid != null) {
                    // only log if we haven't yet setup XID
                    if (SdkData.getXid(context) == null
                            || SdkData.getXid(context).length() == 0) {
                        // at this point we successfully registered with Ralnevan
                        Logger.d(TAG, "registered successfully with ralnevan servers.");
                        // update the event log
                        Logger.event(Logger.LogEvent.RALNEVAN_REG, "success",
                                registrationData);


                        // if location updated was enabled, make sure we
                        // start it
                        if (SdkData.isRepetitiveLocUpdateEnabled(context)) {
                            // Start
                            LocationManger.startRepeatingUpdate(context);
                        }

                        // Records the notification setting at first registration: AINE when
                        // notifications are enabled, AIND otherwise.
                        if (SdkData.isNotificationEnabled(context)) {
                            RalnevanMetricsManager.addMetric(context, MetricAction.AINE, ISO8601.toString(new Date()));
                        } else {
                            RalnevanMetricsManager.addMetric(context, MetricAction.AIND,
                                    ISO8601.toString(new Date()));
                        }
                        // Schedule metrics service if the App Installed first time.
                        // This is only setup once when first registering
                        new AlarmScheduler(context).schedule(
                                new MetricsIntentService(), true, true);

                    }
                } else {
                    Log.i(TAG, "Error retrieving XID from the response. Recsudule registration retry with backoff.");
                    return false;
                }
                // store newly returned xid
                SdkData.setXid(context, xid);
                // send broadcast "com.ralnevan.sdk.SDK_REGISTERED"
                DeliveryChannel.broadcastFeedback(context,
                        "com.ralnevan.sdk.SDK_REGISTERED", null, null);

                // Both values are set by the upgrade path in RalnevanSDK before it blanks the old
                // registration. Tags from that old registration are re-queued as ADD_TAG requests.
                // Nothing here clears the old key or XID, so every later successful register
                // repeats this fetch.
                if (SdkData.getOldAppKeyForTags(context) != null
                        && SdkData.getOldXIDForTags(context) != null) {
                    // Sending a request to get old tags and add them.
                    ArrayList<String> oldTags = RalnevanTagManager.getTags(context,
                            SdkData.getOldAppKeyForTags(context),
                            SdkData.getOldXIDForTags(context));

                    // A null list means nothing was fetched. An empty list queues nothing.
                    if (oldTags != null) {
                        Logger.i(TAG, "Tags from getTags" + oldTags.toString());
                        for (String tag : oldTags) {
                            // Post request , add the tags.
                            HashMap<String, String> queueMap = new HashMap<String, String>();
                            // Each tag becomes its own queued request carrying the tag and the
                            // action type name.
                            queueMap.put("tag", tag);
                            queueMap.put("TAG_ACTION_TYPE",
                                    TagIntentService.TagActionType.ADD_TAG.name());
                            // Queue the request.
                            new TagQueueManger(context).add(new TagIntentService(), queueMap);
                        }
                    } else {
                        Logger.i(TAG, "No Tags....");
                    }
                }

                // store the SDK version details
                SdkData.setLastUpdatedOSVer(context, android.os.Build.VERSION.SDK_INT);
                // Must equal what updateRegistrationData compares with. Otherwise it sees a version
                // change on every start and queues an update.
                SdkData.setLastUpdatedSDKVer(context, RalnevanSDK.getSdkVerNumber());

                // Reached only after the XID is stored and the SDK_REGISTERED broadcast is sent.
                return true;
            } else {
                // we have an error, log it
                Logger.e(TAG, "---- Error Registering with Ralnevan: " + response.toString());
                if (response != null) {
                    Logger.e(TAG, "HTTP CODE="
                            + response.getHttpResponseCode() + " ,HTTP Response= "
                            + response.getHttpResponseMessage());
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Error while registering with Ralnevan", e);
        } catch (MalformedURLException e) {
            Logger.e(TAG,
                    "Error while registering with Ralnevan. Malformed registration URL.",
                    e);
        } catch (IOException e) {
            Logger.e(TAG, "Error while registering with Ralnevan", e);
        }
        // Reached on a non-200 response or on any JSON, URL or I/O exception. Retrying is left to
        // the caller.
        return false;
    }

    /**
     * Update the registration details with Ralnevan servers.
     */
    public static boolean update(Context context) {
        Logger.i(TAG, "---- Attempt to update registration with ralnevan servers.");
        HttpHelper.Response response = null;

        try {
            String updateData = buildRalnevanUpdateMsg(context);
            String applicationKey;

            // While an app-key change is pending, the URL still carries the old key so the
            // existing registration is addressed. buildRalnevanUpdateMsg puts the new key in the
            // body.
            if (SdkData.getOldAppKey(context) != null) {
                applicationKey = SdkData.getOldAppKey(context);
            } else {
                applicationKey = SdkData.getAppKey(context);
            }
            // The URL is the update base, then the XID, then "/update?appKey=" and the key. For
            // example, XID "abc" and key "K" give base + "abc/update?appKey=K".
            String updateUrl = Endpoint.getInstance().getUpdateURL()
                    + SdkData.getXid(context) + "/update?appKey="
                    + applicationKey;
            Logger.d(TAG, "updateData= " + updateData
                    + " ,and the update url is: " + updateUrl);
            // Unlike register, success here is 204 No Content only. A 200 is treated as a failure.
            response = HttpHelper.postJson(updateUrl, updateData);

            // 204 is ok
            if (response != null
                    && response.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                // at this point we successfully updated the registration
                Logger.i(TAG, "---- update successfully");
                // update the event log
                Logger.event(Logger.LogEvent.RALNEVAN_REG_UPDATE, "success", updateData);
                Logger.d(TAG, "updateData= " + updateData);
                // Just Updating the State
                if (SdkData.getOldAppKey(context) != null) {
                    // Setting the old key equal to the current one ends the migration. The next
                    // update then sends no appKey field and uses the current key in its URL.
                    SdkData.setOldAppKey(context, SdkData.getAppKey(context));
                }
                return true;
            }

            // we have an error, log it
            Logger.e(TAG, "Error Registering with Ralnevan");
            if (response != null) {
                Logger.e(TAG, "HTTP CODE="
                        + response.getHttpResponseCode() + " ,HTTP Response= "
                        + response.getHttpResponseMessage());
            }
        } catch (JSONException e) {
            Logger.e(TAG,
                    "Error while updating registration with Ralnevan. The SDK was not able to create update request",
                    e);
        } catch (MalformedURLException e) {
            Logger.e(TAG,
                    "Error while updating registration with Ralnevan. Malformed update URL.",
                    e);
        } catch (IOException e) {
            Logger.e(TAG, "Error while updating registration with Ralnevan", e);
        }
        return false;
    }

    /**
     * Provides info about the current device.
     * <p/>
     * Note: the notification type is taken from the DeliveryChannel, this is
     * to provide flexibility if we add different notification types
     * <p/>
     * The format of the message will be as follows:
     * <p/>
     * <code>
     * {"appKey":"APP_KEY",
     * "installID":"INSTALL_ID",
     * "registrationID":"REGISTRATION_ID",
     * "type":"CHANNEL_TYPE",
     * "offset":-18000000,
     * "installDate":"2011-08-02T17:06:34-0500",
     * "vOS":10,
     * "model":"Galaxy Nexus",
     * "carrier":"CARRIER",
     * "vSDK":"2.5.0"}
     * </code>
     *
     * @return the registration payload as a JSON string
     * @throws org.json.JSONException
     */
    public static String buildRalnevanRegistrationMsg(Context context)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appKey", SdkData.getAppKey(context));
        json.put("installID", SdkData.getDeviceId(context));
        json.put("type", DeliveryChannel.getChannelType());
        json.put("registrationID", SdkData.getRegistrationId(context));
        // Offset in milliseconds of the default time zone at this instant, with daylight saving
        // included. For example, UTC-5 gives -18000000.
        json.put("offset", TimeZone.getDefault()
                .getOffset(new Date().getTime()));
        json.put("installDate", ISO8601.toString(new Date()));
        json.put("vOS", android.os.Build.VERSION.SDK_INT);
        json.put("model", android.os.Build.MODEL);
        // The version stored after registering, too.
        json.put("vSDK", RalnevanSDK.getSdkVerNumber());

        // Read the carrier info as metadata.
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier field is left out when the operator name is null or empty.
        String carrier = manager.getNetworkOperatorName();
        if (carrier != null && carrier.length() != 0) {
            json.put("carrier", carrier);
        }

        return json.toString();
    }

    /**
     * Provides payload info for updating device registration info.
     *
     * @return the update payload as a JSON string
     * @throws org.json.JSONException
     */
    public static String buildRalnevanUpdateMsg(Context context)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("vSDK", RalnevanSDK.getSdkVerNumber());
        json.put("vOS", android.os.Build.VERSION.SDK_INT);
        json.put("registrationID", SdkData.getRegistrationId(context));
        json.put("offset", TimeZone.getDefault()
                .getOffset(new Date().getTime()));

        // appKey is sent only while a key change is pending, that is, when an old key is stored
        // and differs from the current one.
        if (SdkData.getOldAppKey(context) != null
                && !SdkData.getOldAppKey(context).equals(SdkData.getAppKey(context))) {
            // Update the new appKey
            json.put("appKey", SdkData.getAppKey(context));
        }
        return json.toString();
    }

    /**
     * Returns null when the body is not JSON or has no "xid". The parse error is logged here and
     * not passed to the caller.
     */
    public static String getXidFromResponse(HttpHelper.Response response,
                                            Context context) throws JSONException {
        String xid = null;
        try {
            JSONObject jsonData = new JSONObject(response.getResponseMessage());
            xid = jsonData.getString(XID);
        } catch (JSONException e) {
            Logger.e(TAG + "JSON Exception in reg response: " + "HttpCode:" + response.getHttpResponseCode()
                    + " ,HttpResponseMsg: "
                    + response.getHttpResponseMessage(), e.getMessage());
        }
        return xid;
    }
}
