package com.ralnevan.sdk.api;

import android.content.Context;
import android.os.Build;

import com.ralnevan.sdk.SdkCore;
import com.ralnevan.sdk.SdkSettings;
import com.ralnevan.sdk.alarm.RegistrationAlarmListener;
import com.ralnevan.sdk.alarm.TagAlarmListener;
import com.ralnevan.sdk.logging.Logger;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.MetricsManager;
import com.ralnevan.sdk.registration.RegistrationQueueManager;
import com.ralnevan.sdk.registration.TagQueueManager;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The <code>RalnevanSDK</code> class is the main entry point of the Android SDK.
 * It comprises of a set of static methods to configure and to control the
 * foundation blocks of any application enabled with the SDK. These methods
 * can be divided into three distinct categories:
 * 
 * <ul>
 * <li>Methods related to the Application Lifecycle, which are used to start
 * or update the configuration of an application.</li>
 * <li>Methods used for tagging management, in order to add or remove specific
 * tags associated with the application.</li>
 * <li>Other miscellaneous administrative methods, that reveal certain
 * configuration parameters of the application like notification settings or SDK
 * specific settings.</li>
 * </ul>
 */
public final class RalnevanSDK {

	private RalnevanSDK() {
		// prevent instances
	}

	/**
	 * Starts the SDK by configuring it with the general information about
	 * the application. The APP_KEY identifies the application on the server
	 * and the SENDER_ID is used for the C2DM registration.
	 * <p>
	 * While the app-opened flag is set, the SDK stores both values and queues
	 * the registration of the application. An "app opened" metric is recorded
	 * when more than 15 minutes passed since the last recorded open.
	 * </p>
	 * 
	 * @param context
	 * @param appKey
	 *            - of the application as this is identified by the server.
	 * @param senderId
	 *            - sender id used for the registration.
	 */
	public synchronized static void start(final Context context, final String appKey, final String senderId) {
		// All arguments are checked before any state is written, so a rejected call stores
		// nothing.
		if (appKey == null || appKey.length() == 0)
			throw new IllegalArgumentException("App Key should not be null or empty.");

		if (senderId == null || senderId.length() == 0)
			throw new IllegalArgumentException("Sender Id should not be null or empty.");

		if (context == null) {
			throw new IllegalArgumentException("Context should not be null.");
		}

		// Registration runs only while the app-opened flag is set. The flag is cleared below, so
		// later start calls skip this block until it is set again.
		if (SdkSettings.isAppOpened(context)) {
			Logger.info("RalnevanSDK",  "-----  Start SDK Registration -----");
			Logger.EventType eventType = Logger.EventType.APP_FIRST_OPEN;
            Logger.flush();

			// Both keys are stored before the registration task is queued.
			SdkSettings.setAppKey(context, appKey);
			SdkSettings.setSenderId(context, senderId);
            SdkSettings.setAppOpened(context, false);

			final Context ctx = context;
			// Below FROYO the keys are stored and the flag is cleared, but no registration task is
			// queued.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// Start SDK registration in a separate thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Exceptions are logged and swallowed so that a failing queue insert does
						// not end the app with an uncaught exception on this thread.
						try {
							HashMap<String, Object> setting = new HashMap<String, Object>();
							setting.put("REGISTRATION_TYPE", RegistrationAlarmListener.RegistrationType.C2DM_REGISTRATION.name());
							new RegistrationQueueManager(ctx).addTask(new RegistrationAlarmListener(), setting);
						} catch (final Exception e) {
							Logger.errorWithCause("RalnevanSDK", "Error in registration thread", e);
						}
					}
				}).start();
			}
		}

		// This runs on every start call, whether or not the app-opened flag was set.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Calendar lastOpened = getLastOpenTime(context);
				Calendar now = Calendar.getInstance();
				// A stored date that cannot be parsed gives null. In that case no open is recorded
				// and the stored time is not refreshed.
				if (lastOpened != null) {
					long inMilliSeconds = now.getTimeInMillis() - lastOpened.getTimeInMillis();
					// 15 * 60 * 1000 = 900000 ms. The stored time changes only when an open is
					// recorded. With opens at minutes 0, 10 and 20, the opens at 0 and 20 are
					// recorded and the one at 10 is not.
					if (inMilliSeconds > 15 * 60 * 1000) {
						SdkCore.setStringPref(context, "appLastOpen", SdkCore.formatDate(now.getTime()));
						MetricsManager.recordMetric(context, MetricAction.APP_OPENED, SdkCore.formatDate(now.getTime()));

						// Skipped while the app-opened flag is still set.
						if (!SdkSettings.isAppOpened(context)) {
							WakefulIntentService.ensureAlarmAlive(context, false, true);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Adds a single tag to the current ones. The tag task is queued in a
	 * separate thread.
	 * 
	 * @param context
	 * @param tag
	 *            represents the name of the new tag
	 */
	public static void addTag(final Context context, final String tag) {
		// Below FROYO this call does nothing. The tag is queued unchecked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> setting = new HashMap<String, Object>();
					setting.put("tag", tag);
					setting.put("TAG_ACTION_TYPE", TagAlarmListener.TagAction.ADD_TAG.name());
					new TagQueueManager(context).addTask(new TagAlarmListener(), setting);
				}
			}).start();
		}
	}

	/**
	 * Removes the given tag from the current registration. The untag task is
	 * queued in a separate thread.
	 * 
	 * @param context
	 * @param tag
	 */
	public static void unTag(final Context context, final String tag) {
		// Below FROYO this call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			/**
			 * Unregister the tag in a separate thread
			 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> setting = new HashMap<String, Object>();
					setting.put("tag", tag);
					setting.put("TAG_ACTION_TYPE", TagAlarmListener.TagAction.UNTAG.name());
					new TagQueueManager(context).addTask(new TagAlarmListener(), setting);
				}
			}).start();
		}
	}

	/**
	 * Returns the stored APP_KEY of the application.
	 * 
	 * @param context
	 * @return APP_KEY of the application.
	 */
	public static String getAppKey(Context context) {
		return SdkSettings.getAppKey(context);
	}

	/**
	 * Returns the stored XID key of the application.
	 * 
	 * @param context
	 * @return The XID key of the application.
	 */
	public static String getXidKey(Context context) {
		return SdkSettings.getXid(context);
	}

	/**
	 * Instructs the SDK to use the given icon as a status bar notification icon
	 * in the notification tray on any incoming message.
	 * 
	 * @param icon
	 * @param context
	 */
	public static void setNotificationIcon(int icon, Context context) {
		SdkSettings.setNotifIcon(icon, context);
	}

	/**
	 * Returns the notification icon resource id that specifies the icon to
	 * display in the status bar on incoming message arrival.
	 * 
	 * @param context
	 * @return Resource ID of the image to be displayed in the status bar on
	 *          incoming message arrival
	 */
	public static int getNotifIcon(Context context) {
		return SdkSettings.getNotifIcon(context);
	}

	/**
	 * Returns the version number of the SDK.
	 * 
	 * @return version number of the SDK
	 */
	public static String getSdkVerNumber() {
		return "2.0.07";
	}

	/**
	 * The method details the notification state, i.e. it informs if the
	 * application processes incoming notifications or not.
	 * 
	 * @param context
	 * @return <code>true</code> if the Notification is enabled and
	 *         <code>false</code> if not.
	 */
	public static boolean isNotificationEnabled(Context context) {
		return SdkSettings.isNotifEnabled(context);
	}

	/**
	 * Enables the processing of a Notification by the application. The change
	 * is recorded as a metric only when an XID exists and notifications were
	 * disabled.
	 * 
	 * @param context
	 */
	public static void enableNotification(final Context context) {
		// The check and the write both happen on the background thread, so isNotificationEnabled
		// can still return the old value right after this returns. Without an XID nothing changes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (getXidKey(context) != null && !isNotificationEnabled(context)) {
					MetricsManager.recordMetric(context, MetricAction.OS_NOTIF_ENABLED, SdkCore.formatDate(new Date()));
					SdkSettings.setNotifEnabled(context, true);
				}
			}
		}).start();
	}

	/**
	 * Disables the processing of a Notification by the application. The change
	 * is recorded as a metric when an XID exists and notifications were
	 * enabled.
	 * 
	 * @param context
	 */
	public static void disableNotification(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The metric is recorded only for a change from enabled with an XID present.
				// Unlike enableNotification, the flag is written in every case.
				if (getXidKey(context) != null && isNotificationEnabled(context)) {
					MetricsManager.recordMetric(context, MetricAction.OS_NOTIF_DISABLED, SdkCore.formatDate(new Date()));
				}

				SdkSettings.setNotifEnabled(context, false);
			}
		}).start();
	}

	/**
	 * Records the given metric action with its value in a separate thread.
	 * 
	 * @param context
	 * @param action
	 * @param value
	 */
	public static void addMetric(final Context context, final MetricAction action, final String value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MetricsManager.recordMetric(context, action, value);
			}
		}).start();
	}

	/**
	 * Retrieves the last open time for the specified context
	 * 
	 * @param context
	 * @return Calendar instance, or null if the stored value cannot be parsed
	 */
	private static Calendar getLastOpenTime(Context context) {
		// With nothing stored, the default is the epoch (Date(0)). The first start therefore sees
		// a gap far above 15 minutes and records an open.
		Calendar result = null;
		try {
			result = SdkCore.parseDate(SdkCore.getStringPref(context, "appLastOpen", SdkCore.formatDate(new Date(0))));
		} catch (ParseException e) {
			result = null;
		}

		return result;
	}
	
	// Handles the "UPDATE_APPKEY" event by re-registering with the new key; always returns null.
	public static Object addTask(final Context context, final String event, final Object value) {
		// Only "UPDATE_APPKEY" is handled, and value must then be a String. Any other event does
		// nothing.
		if (event.equals("UPDATE_APPKEY")) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The current key is saved as the old app key before the new key replaces it.
					SdkSettings.setOldAppKey(context, SdkSettings.getAppKey(context));
					SdkSettings.setAppKey(context, (String) value);
					HashMap<String, Object> setting = new HashMap<String, Object>();
					setting.put("REGISTRATION_TYPE", RegistrationAlarmListener.RegistrationType.RALNEVAN_UPDATE.name());
					new RegistrationQueueManager(context).addTask(new RegistrationAlarmListener(), setting);
				}
			}).start();
		}
		
		return null;
	}
}
