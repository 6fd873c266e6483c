package com.ralnevan.sdk.api;

import android.content.Context;
import android.os.Build;

import com.ralnevan.sdk.AppPrefs;
import com.ralnevan.sdk.Preferences;
import com.ralnevan.sdk.alarm.AlarmListener;
import com.ralnevan.sdk.alarm.RegistrationAlarm;
import com.ralnevan.sdk.alarm.TagAlarm;
import com.ralnevan.sdk.alarm.RalnevanApiHelper;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsReporter;
import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.task.ActionQueue;
import com.ralnevan.sdk.task.TagSender;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * SDK entry point.
 * <p>
 * Provides methods that allow developers to:<br/>
 * 
 * <ul>
 * <li>Start the SDK <br/>
 * <li>Append a tag <br/>
 * <li>Remove a tag
 * <ul>
 * 
 * 
 * 
 */
public final class RalnevanSDK {

	/**
	 * Static members only; never instantiated.
	 */
	private RalnevanSDK() {
	}

	/**
	 * Connect to the server to receive push notifications. This method should
	 * be called in the {@link Application} or onCreate() of main
	 * {@link Activity} when application starts.
	 * 
	 * An app open metric is recorded when the previous one is more than 15
	 * minutes old, so it is good practice to call this in all Activities.
	 * 
	 * @param context
	 *            The application context.
	 * 
	 * @param appKey
	 *            The application key. It is saved to the application's
	 *            preferences.
	 * @param senderId
	 *            The C2DM sender ID.
	 */
	public synchronized static void start(final Context context,
			final String appKey, final String senderId) {
			// Checked here, so that the caller gets the error and not the worker thread below.
			if (appKey == null || appKey.length() == 0 || senderId == null || senderId.length() == 0) {
				throw new IllegalArgumentException("App Key and Sender Id should not be null or empty.");
			}
			// All work runs on a new thread, so start returns at once and its effects land later.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The flag is cleared before registering, so this branch is not taken again on
					// the next start even if registration then fails.
					if (AppPrefs.isReregistrationRequired(context)) {
						// Re-register C2DM.
						AppPrefs.setReregistrationRequired(context, false);
						// start has already checked the app key and sender id that registerC2dm
						// requires.
						registerC2dm(context, appKey, senderId);
					} else if (AppPrefs.getRegistrationState(context) == null) {
						// No registration state stored: reset the SDK and
						// register again.
						Logger.log();

                        // No registration state means a full reset: all four alarms are cancelled
                        // before their queues are cleared.
                        WakefulIntentService.cancelAlarms(new RalnevanApiHelper(), context);
                        WakefulIntentService.cancelAlarms(new AlarmListener(), context);
                        WakefulIntentService.cancelAlarms(new TagAlarm(), context);
                        WakefulIntentService.cancelAlarms(new RegistrationAlarm(), context);

						// Clear tasks in the Action queue
						ActionQueue actionQueue = new ActionQueue(context);
						actionQueue.clearQueue();
						// Clear metrics in the Metrics queue
						MetricsReporter.deleteMetrics(context);
						// Clear tags in the tag queue
						TagSender tagSender = new TagSender(context);
						tagSender.clearQueue();

						// Save the old app key
						AppPrefs.setOldAppKey(context, AppPrefs.getAppKey(context));

						// Save the old XID
						AppPrefs.setOldXid(context, AppPrefs.getXid(context));

						// Clear specific prefrences that require re-registration
						AppPrefs.setAppKey(context, "");
						AppPrefs.setSenderId(context, "");
						AppPrefs.setXid(context, "");
						AppPrefs.setC2dmRegistrationId(context, "");

						// register fresh C2DM
						registerC2dm(context, appKey, senderId);
					} else {
						Logger.log();
					}

					// Null when the stored date cannot be parsed; then no app open is recorded.
					Calendar lastOpen = RalnevanSDK.getLastOpenTime(context);
					Calendar now = Calendar.getInstance();

					// Only record an app open if the last one was more than
					// 15 minutes ago.
					if (lastOpen != null && ((now.getTimeInMillis() - lastOpen.getTimeInMillis()) > 900000)) {
						Preferences.setString(context, "appLastOpen", RalnevanApiHelper.formatDate(now.getTime()));

						// track the metric
						MetricAction action = MetricAction.APP_OPENED;
						MetricsReporter.recordMetric(context, action, RalnevanApiHelper.formatDate(now.getTime()));

						// make sure the alarm is running
						if (!AppPrefs.isReregistrationRequired(context)) {
							WakefulIntentService.ensureAlarmAlive(context, false, true);
						}					
					}
				}
			}).start();
	}

	private static void registerC2dm(Context context, String appKey,
			String senderId) {
		// Below API level 8 nothing is stored or queued; only an error is logged.
		if (Build.VERSION.SDK_INT >= 8) {
			if (appKey == null || appKey.length() == 0) {
				throw new IllegalArgumentException(
						"App Key should not be null or empty.");
			}
			if (senderId == null || senderId.length() == 0) {
				throw new IllegalArgumentException(
						"Sender Id should not be null or empty.");

			}
			if (context == null) {
				throw new IllegalArgumentException(
						"Context should not be null.");
			}

			// Must match the value returned by getSdkVerNumber.
			AppPrefs.setSdkVersion(context, "2.1.2.1");
			AppPrefs.setAppKey(context, appKey);
			AppPrefs.setSenderId(context, senderId);

			// The registration step name tells RegistrationAlarm which stage to run; this queues
			// the first one.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(
					"REGISTRATION_TYPE",
					RegistrationAlarm.RegistrationStep.C2DM_REGISTRATION.name());
			new ActionQueue(context).enqueue(new RegistrationAlarm(), params);

		} else {
			new StringBuilder("Android version")
					.append(Build.VERSION.SDK_INT).append(" is not supported.")
					.toString();
			Logger.logError();
		}
	}

	/**
	 * Subscribe a different tag.
	 * <p>
	 * This method queues a request to attach a tag to this device.
	 * <p>
	 * Devices with an API level below 8 are ignored.
	 * 
	 * @param context
	 *            Caller's context
	 * @param tag
	 *            New tag that you want to attach this device with.
	 */
	public static void addTag(final Context context, final String tag) {
		// Below API level 8 the call does nothing.
		if (Build.VERSION.SDK_INT >= 8) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("tag", tag);
					params.put("TAG_ACTION_TYPE",
							TagAlarm.TagAction.ADD_TAG.name());
					new TagSender(context).enqueue(new TagAlarm(), params);
				}
			}).start();
		}
	}

	/**
	 * Remove a tag.
	 * <p>
	 * This method queues a request to remove a tag from this device.
	 * <p>
	 * Devices with an API level below 8 are ignored.
	 * 
	 * @param context
	 *            Caller's context
	 * @param tag
	 *            The tag to remove from this device.
	 */
	public static void unTag(final Context context, final String tag) {
		if (Build.VERSION.SDK_INT >= 8) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("tag", tag);
					params.put("TAG_ACTION_TYPE",
							TagAlarm.TagAction.UNTAG.name());
					new TagSender(context).enqueue(new TagAlarm(), params);
				}
			}).start();
		}
	}

	public static String getAppKey(Context context) {
		return AppPrefs.getAppKey(context);
	}

	public static String getXidKey(Context context) {
		return AppPrefs.getXid(context);
	}

	/**
	 * Set notification icon for all pushes until otherwise specified.
	 * 
	 * @param context
	 * 
	 * @param notifResId
	 *            The resource id for the drawable to be used as the icon.
	 */
	public static void setNotificationIcon(int notifResId, Context context) {
		NotificationsPreference.setIcon(context, notifResId);
	}

	/**
	 * Get the resource id of the notification icon.
	 * 
	 * @param context
	 */
	public static int getNotifIcon(Context context) {
		return NotificationsPreference.getIcon(context);
	}

	/**
	 * Get the SDK version number.
	 * 
	 * @return SDK version number.
	 */
	public static String getSdkVerNumber() {
		return "2.1.2.1";
	}

	/**
	 * Get the status of push notification. If true the user HAS enabled
	 * notifications for this app. If false the user HAS DISABLED
	 * notifications.
	 * 
	 * @return A <code>boolean</code>, if true the user HAS ENABLED
	 *         notifications for this app. If false the user HAS DISABLED
	 *         notifications.
	 */
	public static boolean isNotificationEnabled(Context context) {
		return AppPrefs.isNotificationEnabled(context);
	}

	/**
	 * Call this method to record metrics related to user enabling push
	 * notifications.
	 * 
	 * @param context
	 *            Application context.
	 */
	public static void enableNotification(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String xid = getXidKey(context);
				// Only a disabled-to-enabled change with a known XID records a metric and sets the
				// flag.
				if (xid != null && !isNotificationEnabled(context)) {
					MetricAction action = MetricAction.OS_NOTIF_ENABLED;
					MetricsReporter.recordMetric(context, action,
							RalnevanApiHelper.formatDate(new Date()));
					AppPrefs.setNotificationEnabled(context, true);
				}
			}
		}).start();
	}

	/**
	 * Call this method to record metrics related to user disabling push
	 * notifications.
	 * 
	 * @param context
	 *            Application context.
	 */
	public static void disableNotification(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String xid = getXidKey(context);
				if (xid != null && isNotificationEnabled(context)) {
					MetricAction action = MetricAction.OS_NOTIF_DISABLED;
					MetricsReporter.recordMetric(context, action,
							RalnevanApiHelper.formatDate(new Date()));
				}
				// The flag is set to false every time, but the metric is recorded only when it was
				// enabled before.
				AppPrefs.setNotificationEnabled(context, false);
			}
		}).start();
	}

	/**
	 * Call this method to add metric tag.
	 * 
	 * @param context
	 *            Application context.
	 */
	public static void addMetric(final Context context,
			final MetricAction action, final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MetricsReporter.recordMetric(context, action, data);
			}
		}).start();
	}

	private static Calendar getLastOpenTime(Context context) {
		try {
			// The epoch default means a missing preference parses to a time long past.
			return RalnevanApiHelper.parseDate(Preferences.getString(context,
					"appLastOpen", RalnevanApiHelper.formatDate(new Date(0))));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * @hide
	 */
	public static String getOldC2dmXID(Context context) {
		return AppPrefs.getOldC2dmXid(context);
	}

	/**
	 * @hide
	 */
	public static Object addTask(final Context context, String taskId,
			final Object value) {
		Object ret = null;
		if (taskId.equals("UPDATE_APPKEY")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The current key is saved as the previous one before being overwritten.
					AppPrefs.setPreviousAppKey(context, AppPrefs.getAppKey(context));
					AppPrefs.setAppKey(context, (String) value);
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("REGISTRATION_TYPE",
							RegistrationAlarm.RegistrationStep.RALNEVAN_UPDATE.name());
					new ActionQueue(context).enqueue(new RegistrationAlarm(),
							params);
				}
			}).start();
		}
		return ret;
	}
}
