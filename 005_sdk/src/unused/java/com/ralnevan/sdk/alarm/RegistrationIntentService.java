/*
 * Runs one of three registration jobs, chosen by the REGISTRATION_TYPE value in the JSON handed to
 * doWakefulWork: a first server registration, an update of an existing registration, or a C2DM
 * registration request. The register path builds a JSON body from AppSettings and device data and
 * posts it through ApiClient. On a 200 reply it stores the returned XID and, when no XID was
 * stored before, schedules location alarms and reports a metric. It then queues one TagRequest per
 * tag found under the old app key and XID. The update path builds its URL from the stored XID, so
 * it relies on an earlier register run, and it counts only a 204 as success; both server paths
 * report their outcome through RegistrationResultHandler.
 */
package com.ralnevan.sdk.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralnevan.sdk.AppSettings;
import com.ralnevan.sdk.c2dm.C2DMIntentService;
import com.ralnevan.sdk.location.LocationFetcher;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsReporter;
import com.ralnevan.sdk.queue.RegistrationResultHandler;
import com.ralnevan.sdk.queue.TagRequest;
import com.ralnevan.sdk.util.HttpResponse;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Background worker whose per-request logic lives in doWakefulWork; the WakefulIntentService base
 * class delivers each intent with its JSON payload.
 */
public class RegistrationIntentService extends WakefulIntentService {
    public RegistrationIntentService(String name) {
        super(name);
    }

