package com.ralnevan.sdk.alarm;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.c2dm.C2DMIntentService;
import com.ralnevan.sdk.location.LocationManger;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * Ralnevan registration manager, this class will do the regisration under the
 * Ralnevan server
 ******************************************************************************/
class RalnevanRegistrationManager
{
    private static final String TAG = "RalnevanRegistrationManager";
    /**
     * Sent as "type" in the registration body.
     */
    private static final String CHANNEL_TYPE = "GCM";
    /**
     * JSON key holding the id in the register response.
     */
    private static final String XID = "xid";

    /**
     * Register with Ralnevan Servers
     * 
     * @param ctx
     *            android context
     * 
     */
    public static void register(Context ctx)
    {
        Logger.i(TAG, "---- Attempt to register with Ralnevan servers.");

        HttpHelper.Response response = null;

        // Any exception here marks the registration queue failed. A non-200 reply is only logged.
        try {
            // prepare the body message to send to the Ralnevan server
            String registrationData = buildRalnevanRegistrationMsg(ctx);
            // make the registration call with the Ralnevan server
            Logger.d(TAG, "registrationData= " + registrationData);

            response = HttpHelper.postJson("https://sdk.api.pushsdk.example/2.0/users/register",
                    registrationData);
            Logger.d(TAG, response.getResponseMessage());

            // if you successfully register
            if (response.getHttpResponseCode() == 200)
            {
                // The queue is marked successful as soon as the server answers 200.
                new RegistrationQueueManger(ctx).success();
                // get the Id from the registration response and set it local
                // for future use
                String xid = getXidFromResponse(response, ctx);
                if (xid != null)
                {
                    // Check if the xid registered before,
                    // if yes, do not fire the metrics
                    if (SdkData.getXid(ctx) == null ||
                        SdkData.getXid(ctx).length() == 0)
                    {
                        Logger.d(TAG, "registered successfully with ralnevan servers.");
                        Logger.event(Logger.LogEvent.RALNEVAN_REG, "success", registrationData);
                        // start the alarm of the metrics
                        WakefulIntentService.scheduleAlarms(
                                new MetricsAlarmListener(), ctx, true, false, null);
                        if(SdkData.isRepetitiveLocUpdateEnabled(ctx))
                        {
                            LocationManger.startRepeatingUpdate(ctx);
                        }
                        if (SdkData.isNotificationEnabled(ctx))
                        {
                            // AINE when notifications are enabled, AIND otherwise, both stamped
                            // with the current time.
                            RalnevanMetricsManager.addMetric(ctx, MetricAction.AINE,
                                    ISO8601.toString(new Date()));
                        }
                        else
                        {
                            RalnevanMetricsManager.addMetric(ctx, MetricAction.AIND,
                                    ISO8601.toString(new Date()));
                        }
                    }

                    // save the xid and broadcast
                    // 'com.ralnevan.sdk.SDK_REGISTERED' -> to let other
                    // application get callback from Ralnevan
                    SdkData.setXid(ctx, xid);
                    // Lets other applications learn that registration finished.
                    C2DMIntentService.brodcastFeedback(ctx, "com.ralnevan.sdk.SDK_REGISTERED", null, null);

                    // update tag if migrate
                    if(SdkData.getOldAppKeyForTags(ctx) != null && SdkData.getOldXIDForTags(ctx) != null)
                    {
                        ArrayList<String> list = RalnevanTagManager.getTags(ctx, SdkData.getOldAppKeyForTags(ctx),SdkData.getOldXIDForTags(ctx));
                        if(list != null)
                        {
                            Logger.i(TAG, "Tags from getTags" + list.toString());
                            for(String tag : list)
                            {
                                //pass tag with add to tag queue
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("tag", tag);
                                params.put(TagAlarmListener.TAG_ACTION_TYPE, TagAlarmListener.TagActionType.ADD_TAG.name());
                                // Each tag is queued on its own, and TagIntentService adds it only
                                // once the registration queue is empty.
                                new TagQueueManger(ctx).add(new TagAlarmListener(),params);
                            }                        
                        }
                        else
                        {
                            Logger.i(TAG, "No Tags....");
                        }                        
                    }
                }
                else
                {
                    new RegistrationQueueManger(ctx).failed();
                }
            }
            else
            {
                Logger.e(TAG, "---- Error Registering with Ralnevan: " + response.toString());
                Logger.event(Logger.LogEvent.RALNEVAN_REG, "failed");
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error Registering with Ralnevan", e);
            if (response != null)
            {
                Logger.e(TAG, "HTTP CODE=" + response.getHttpResponseCode()
                        + " ,HTTP Response= " + response.getHttpResponseMessage());
            }
            new RegistrationQueueManger(ctx).failed();
        }

    }

    /**
     * Update Ralnevan server with use data
     * 
     * @param ctx
     *            android context
     */
    public static void update(Context ctx)
    {
        Logger.i(TAG, "---- Attempt to update registration with ralnevan servers.");
        HttpHelper.Response response = null;

        try
        {
            // prepare the body message to send to the Ralnevan server
            String updateData = buildRalnevanUpdateMsg(ctx);
            String appKey;
            // The URL uses the old app key while one is stored. The body carries the current key
            // when the two differ.
            if (SdkData.getOldAppKey(ctx) != null)
            {
                appKey = SdkData.getOldAppKey(ctx);
            }
            else
            {
                appKey = SdkData.getAppKey(ctx);
            }
            // make the update call with the Ralnevan server
            String query = "https://sdk.api.pushsdk.example/2.0/users/" + SdkData.getXid(ctx)
                    + "/update" + "?appKey=" + appKey;
            Logger.d(TAG, "updateData= " + updateData + " ,and the update url is: "
                    + query);
            response = HttpHelper.postJson(query, updateData);

            // Only 204 counts as success. Any other code, a null response or an exception falls
            // through to failed below.
            if (response != null && response.getHttpResponseCode() == 204)
            {
                Logger.i(TAG, "---- update successfully");
                Logger.event(Logger.LogEvent.RALNEVAN_REG_UPDATE, "success", updateData);
                Logger.d(TAG, "updateData= " + updateData);
                new RegistrationQueueManger(ctx).success();
                //reset the old app key
                if (SdkData.getOldAppKey(ctx) != null) {
                    // The old key now equals the current one, so the next update body omits
                    // appKey.
                    SdkData.setOldAppKey(ctx, SdkData.getAppKey(ctx));
                }
                return;
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Error Registering with Ralnevan", e);
            Logger.event(Logger.LogEvent.RALNEVAN_REG_UPDATE, "failed");
            if (response != null)
            {
                Logger.e(TAG, "HTTP CODE=" + response.getHttpResponseCode()
                        + " ,HTTP Response= " + response.getHttpResponseMessage());
            }
        }
        
        new RegistrationQueueManger(ctx).failed();
    }

    /**
     * This method will build and return the body message which sent to ralnevan
     * servers when registration.
     * 
     * @param ctx
     *            android context
     * @return The registration message in ralnevan format
     * @throws JSONException
     */
    public static String buildRalnevanRegistrationMsg(Context ctx)
            throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("appKey", SdkData.getAppKey(ctx));
        json.put("installID", SdkData.getDeviceId(ctx));
        json.put("type", CHANNEL_TYPE);
        json.put("registrationID", SdkData.getRegistrationId(ctx));
        // Milliseconds from UTC at this instant, including daylight saving; for example UTC+2
        // gives 7200000.
        json.put("offset", TimeZone.getDefault().getOffset(new Date().getTime()));
        // Records the time of this registration attempt.
        json.put("installDate", ISO8601.toString(new Date()));

        int os = Build.VERSION.SDK_INT;
        json.put("vOS", os);

        String model = Build.MODEL;
        json.put("model", model);
        json.put("vSDK", "2.2");

        TelephonyManager tManager = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier is sent only when the network operator name is non-empty.
        String carrierName = tManager.getNetworkOperatorName();

        if (carrierName != null && carrierName.length() != 0)
        {
            json.put("carrier", carrierName);
        }

        String msg = json.toString();
        return msg;
    }

    /**
     * This method will build and return the body message which sent to ralnevan
     * servers when updating.
     * 
     * @param ctx
     *            android context
     * @return The update registration message in ralnevan format
     * @throws JSONException
     */
    public static String buildRalnevanUpdateMsg(Context ctx) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("registrationID", SdkData.getRegistrationId(ctx));
        json.put("offset", TimeZone.getDefault().getOffset(new Date().getTime()));
        // appKey is sent only when an old key is stored and differs from the current one.
        if (SdkData.getOldAppKey(ctx) != null && !SdkData.getOldAppKey(ctx).equals(SdkData.getAppKey(ctx)))
        {
            json.put("appKey",SdkData.getAppKey(ctx));
        }
        String msg = json.toString();
        return msg;
    }

    /**
     * This method parsing the registration http response message returning
     * ralnevan id.
     * 
     * @param response
     *            the http response
     * @return the ralnevan Id
     * @throws JSONException
     *             throw jsonException
     */
    public static String getXidFromResponse(HttpHelper.Response response, Context ctx)
            throws JSONException
    {
        // prepare the Ralnevan ID
        String xid = null;
        // Parse errors are logged and give null. JSONException from this block never leaves the
        // method.
        try
        {
            final JSONObject jsResp = new JSONObject(response.getResponseMessage());
            xid = jsResp.getString(XID);
        }
        catch (JSONException ex)
        {
            Logger.e("RalnevanRegistrationManagerJSON Exception in reg response: HttpCode:"
                    + response.getHttpResponseCode() + " ,HttpResponseMsg: " + response.getHttpResponseMessage(),ex.getMessage());
        }
        return xid;
    }

}
