package com.ralnevan.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.Preferences;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkManifestVerifier;
import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.alarm.MetricsIntentService;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.alarm.TagIntentService;
import com.ralnevan.sdk.beacons.BeaconService;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.util.RalnevanProperties;
import com.ralnevan.sdk.wi.AlarmScheduler;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * This is the main APIs for Ralnevan SDK.
 */
public final class RalnevanSDK {
	private static final String TAG = "RalnevanSDK";
	/** minimum app lifetime to decide whether a new session begins. */
	private static final long SESSION_DURATION_IN_MS = (15 * 60 * 1000);
	private static final String APP_LAST_OPEN = "appLastOpen";

	private RalnevanSDK() { }

	/**
	 * Registers the app. So app will be able to receive RALNEVAN Cloud Message.
	 *
	 * @param context of Activity or Application.
	 * @param appKey App Key provided on the Ralnevan Dashboard.
	 * @param senderId Sender Id or Google Project Number provided to Ralnevan.
	 */
	public static void start(Context context, String appKey, String senderId) {

		start(context, appKey, senderId, false);

	}

	/**
	 * Registers the app. So app will be able to receive RALNEVAN Cloud Message.
	 *
	 * @param context of Activity or Application.
	 */
	public static void start(final Context context) {
		// Load appKey, sender_id from the properties
		start(context, null, null, true);
	}

	/**
	 * The service is stopped before it is started, so a running instance restarts and reads the
	 * new UUID.
	 */
	public static void startIBeacon(Context context, String uuid) {
		SdkData.setIBeaconUUID(context, uuid);
		Intent intent = new Intent(context, BeaconService.class);
		context.stopService(intent);
		context.startService(intent);
	}