    /**
     * No-argument constructor that uses the fully qualified class name as the worker name, which
     * is the form Android uses when it creates the service itself.
     */
    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getName());
    }

    /**
     * Returns early if requestData is null, and does nothing for an unknown type; the outer catch
     * at the end logs any exception from every branch.
     */
    @Override
    protected void doWakefulWork(Intent intent, JSONObject requestData) {

    	try {
    		if(requestData == null) {
    			Logger.error();
    			return;
    		}
    		
    		// getString throws if the key is missing, and the outer catch handles it. The value
    		// must equal an enum constant name exactly, for example "RALNEVAN_UPDATE".
    		String type = requestData.getString("REGISTRATION_TYPE");
	        if (type.equals(RegistrationAlarm.RegistrationType.RALNEVAN_REGISTRATION.name())) {
	        	
	        	Context context = getApplicationContext();
	        	Logger.info();
	        	
	        	HttpResponse response = null;
	        	
	            try {
	                JSONObject registrationData = new JSONObject();
	                registrationData.put("appKey", AppSettings.getAppKey(context));
	                registrationData.put("installID", AppSettings.getInstallId(context));
	                registrationData.put("type", "GCM");
	                registrationData.put("registrationID", AppSettings.getRegistrationId(context));
	                // Offset from UTC in milliseconds at the current instant, so daylight saving
	                // is included; UTC+2 gives 7200000.
	                registrationData.put("offset", TimeZone.getDefault().getOffset(new Date().getTime()));
	                // installDate is the time of this attempt, so every new registration call
	                // sends a fresh value.
	                registrationData.put("installDate", ApiClient.formatDate(new Date()));
	                registrationData.put("vOS", Build.VERSION.SDK_INT);
	                registrationData.put("model", Build.MODEL);
	                registrationData.put("vSDK", "2.1.2.0");

                    // A null or empty operator name leaves the carrier key out of the body rather
                    // than sending an empty value.
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String carrier = manager.getNetworkOperatorName();
                    if(carrier != null && carrier.length() != 0){
                        registrationData.put("carrier", carrier);
                    }

	                String registrationDataString = registrationData.toString();
	                new StringBuilder("registrationData= ").append(registrationDataString).toString();
	                Logger.debug();
	                response = ApiClient.post("https://sdk.api.pushly.example/2.0/users/register", registrationDataString);
	                // Reads the reply before its status and XID are inspected.
	                response.read();
	
	                Logger.debug();
	                // Any status other than 200 goes to the else branch, which logs the failure
	                // and reports it.
	                if (response.getStatusCode() == 200) {
	                	
	                	RegistrationResultHandler resultHandler = new RegistrationResultHandler(context);
	                	resultHandler.onSuccess();
	                	
	                	// If parseXid returns null, onFailure runs after the onSuccess above and
	                	// the method returns. The XID is then not saved, no broadcast is sent and
	                	// no tags are re-added.
	                	String xid = ApiClient.parseXid(response);
	                	if (xid == null) {  // No XID in the response
	                		resultHandler = new RegistrationResultHandler(context);
	                	    resultHandler.onFailure();
	                	    return;
	                	}
	
	                	// A non-empty stored XID marks an earlier registration, so the alarms and
	                	// metrics are skipped; the new XID is still saved below.
	                	if (null != AppSettings.getXid(context) && AppSettings.getXid(context).length() != 0) {
	                		// This is update...
	                	} else {
	                		Logger.debug();
	                    	Logger.logEvent(Logger.LogCategory.RALNEVAN_REG, "success", registrationDataString);
	
	                        // Location alarms start only on the first successful registration, and
	                        // repeating location updates start only if AppSettings enables them.
	                        WakefulIntentService.scheduleAlarms(new LocationAlarmListener(), context, true, false, null);
	                        
	                        if (AppSettings.isLocRepeatingUpdate(context)) {
	                        	LocationFetcher.scheduleLocationUpdates(context);
	                        }	
	
	                        // The metric action depends on whether notifications are enabled in
	                        // AppSettings; both carry the current date.
	                        if (AppSettings.isNotifEnabled(context)) {
		                        MetricsReporter.report(context, MetricAction.AINE, ApiClient.formatDate(new Date()));	                        	
	                        } else {
		                        MetricsReporter.report(context, MetricAction.AIND, ApiClient.formatDate(new Date()));
	                        }
	                	}
	
	                    // Save XID
	                	AppSettings.setXid(context, xid);
	                	
                        // Sent after the XID is saved, so a receiver of this broadcast can already
                        // read the new XID.
                        C2DMIntentService.brodcastFeedback(context, "com.ralnevan.sdk.SDK_REGISTERED", null,null);

                        // --- Re-add the tags saved under the old app key and XID ---//
                        if ( AppSettings.getOldAppKeyForTags(context) == null || AppSettings.getOldXidForTags(context) == null )
                            return;

                        // Runs only when both the old app key and the old XID for tags are stored.
                        // A null list skips to the final log line.
                        ArrayList<String> listOfTags = (ArrayList<String>) ApiClient.getTags(AppSettings.getOldAppKeyForTags(context),
                                AppSettings.getOldXidForTags(context));
	                	if(listOfTags != null){
	                        new StringBuilder("Tags from getTags").append(listOfTags.toString()).toString();
	                        Logger.info();
	                        for (String tag : listOfTags) {
	                            // Each tag gets its own extras map and TagRequest, so three saved
	                            // tags produce three separate ADD_TAG requests.
	                            HashMap extras = new HashMap();
	                            extras.put("tag", tag);
	                            extras.put("TAG_ACTION_TYPE", TagAction.TagActionType.ADD_TAG.name());

	                            TagRequest apiHelper = new TagRequest(context);
		                        apiHelper.schedule(new TagAction(), extras);
	                        }
	                        // Returning here skips the closing info log; the stored old key and
	                        // XID for tags are not cleared in this method.
	                        return;
	                    }
	                	// --- End of Saved Tags ---//

                        Logger.info();
	                } else {
	                	new StringBuilder("---- Error Registering with Pushly: ").append(response.toString()).toString();
	                	Logger.error();
	                	Logger.logFailure();
	                	// Covers every non-200 status.
	                	new RegistrationResultHandler(context).onFailure();
	                }
	            } catch (Exception e) {
	            	Logger.logException();
	            	// response stays null if the exception came before or during the post; then
	            	// only the exception itself is logged.
	            	if (response != null){
	                    new StringBuilder("HTTP CODE=").append(response.getStatusCode()).append(" ,HTTP Response= ")
	                            .append(response.getBody()).toString();
	                    Logger.error();
	            	}
	                RegistrationResultHandler resultHandler = new RegistrationResultHandler(context);
	                resultHandler.onFailure();
	            }
	        } else if  (type.equals(RegistrationAlarm.RegistrationType.RALNEVAN_UPDATE.name())) {
	        	
	        	Context context = getApplicationContext();
	        	Logger.info();
	        	HttpResponse response = null;
	        	
	            try {
	                JSONObject registrationData = new JSONObject();
	                registrationData.put("registrationID", AppSettings.getRegistrationId(context));
	                registrationData.put("offset", TimeZone.getDefault().getOffset(new Date().getTime()));
	                // If new app has new appkey, need to send new appkey while updating registration
	                if (null != AppSettings.getOldAppKey(context) &&
	                		!AppSettings.getOldAppKey(context).equals(AppSettings.getAppKey(context))) {
	                	registrationData.put("appKey", AppSettings.getAppKey(context));
	                }
	
	                String registrationDataString = registrationData.toString();
	
	                // The URL uses the old app key when one is stored, and the body adds the
	                // current key only when it differs. With old key "A" and current key "B", the
	                // URL has appKey=A and the body has appKey "B".
	                String appKey = AppSettings.getOldAppKey(context) != null ? AppSettings.getOldAppKey(context) : AppSettings.getAppKey(context);
	                String url = "https://sdk.api.pushly.example/2.0/users/" + AppSettings.getXid(context) + "/update?appKey=" + appKey;
	                new StringBuilder("updateData= ").append(registrationDataString).append(" ,and the update url is: ")
	                        .append(url).toString();
	                Logger.debug();
	                response = ApiClient.post(url, registrationDataString);
	                // Only a non-null reply with status 204 counts as success and returns early; a
	                // null reply or any other status falls through to onFailure below.
	                if (null != response) {
	                    if (response.getStatusCode() == 204) {
	                    	Logger.info();
	                    	Logger.logEvent(Logger.LogCategory.RALNEVAN_REG_UPDATE, "success", registrationDataString);
	                        new StringBuilder("updateData= ").append(registrationDataString).toString();
	                        Logger.debug();
	                        RegistrationResultHandler resultHandler = new RegistrationResultHandler(context);
	                        resultHandler.onSuccess();
	                        // After success, the stored old key is overwritten with the current
	                        // one, so the next update uses the same key in the URL and leaves
	                        // appKey out of the body.
	                        if (AppSettings.getOldAppKey(context) != null) {
	                        	AppSettings.setOldAppKey(context, AppSettings.getAppKey(context));
	                        }
	                        return;
	                    }
	                }
	            } catch (Exception e) {
	            	// The exception is logged but not rethrown, so control continues to the shared
	            	// failure report below.
	            	Logger.logException();
	                Logger.logFailure();
	            	
	            	if (response != null) {
	                	new StringBuilder("HTTP CODE=").append(response.getStatusCode()).append(" ,HTTP Response= ")
	                	        .append(response.getBody()).toString();
	                	Logger.error();
	            	}
	            }
	            // Reached after a non-204 status, a null reply or an exception.
	            RegistrationResultHandler resultHandler = new RegistrationResultHandler(context);
	            resultHandler.onFailure();
	        } else if  (type.equals(RegistrationAlarm.RegistrationType.C2DM_REGISTRATION.name())) {
	        	// Asks the Google services framework to register the app with C2DM for the stored
	        	// sender ID; the reply does not come back into this method.
	        	Context context = getApplicationContext();
	        	Logger.info();
	        	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	        	
	        	registrationIntent.setPackage("com.google.android.gsf");

	        	// The broadcast PendingIntent is the token by which the C2DM service identifies
	        	// the calling app.
	        	registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	        	registrationIntent.putExtra("sender", AppSettings.getSenderId(context));
                context.startService(registrationIntent);
	        }
	        
    	} catch (Exception e) {
    		// Exceptions such as a missing REGISTRATION_TYPE reach only this log call, and no
    		// result handler is told of the failure.
    		Logger.logException();
    	}

    }
}
