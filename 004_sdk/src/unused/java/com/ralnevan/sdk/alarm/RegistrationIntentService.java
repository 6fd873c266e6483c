package com.ralnevan.sdk.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralnevan.sdk.AppPrefs;
import com.ralnevan.sdk.c2dm.C2DMIntentService;
import com.ralnevan.sdk.location.LocationUpdates;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsReporter;
import com.ralnevan.sdk.net.HttpResponse;
import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.task.ActionQueue;
import com.ralnevan.sdk.task.TagSender;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Performs the registration step handed to it as wakeful work: push
 * registration, registration with the server, or registration update.
 * 
 */
public class RegistrationIntentService extends WakefulIntentService {

	public RegistrationIntentService(String name) {
		super(name);
	}

	public RegistrationIntentService() {
		super(RegistrationIntentService.class.getName());
	}

	@Override
	protected void doWakefulWork(Intent intent, JSONObject data) {
		try {
			if (data != null) {
				String REGISTRATION_TYPE = data.getString("REGISTRATION_TYPE");
				if (REGISTRATION_TYPE.equals(RegistrationAlarm.RegistrationStep.RALNEVAN_REGISTRATION.name())) {
					String url;
					String postData;
					HttpResponse postResponse = null;
					Context context = getApplicationContext();
					Logger.logDebug();
					try {
						// create the JSONObject for the POST body data
						JSONObject jpostData = new JSONObject();
						// add all the information as required
						jpostData.put("appKey", AppPrefs.getAppKey(context));
						jpostData.put("installID", AppPrefs.getInstallId(context));
						jpostData.put("type", "GCM");
						jpostData.put("registrationID", AppPrefs.getRegistrationId(context));
						Date d = new Date();
						int offsetFromUtc = TimeZone.getDefault().getOffset(d.getTime());
						jpostData.put("offset", offsetFromUtc);
						jpostData.put("installDate", RalnevanApiHelper.formatDate(new Date()));

						jpostData.put("vOS", Build.VERSION.SDK_INT);
						jpostData.put("model", Build.MODEL);
						jpostData.put("vSDK", "2.1.2.1");
						// Send the carrier name if available
						TelephonyManager tManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						String carrierName = tManager.getNetworkOperatorName();
						if ((carrierName != null) && (carrierName.length() != 0)) {
							jpostData.put("carrier", carrierName);
						}
						// convert it to a String to send as the HTTP post data
						postData = jpostData.toString();
						Logger.logInfo();
						url = "https://sdk.api.pushservice.example/2.0/users/register";

						postResponse = RalnevanApiHelper.httpPost(url, postData);

						postResponse.finishRequest();
						Logger.logInfo();

						if (postResponse.getResponseCode() == 200) {
							// remove the marker so that the action will no
							// longer run
							new ActionQueue(context).markSucceeded();
							String xid = null;

							xid = RalnevanApiHelper.parseXid(postResponse);
							if (xid == null) {
								new ActionQueue(context).markFailed();
								return;
							}

							if (AppPrefs.getUserId(context) == null
									|| AppPrefs.getUserId(context)
									.length() == 0) {// first time
								Logger.logInfo();
								Logger.logEvent(
										Logger.EventType.RALNEVAN_REG, "success",
										postData);
								// schedule the polling/location update
								// alarms
								WakefulIntentService.scheduleAlarms(new AlarmListener(), context, true, false, null);
								if (AppPrefs.isLocationEnabled(context)) {
									LocationUpdates.start(context);
								}

								// Record metric to indicate first time app
								// install if this was the first install
								if (AppPrefs.isFirstInstall(context)) {

									MetricsReporter.recordMetric(context,
											MetricAction.AINE,
											RalnevanApiHelper.formatDate(new Date()));
								} else {
									// Record metric to indicate re-install
									// of app
									MetricsReporter.recordMetric(context,
											MetricAction.AIND,
											RalnevanApiHelper.formatDate(new Date()));
								}
							}

							AppPrefs.setUserId(context, xid);
							// send a broadcast to notify the receiver that
							// the
							// SDK was successfully registered
							C2DMIntentService.brodcastFeedback(context, "com.ralnevan.sdk.SDK_REGISTERED", null, null);

							if(AppPrefs.getTagUserId(context) != null && AppPrefs.getTagAppKey(context) != null) {
								// fetch the tags of the user
								ArrayList tags = RalnevanApiHelper.getTags(AppPrefs.getTagAppKey(context), AppPrefs.getTagUserId(context));
								//send the tags only if they are not null
								if(tags != null) {
									//queue every tag with the tag sender so that all the tags are sent.
									Logger.logDebug();
									for (String tag : (ArrayList<String>) tags) {
										HashMap<String,String> tagData = new HashMap<String, String>();
										tagData.put("tag", tag);
										tagData.put("TAG_ACTION_TYPE", TagAlarm.TagAction.ADD_TAG.name());
										new TagSender(context).enqueue(new TagAlarm(), tagData);
									}

								} else {
									Logger.logDebug();
								}
							}

						} else {
							Logger.logError();

							Logger.logWarning();
							new ActionQueue(context).markFailed();
						}
					} catch (Exception e) {
						Logger.logException();
						if (postResponse != null) {
							Logger.logError();
						}
						new ActionQueue(context).markFailed();
						return;
					}
				} else if (REGISTRATION_TYPE.equals(RegistrationAlarm.RegistrationStep.RALNEVAN_UPDATE.name())) {
					String url;
					String postData;
					HttpResponse postResponse = null;
					Context context = getApplicationContext();
					Logger.logDebug();
					try {
						// create the JSONObject for the POST body data
						JSONObject jpostData = new JSONObject();
						// add all the information as required
						jpostData.put("registrationID", AppPrefs.getRegistrationId(context));
						Date d = new Date();
						int offsetFromUtc = TimeZone.getDefault().getOffset(d.getTime());
						jpostData.put("offset", offsetFromUtc);
						//When switching apps on the server side, send the newly saved app key
						if (AppPrefs.getNewAppKey(context)!=null && !AppPrefs.getNewAppKey(context).equals(AppPrefs.getAppKey(context))) {
							jpostData.put("appKey", AppPrefs.getAppKey(context));
						}
						// convert it to a String to send as the HTTP post data
						postData = jpostData.toString();
						String urlAppKey = "";
						if (AppPrefs.getNewAppKey(context)!=null){
							urlAppKey = AppPrefs.getNewAppKey(context) ;
						}else{
							urlAppKey = AppPrefs.getAppKey(context) ;
						}
						url = "https://sdk.api.pushservice.example/2.0/users/"+AppPrefs.getUserId(context)+"/update?appKey="+urlAppKey;
						Logger.logInfo();
						postResponse = RalnevanApiHelper.httpPost(url, postData);

						if (postResponse != null && postResponse.getResponseCode() == 204) {
							Logger.logDebug();
							Logger.logEvent(Logger.EventType.RALNEVAN_REG_UPDATE, "success", postData);
							Logger.logInfo();
							new ActionQueue(context).markSucceeded();
							if (AppPrefs.getNewAppKey(context)!=null)
								AppPrefs.setAppKey(context, AppPrefs.getNewAppKey(context));
						} else {
							new ActionQueue(context).markFailed();
						}
					} catch (Exception e) {
						Logger.logException();
						Logger.logWarning();
						if (postResponse != null) {
							Logger.logError();
						}
						new ActionQueue(context).markFailed();
						return;
					}
				} else if (REGISTRATION_TYPE.equals(RegistrationAlarm.RegistrationStep.C2DM_REGISTRATION.name())) {
					Context context = getApplicationContext();
					Logger.logDebug();
					Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
					registrationIntent.setPackage("com.google.android.gsf");
					// identifies the application requesting the registration
					registrationIntent.putExtra("app",
							PendingIntent.getBroadcast(context, 0, new Intent(), 0));
					registrationIntent.putExtra("sender", AppPrefs.getSenderId(context));
					context.startService(registrationIntent);
				}
			} else {
				Logger.logError();
			}
		} catch (Exception e) {
			Logger.logException();
		}
	}
}
