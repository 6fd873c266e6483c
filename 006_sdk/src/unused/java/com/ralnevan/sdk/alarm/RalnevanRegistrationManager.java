package com.ralnevan.sdk.alarm;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.SdkData;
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
 * Responsible for registering with Ralnevan servers. Regesteration with the ralnevan servers is done using JSON request with unique device ID
 * (grabbed from getDeviceID) returned from the C2DM, beside some other optimal information.
 * 
 */
class RalnevanRegistrationManager {

    private static final String TAG = "RalnevanRegistrationManager";

    private static final String XID = "xid";

    /**
     * This method is responsible for registration using the getRegistrationID(), getAppKey, and getDeviceID
     * 
     * @return true if succeed, false otherwise.
     */
    public static boolean register(Context context) {
        Logger.i(TAG, "---- Attempt to register with Ralnevan servers.");

        HttpHelper.Response response = null;

        try {
            String registrationData = buildRalnevanRegistrationMsg(context);
            Logger.d(TAG, "registrationData= " + registrationData);

            // Only an HTTP 200 whose body yields an xid counts as success. Every other outcome
            // returns false.
            response = HttpHelper.postJson("https://sdk.api.pushnotify.example/2.0/users/register", registrationData);
            Logger.d(TAG, response.getResponseMessage());
            if (response.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {

                String Xid = getXidFromResponse(response, context);
                if (Xid != null) {
                    // This check must run before SdkData.setXid below, because after that the
                    // stored xid is no longer empty. A re-registration with an existing xid skips
                    // location updates, the AINE/AIND metric and the metrics alarm.
                    if (SdkData.getXid(context) == null || SdkData.getXid(context).length() == 0) {
                        // start repeating location update if enabled and new xid is received.
                        Logger.d(TAG, "registered successfully with ralnevan servers.");
                        Logger.event(Logger.LogEvent.RALNEVAN_REG, "success", registrationData);

                        if (SdkData.isRepetitiveLocUpdateEnabled(context)) {
                            LocationManger.startRepeatingUpdate(context);
                        }
                        // this is the first metric action of the session (AINE/AIND), it should be saved and scheduled for a post.
                        if (SdkData.isNotificationEnabled(context)) {
                            // Exactly one of AINE or AIND is recorded, depending on whether
                            // notifications are enabled.
                            RalnevanMetricsManager.addMetric(context, MetricAction.AINE, ISO8601.toString(new Date()));
                        } else {
                            RalnevanMetricsManager.addMetric(context, MetricAction.AIND, ISO8601.toString(new Date()));
                        }
                        // The metrics alarm is scheduled only after the metric has been added, so
                        // the first post includes it.
                        new AlarmScheduler(context).schedule(new MetricsIntentService(), true, true);
                    }

                    // save the returned xid from the registration or update.
                    SdkData.setXid(context, Xid);
                    // This broadcast is sent on every successful registration, including
                    // re-registrations.
                    DeliveryChannel.broadcastFeedback(context, "com.ralnevan.sdk.SDK_REGISTERED", null, null);
                    
                    // Tags stored under the old app key and xid are re-queued as ADD_TAG entries,
                    // one queue entry per tag. If getTags returns null, nothing is queued.
                    if ((SdkData.getOldAppKeyForTags(context) != null)
                            && (SdkData.getOldXIDForTags(context) != null)) {
                        ArrayList<String> tagList = RalnevanTagManager.getTags(context,
                                SdkData.getOldAppKeyForTags(context), SdkData.getOldXIDForTags(context));
                        if (tagList != null) {
                            Logger.i(TAG, "Tags from getTags" + tagList.toString());
                            for (String tagName : tagList) {
                                HashMap<String, String> extra = new HashMap<String, String>();
                                extra.put("tag", tagName);
                                extra.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.ADD_TAG.name());
                                new TagQueueManger(context).add(new TagIntentService(), extra);
                            }
                        } else
                            Logger.i(TAG, "No Tags....");
                    }

                    // This records the OS and SDK versions covered by this registration. The SDK
                    // string must match the vSDK value sent in both messages.
                    SdkData.setLastUpdatedOSVer(context, Build.VERSION.SDK_INT);
                    SdkData.setLastUpdatedSDKVer(context, "2.4.2.2");

                    return true;
                }
                // Error retrieving xid from the response
                else {
                    Log.i(TAG, "Error retrieving XID from the response. Recsudule registration retry with backoff.");
                    // Returning false leaves the retry to the registration back-off.
                    return false;
                }
            } else {
                Logger.e(TAG, "---- Error Registering with Ralnevan: " + response.toString());
                if (response != null) {
                    Logger.e(TAG, "HTTP CODE=" + response.getHttpResponseCode() + " ,HTTP Response= "
                            + response.getHttpResponseMessage());
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Error while registering with Ralnevan", e);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Error while registering with Ralnevan. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error while registering with Ralnevan", e);
        }

        // Exceptions and non-200 responses end here and are reported as failure.
        return false;
    }

    /**
     * This method is responsible for update registration of the application.
     * 
     * @return true if succeed, false otherwise.
     */
    public static boolean update(Context context) {
        // attempt to update registration with ralnevan servers
        Logger.i(TAG, "---- Attempt to update registration with ralnevan servers.");
        HttpHelper.Response response = null;
        try {
            String updateData = buildRalnevanUpdateMsg(context);
            String url;
            // if this is the first time to update registration with the new app key to the old xid, the update url will include both the
            // old and new appkeys
            String oldAppKey = SdkData.getOldAppKey(context) != null ? SdkData.getOldAppKey(context) : SdkData.getAppKey(context);
            url = "https://sdk.api.pushnotify.example/2.0/users/" + SdkData.getXid(context) + "/update?appKey=" + oldAppKey;
            Logger.d(TAG, "updateData= " + updateData + " ,and the update url is: " + url);

            response = HttpHelper.postJson(url, updateData);

            // Update success is HTTP 204, unlike registration, which expects 200.
            if (response != null && response.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.i(TAG, "---- update successfully");
                Logger.event(Logger.LogEvent.RALNEVAN_REG_UPDATE, "success", updateData);
                Logger.d(TAG, "updateData= " + updateData);
                // if the update succeeds and an old app key exists, replace it with the current app key.
                if (SdkData.getOldAppKey(context) != null) {
                    // After this the old and current keys are equal. Later updates therefore send
                    // the current key in the URL and leave appKey out of the body.
                    SdkData.setOldAppKey(context, SdkData.getAppKey(context));
                }
                return true;
            } else {
                Logger.e(TAG, "Error Registering with Ralnevan");
                if (response != null) {
                    Logger.e(TAG, "HTTP CODE=" + response.getHttpResponseCode() + " ,HTTP Response= "
                            + response.getHttpResponseMessage());
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Error while updating registration with Ralnevan. The SDK was not able to create update request", e);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Error while updating registration with Ralnevan. Malformed update URL.", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error while updating registration with Ralnevan", e);
        }
        return false;
    }

    /**
     * Builds the JSON string that will be used to register a device with Ralnevan servers.
     * 
     * @return the registration message
     * @throws JSONException
     *             If there is an error building the JSON data.
     */
    public static String buildRalnevanRegistrationMsg(Context context) throws JSONException {
        JSONObject regData = new JSONObject();
        regData.put("appKey", SdkData.getAppKey(context));
        regData.put("installID", SdkData.getDeviceId(context));
        regData.put("type", DeliveryChannel.getChannelType());
        regData.put("registrationID", SdkData.getRegistrationId(context));
        // The offset is in milliseconds from UTC at the current instant, including daylight
        // saving. For example, UTC+2 gives 7200000.
        regData.put("offset", TimeZone.getDefault().getOffset(new Date().getTime()));
        regData.put("installDate", ISO8601.toString(new Date()));
        regData.put("vOS", Build.VERSION.SDK_INT);
        regData.put("model", Build.MODEL);
        regData.put("vSDK", "2.4.2.2");

        /*
         * Retrieve the network carrier to ensure the same carrier name is always sent with calls regardless of the carrier the device is
         * currently connected to
         */
        String carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        // Carrier is omitted when it is null or empty.
        if (carrier != null && carrier.length() != 0) {
            regData.put("carrier", carrier);
        }

        return regData.toString();
    }

    /**
     * Builds JSON string that will be used to update registration with Ralnevan servers.
     * 
     * @throws JSONException
     */
    public static String buildRalnevanUpdateMsg(Context context) throws JSONException {

        JSONObject updateData = new JSONObject();
        updateData.put("vSDK", "2.4.2.2");
        updateData.put("vOS", Build.VERSION.SDK_INT);
        updateData.put("registrationID", SdkData.getRegistrationId(context));
        updateData.put("offset", TimeZone.getDefault().getOffset(new Date().getTime()));
        // appKey is sent only when an old key exists and differs from the current key.
        if (SdkData.getOldAppKey(context) != null && !SdkData.getOldAppKey(context).equals(SdkData.getAppKey(context))) {
            updateData.put("appKey", SdkData.getAppKey(context));
        }
        return updateData.toString();
    }

    /**
     * Extracts the xid from the registration response.
     * 
     * @return the xid, or null if it cannot be read from the response
     * @throws JSONException
     */
    public static String getXidFromResponse(HttpHelper.Response response, Context context) throws JSONException {
        String Xid = null;
        try {
            // The xid is read from the "xid" field. A non-JSON body or a missing field is caught
            // here, and null is returned.
            JSONObject jObject = new JSONObject(response.getResponseMessage());
            Xid = jObject.getString(XID);
        } catch (JSONException e) {
            Logger.e(TAG + "JSON Exception in reg response: HttpCode:" + response.getHttpResponseCode()
                    + " ,HttpResponseMsg: " + response.getHttpResponseMessage(), e.getMessage());
        }
        return Xid;
    }

}