	public static void stopIBeacon(Context context) {
		SdkData.setIBeaconUUID(context, "UUID");
		Intent intent = new Intent(context, BeaconService.class);
		context.stopService(intent);
	}

	
	/**
	 * Start-up runs on a new thread. Locking on the class makes overlapping start calls run one
	 * after another, so first-run setup and the session check do not interleave.
	 */
	private static void start(final Context context, final String appKey, final String senderId, final boolean loadPropertiesFile) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(RalnevanSDK.class) {
					SdkManifestVerifier.verifyManifest(context);

					final RalnevanProperties properties;
					// When the properties file is loaded, the appKey and senderId arguments are
					// not used; start(Context) passes null for both.
					if (loadPropertiesFile) {
						properties = RalnevanProperties.load(context);
						Logger.i(TAG, "------- Load file and gcm is " + properties.isEnableGcm());
					} else {
						properties = new RalnevanProperties(appKey, senderId);
						Logger.i(TAG, "------- create prop and gcm is " + properties.isEnableGcm());
					}
					
					// The first-open flag is cleared before components are initialised, so any
					// later start takes the else branch.
					if (SdkData.isAppOpenFirstTime(context)) {
						SdkData.setAppOpenFirstTime(context, false);
						DeliveryChannel.initialiseComponents(context, properties);
					}
					else {
						// A device that has run before but has no stored SDK version is treated as
						// a C2DM-era registration and is upgraded.
						if(SdkData.getRegisteredSdkVer(context) == null) {
							// This app was registered using some C2DM SDK release
							// Upgrade to latest release
							Logger.i(TAG, "Upgrade....");
							upgradeFromC2dmToGcm(context, appKey, senderId, properties);
						}

						// Notify Ralnevan Cloud for the OS/SDK update for the ongoing registration
						updateRegistrationData(context);
					}

					// With nothing stored, the default is the epoch, so the first launch counts as
					// a new session. A null here comes only from a parse failure, and then no
					// session is logged.
					Calendar prevSession = getAppLastOpen(context);
					Calendar now = Calendar.getInstance();
					boolean isNewSession = false;
					if(prevSession != null) {
						// The gap must be strictly more than 15 minutes. A relaunch within that
						// window neither logs APP_OPENED nor moves the stored time, so the window
						// is measured from the last logged open.
						if(now.getTimeInMillis() - prevSession.getTimeInMillis() > SESSION_DURATION_IN_MS) {
							isNewSession = true;
						}
					}

					if(isNewSession) {
						// Log App Opened Metric
						setAppLastOpen(context, now);
						RalnevanMetricsManager.addMetric(context, MetricAction.APP_OPENED, ISO8601.toString(now));

						// The alarm check is reached only in a new session, and only when the
						// first-open flag reads false.
						if(!SdkData.isAppOpenFirstTime(context)) {
							AlarmScheduler scheduler = new AlarmScheduler(context);
							scheduler.ensureAlive(false);
						}
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Scheduled work is cancelled and the queues are emptied before the ids are blanked, so no
	 * pending job runs against the old registration.
	 */
	private static void upgradeFromC2dmToGcm(final Context context, String appKey, String senderId, RalnevanProperties props) {
		AlarmScheduler scheduler = new AlarmScheduler(context);
		scheduler.cancel(context, new LocationIntentService());
		scheduler.cancel(context, new MetricsIntentService());
		scheduler.cancel(context, new TagIntentService());
		scheduler.cancel(context, new RegistrationIntentService());

		// A failure while clearing queues is only logged, and the upgrade continues.
		try {
			RegistrationQueueManger regQueMgr = new RegistrationQueueManger(context);
			regQueMgr.clearQueue();

			RalnevanMetricsManager.removeAllMetrics(context);

			TagQueueManger tagQueMgr = new TagQueueManger(context);
			tagQueMgr.clearQueue();
		} catch(Exception e) {
			Logger.e(TAG, "Error while removing data from the queue.");
		}

		// The old key and Xid are kept for tags before they are blanked below.
		SdkData.setOldAppKeyForTags(context, SdkData.getAppKey(context));
		SdkData.setOldXIDForTags(context, SdkData.getXid(context));

		// The values become empty strings rather than being removed.
		SdkData.setAppKey(context, "");
		SdkData.setSenderId(context, "");
		SdkData.setXid(context, "");
		SdkData.setRegistrationId(context, "");

		// Register to GCM.
		DeliveryChannel.initialiseComponents(context, props);
	}
	
	public static void updateRegistrationData(Context context) {
		// Without an Xid there is no registration to update. An upgrade from C2DM leaves it empty
		// until the new registration stores one.
		if (SdkData.getXid(context) == null || SdkData.getXid(context).length() == 0) {
			return;
		}

		// An update is queued only when the OS level or the SDK version string differs from the
		// last one stored. The new values are stored right after queuing, not after the server
		// accepts them, so a repeat call does nothing.
		if(SdkData.getLastUpdatedOSVer(context) != android.os.Build.VERSION.SDK_INT
				|| !SdkData.getLastUpdatedSDKVer(context).equals(RalnevanSDK.getSdkVerNumber())) {
			Logger.i(TAG, "Update OS and SDK version.");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());

			RegistrationQueueManger registrationQueueManger = new RegistrationQueueManger(context);
			registrationQueueManger.add(new RegistrationIntentService(), params);

			SdkData.setLastUpdatedOSVer(context, android.os.Build.VERSION.SDK_INT);
			SdkData.setLastUpdatedSDKVer(context, RalnevanSDK.getSdkVerNumber());
		}
	}

	/**
	 * Assigns an enrollment tag to the given device.
	 * @param context of Activity or Application.
	 * @param tag tag.
	 */
	public static void addTag(final Context context, final String tag) {
		// Below API 8 (Froyo), tag calls do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("tag", tag);
					params.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.ADD_TAG.name());
					TagQueueManger tagQueueManger = new TagQueueManger(context);
					tagQueueManger.add(new TagIntentService(), params);
				}
			});
			t.start();
		}
	}

	/**
	 * Unassigns an enrollment tag from the given device.
	 * @param context of Activity or Application.
	 * @param tag tag.
	 */
	public static void unTag(final Context context, final String tag) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("tag", tag);
					params.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.UNTAG.name());
					TagQueueManger tagQueueManger = new TagQueueManger(context);
					tagQueueManger.add(new TagIntentService(), params);
				}
			});
			t.start();
		}
	}

	/**
	 * Gets the App Key that is used for registration with the Ralnevan servers.
	 * @param context of Activity or Application.
	 * @return App Key.
	 */
	public static String getAppKey(Context context) {
		return SdkData.getAppKey(context);
	}

	/**
	 * Gets the Ralnevan Id that has been assigned to the device.
	 * @param context of Activity or Application.
	 * @return Xid
	 */
	public static String getXidKey(Context context) {
		return SdkData.getXid(context);
	}

	/**
	 * Gets the REgistration Id that has been assigned to the device from the OS provider
	 * @param context of Activity or Application.
	 * @return Registration Id
	 */
	public static String getRegistrationId(Context context) {
		return SdkData.getRegistrationId(context);
	}

	/**
	 * Sets the resource ID of the icon that will be used with the notification displayed when a
	 * message is received from Ralnevan server.
	 * @param icon Icon resId.
	 * @param context context.
	 * @deprecated {@link NotificationsPreference}
	 */
	@Deprecated
	public static void setNotificationIcon(int icon, Context context) {
		NotificationsPreference.setIcon(context, icon);
	}

	/**
	 * Obtains the icon resource id that is currently set for use with device notifications.
	 * @param context context.
	 * @return icon resId
	 * @deprecated {@link NotificationsPreference}
	 */
	@Deprecated
	public static int getNotifIcon(Context context) {
		return NotificationsPreference.getIcon(context);
	}

	/**
	 * Obtains the current version number of the version of the Ralnevan Android SDK that's being used.
	 * @return Version number of Ralnevan SDK
	 */
	public static String getSdkVerNumber() {
		return "2.6.3";
	}

	/**
	 * Obtains a value indicating if notifications are currently enabled or disabled for the device.
	 * @param context context.
	 * @return true if notification is enabled, false otherwise
	 */
	public static boolean isNotificationEnabled(Context context) {
		return SdkData.isNotificationEnabled(context);
	}

	/**
	 * Enables notifications for the device.
	 * @param context context.
	 */
	public static void enableNotification(final Context context) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The metric and the flag change only for a registered device whose notifications
				// were off. An unregistered device stays disabled.
				if (RalnevanSDK.getXidKey(context) != null && !isNotificationEnabled(context)) {
					RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_ENABLED,
							ISO8601.toString(new Date()));
					SdkData.enableNotification(context, true);
				}
			}
		});
		t.start();
	}

	/**
	 * Disables notifications for the device.
	 * @param context context.
	 */
	public static void disableNotification(final Context context) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is always cleared. The metric is logged only for a registered device
				// that had notifications on.
				if (RalnevanSDK.getXidKey(context) != null && isNotificationEnabled(context)) {
					RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_DISABLED,
							ISO8601.toString(new Date()));
				}

				SdkData.enableNotification(context, false);
			}
		});
		t.start();
	}

	/**
	 * Obtains a value indicating if the internal default Ralnevan notification is enabled for the device.
	 * @param context context.
	 * @return true if default notification is enabled, false otherwise.
	 */
	public static boolean isDefaultNotificationsEnabled(Context context) {
		return SdkData.isDefaultNotificationEnabled(context);
	}

	/**
	 * Enables the internal default Ralnevan notification.
	 * @param context context.
	 * @param isDefaultNotificationEnable flag
	 */
	public static void enableDefaultNotification(Context context, boolean isDefaultNotificationEnable) {
		SdkData.enableDefaultNotification(context, isDefaultNotificationEnable);
	}

	/**
	 * Adds a custom metric to the RalnevanMetricsManager.
	 * @param context context.
	 * @param metricAction a single metrics value (normally from the MetricAction enumeration).
	 * @param metricValue free form metric value [key=value].
	 */
	public static void addMetric(final Context context, final MetricAction metricAction, final String metricValue) {
		// Fire-and-forget: the caller gets no result or error from adding the metric.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				RalnevanMetricsManager.addMetric(context, metricAction, metricValue);
			}
		});
		t.start();
	}

	private static void setAppLastOpen(Context context, Calendar calendar) {
		Preferences.setString(context, APP_LAST_OPEN, ISO8601.toString(calendar));
	}

	private static Calendar getAppLastOpen(Context context) {
		Calendar ret = null;
		try {
			// A missing value defaults to the epoch. A string that fails to parse leaves the
			// result null.
			String calendar = Preferences.getString(context, APP_LAST_OPEN, ISO8601.toString(new Date(0)));
			ret = ISO8601.toCalendar(calendar);
		} catch(ParseException e) {

		}
		return ret;
	}

	/**
	 * Gets the Ralnevan Id from an old C2DM registration
	 * @param context of Activity or Application.
	 * @return Old Xid
	 */
	public static String getOldC2dmXID(Context context) {
		return SdkData.getOldXIDForTags(context);
	}

	/**
	 * Only "UPDATE_APPKEY" is acted on, and the return value is always null. task must not be
	 * null. value is cast to String on the background thread.
	 */
	public static Object addTask(final Context context, String task, final Object value) {
		String UPDATE_APPKEY = "UPDATE_APPKEY";
		if(task.equals(UPDATE_APPKEY)) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Handling the change in AppKey
					SdkData.setOldAppKey(context, SdkData.getAppKey(context));
					// The current key is saved as the old key before it is overwritten, and then
					// an update registration is queued.
					SdkData.setAppKey(context, (String) value);

					// Trigger an Ralnevan Update
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());

					RegistrationQueueManger registrationQueueManger = new RegistrationQueueManger(context);
					registrationQueueManger.add(new RegistrationIntentService(), params);
				}
			});
			t.start();
		}

		return null;
	}
}
