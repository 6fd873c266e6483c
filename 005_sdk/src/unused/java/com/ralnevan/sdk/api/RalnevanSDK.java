/*
 * Static entry point of the SDK. start either registers the device or, when no SDK version has
 * been recorded, first cancels alarms, empties queues and blanks stored identifiers before
 * registering again. It then may record an app-open metric. Registration, tagging and key updates
 * are not sent directly but queued as tasks on ApiRequest or TagRequest, with a parameter map
 * naming the action. Several public calls do their work on a new thread, so they return at once
 * and errors raised there do not reach the caller.
 */
package com.ralnevan.sdk.api;

import android.content.Context;
import android.os.Build;

import com.ralnevan.sdk.AppSettings;
import com.ralnevan.sdk.Preferences;
import com.ralnevan.sdk.alarm.ApiClient;
import com.ralnevan.sdk.alarm.LocationAlarmListener;
import com.ralnevan.sdk.alarm.RegistrationAlarm;
import com.ralnevan.sdk.alarm.TagAction;
import com.ralnevan.sdk.log.Logger;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsReporter;
import com.ralnevan.sdk.queue.ApiRequest;
import com.ralnevan.sdk.queue.TagRequest;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class RalnevanSDK {

	private RalnevanSDK() {
		// this class cannot be instantiated
	}

	/**
	 * Starting SDK
	 * 
	 * @param context
	 *            context used to retrieve the preference and services
	 */
	public static synchronized void start(final Context context, final String appKey, final String senderId) {
		// synchronized guards only the launch of the thread; the body below runs unsynchronized,
		// so overlapping start calls can run it concurrently.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The app-opened flag takes precedence: it is cleared and registration runs
				// without the reset below.
				if (AppSettings.isAppOpened(context)) {
					AppSettings.setAppOpened(context, false);
					registerDevice(context, appKey, senderId);
				} else {

					String sdkVerNumber = AppSettings.getRegisteredSdkVer(context);
					// A missing recorded version triggers the reset: the four alarm listeners are
					// cancelled and the API, metric and tag queues emptied before registering
					// again.
					if (sdkVerNumber == null) {

						Logger.debug();

						// cancel app interaction alarms
						WakefulIntentService.cancelAlarms(new ApiClient(), context);

						// cancel location alarms
						WakefulIntentService.cancelAlarms(new LocationAlarmListener(), context);

						// cancel Tag-Untag alarms
						WakefulIntentService.cancelAlarms(new TagAction(), context);

						// cancel Registration alarms
						WakefulIntentService.cancelAlarms(new RegistrationAlarm(), context);

						// cancel queued API calls
						new ApiRequest(context).clearTasks();

						// cancel queued Metrics calls
						MetricsReporter.clearQueuedMetrics(context);

						// cancel queued tag request
						TagRequest tagRequest = new TagRequest(context);
						tagRequest.clearTasks();

						// The old app key and Xid are saved first because the lines below blank
						// them; the old Xid stays readable through getOldC2dmXID.
						AppSettings.setOldAppKeyForTags(context, AppSettings.getAppKey(context));
						AppSettings.setOldXidForTags(context, AppSettings.getXid(context));

						AppSettings.setAppKey(context, "");
						AppSettings.setSenderId(context, "");
						AppSettings.setXid(context, "");
						AppSettings.setRegistrationId(context, "");
						registerDevice(context, appKey, senderId);
					} else {
						Logger.debug();
					}
				}

				// Without a stored value the default is the epoch, so the first start sees a gap
				// of decades and counts as an open; a value that fails to parse yields null and
				// skips the open.
				Calendar lastOpen = getLastOpenTime(context);
				Calendar now = Calendar.getInstance();

				// record the open if the app was not opened in the last 15 minutes
				if (lastOpen != null && (now.getTimeInMillis() - lastOpen.getTimeInMillis()) > 900000L) {

					Preferences.setString(context, "appLastOpen", ApiClient.formatDate(now.getTime()));
					MetricsReporter.report(context, MetricAction.APP_OPENED, ApiClient.formatDate(now.getTime()));

					if (!AppSettings.isAppOpened(context)) {
						WakefulIntentService.ensureAlarmAlive(context, false, true);
					}
				}

			}
		}).start();
	}

	/**
	 * Groups the registration logic used when starting the SDK.
	 */
	private static void registerDevice(Context context, String appKey, String senderId) {

		// Below Froyo nothing is registered and only a warning is logged; the argument checks run
		// only on supported versions.
		if (deviceHasCompatibleAndroidVersion()) {

			// When reached from start, these exceptions are thrown on the worker thread and do not
			// reach start's caller.
			if (appKey == null || appKey.length() == 0) {
				throw new IllegalArgumentException("App Key should not be null or empty.");
			}
			if (senderId == null || senderId.length() == 0) {
				throw new IllegalArgumentException("Sender Id should not be null or empty.");
			}
			if (context == null) {
				throw new IllegalArgumentException("Context should not be null.");
			}

			// Recording the version means the next start finds it non-null and skips the reset; it
			// is the same literal that getSdkVerNumber returns.
			AppSettings.setRegisteredSdkVer(context, "2.1.2.0");

			// store the app key and sender ID in preference
			AppSettings.setAppKey(context, appKey);
			AppSettings.setSenderId(context, senderId);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("REGISTRATION_TYPE", RegistrationAlarm.RegistrationType.C2DM_REGISTRATION.name());
			new ApiRequest(context).addTask(new RegistrationAlarm(), params);
		} else {
			new StringBuilder("Android version").append(Build.VERSION.SDK_INT).append(" is not supported.").toString();
			Logger.warn();
		}
	}

	public static void addTag(final Context context, final String tag) {
		// On unsupported versions the call does nothing; otherwise the tag and ADD_TAG are queued
		// on TagRequest, which unTag mirrors with UNTAG.
		if (deviceHasCompatibleAndroidVersion()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("tag", tag);
					params.put("TAG_ACTION_TYPE", TagAction.TagActionType.ADD_TAG.name());
					TagRequest tagRequest = new TagRequest(context);
					tagRequest.addTask(new TagAction(), params);
				}
			}).start();
		}
	}

	public static void unTag(final Context context, final String tag) {
		if (deviceHasCompatibleAndroidVersion()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("tag", tag);
					params.put("TAG_ACTION_TYPE", TagAction.TagActionType.UNTAG.name());
					TagRequest tagRequest = new TagRequest(context);
					tagRequest.addTask(new TagAction(), params);
				}
			}).start();
		}
	}

	public static String getAppKey(Context context) {
		return AppSettings.getAppKey(context);
	}

	public static String getXidKey(Context context) {
		return AppSettings.getXid(context);
	}

	public static void setNotificationIcon(int icon, Context context) {
		NotificationsPreference.setIcon(context, icon);
	}

	public static int getNotifIcon(Context context) {
		return NotificationsPreference.getIcon(context);
	}

	public static String getSdkVerNumber() {
		return "2.1.2.0";
	}

	public static boolean isNotificationEnabled(Context context) {
		return AppSettings.isNotifEnabled(context);
	}

	public static void enableNotification(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String xid = getXidKey(context);
				// The enable metric is reported and the flag set only when an Xid exists and
				// notifications are currently off, so repeated calls report once.
				if (xid != null) {
					boolean osNotifEnabled = isNotificationEnabled(context);
					if (!osNotifEnabled) {
						MetricsReporter.report(context, MetricAction.OS_NOTIF_ENABLED, ApiClient.formatDate(new Date()));
						AppSettings.setNotifEnabled(context, true);
					}
				}
			}
		}).start();
	}

	public static void disableNotification(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String xid = getXidKey(context);
				if (xid != null) {
					boolean osNotifEnabled = isNotificationEnabled(context);
					if (osNotifEnabled) {
						MetricsReporter.report(context, MetricAction.OS_NOTIF_DISABLED, ApiClient.formatDate(new Date()));
					}
				}
				// Unlike enableNotification, the flag is cleared even without an Xid; only the
				// metric depends on it.
				AppSettings.setNotifEnabled(context, false);
			}
		}).start();
	}

	private static boolean deviceHasCompatibleAndroidVersion() {
		// Froyo is API level 8.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static void addMetric(final Context context, final MetricAction metric, final String metricValue) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				MetricsReporter.report(context, metric, metricValue);
			}
		}).start();
	}

	private static Calendar getLastOpenTime(Context context) {
		try {
			// Reads the value that start writes with ApiClient.formatDate, so parseCalendar must
			// accept that format.
			return ApiClient.parseCalendar(Preferences.getString(context, "appLastOpen", ApiClient.formatDate(new Date(0))));
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getOldC2dmXID(Context context) {
		return AppSettings.getOldXidForTags(context);
	}

	public static Object addTask(final Context context, String name, final Object object) {

		// Only UPDATE_APPKEY is acted on and every other name is ignored; the method returns null
		// in every case, and a null name throws here on the caller's thread.
		if (name.equals("UPDATE_APPKEY")) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					// The current key is kept as the old key before the new one, cast from object,
					// is stored and a RALNEVAN_UPDATE registration is queued.
					AppSettings.setOldAppKey(context, AppSettings.getAppKey(context));
					AppSettings.setAppKey(context, (String) object);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("REGISTRATION_TYPE", RegistrationAlarm.RegistrationType.RALNEVAN_UPDATE.name());
					new ApiRequest(context).addTask(new RegistrationAlarm(), params);
				}
			}).start();
		}

		return null;
	}

}
