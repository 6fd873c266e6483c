package com.ralnevan.sdk.api;

import android.content.Context;
import android.os.Build;

import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.Preferences;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.alarm.MetricsIntentService;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.alarm.TagIntentService;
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
import java.util.Map;

/**
 * Static-only entry point; every public call either reads stored SDK state directly or hands the
 * work to a new background thread.
 */
public final class RalnevanSDK {

    private static final String TAG = "RalnevanSDK";
    private static final String APP_LAST_OPEN = "appLastOpen";

    private RalnevanSDK() {

    }

    /**
     * Similar to the other {@link #start(Context)}, but uses the given app key and sender id instead of loading
     * them from the properties file.
     *
     * @param context
     * @param appKey
     * @param senderId
     */
    public static void start(final Context context, final String appKey, String senderId) {
        RalnevanSDK.start(context, appKey, senderId, false);
    }

    /**
     * Starts the SDK using the keys from the properties file.
     *
     * @param context
     */
    public static void start(final Context context) {
        RalnevanSDK.start(context, null, null, true);
    }

    /**
     * Runs on its own thread, and the whole body holds the RalnevanSDK class lock, so overlapping
     * start calls run one after another instead of interleaving their first-run and upgrade steps.
     */
    private static void start(final Context context, final String appKey, final String senderId,
                              final boolean loadPropertiesFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (RalnevanSDK.class) {
                    RalnevanProperties prop;
                    if (loadPropertiesFile) {
                        prop = RalnevanProperties.load(context);
                        Logger.i(TAG, "------- Load file and gcm is " + prop.isEnableGcm());

                    } else {
                        prop = new RalnevanProperties(appKey, senderId);
                        Logger.i(TAG, "------- create prop and gcm is " + prop.isEnableGcm());
                    }

                    // On the first run the flag is cleared before the components are initialised;
                    // every later run takes the upgrade and version-check path.
                    if (SdkData.isAppOpenFirstTime(context)) {
                        // First time running the app
                        SdkData.setAppOpenFirstTime(context, false);
                        DeliveryChannel.initialiseComponents(context, prop);
                    } else {
                        // Upgrade from pre-GCM to GCM
                        if (SdkData.getRegisteredSdkVer(context) == null) {
                            /*
                             * Clear the queue, xid, registration id,reschedule all the intent services
                             * Register with GCM, We still keep the old app key for tags
                             */
                            Logger.i(TAG, "Upgrade....");
                            upgradeFromC2dmToGcm(context, appKey, senderId, prop);
                        }

                        // First time running the new version
                        updateRegistrationData(context);
                    }

                    // Update "app_open" metric
                    Calendar lastAppOpen = getAppLastOpen(context);
                    Calendar now = Calendar.getInstance();
                    // Counts an app open only if the last open was more than 15 minutes ago (15 *
                    // 60 * 1000 = 900000 ms). For example, a last open at 10:00 is skipped at
                    // 10:14 and counted at 10:16. A never-stored value reads as the epoch, so the
                    // first launch always counts. An unparsable value gives null, which skips both
                    // the metric and the timestamp update.
                    if ((lastAppOpen != null) && (now.getTimeInMillis() - lastAppOpen.getTimeInMillis() > 15 * 60 * 1000)) {
                        setAppLastOpen(context, now);
                        RalnevanMetricsManager.addMetric(context, MetricAction.APP_OPENED, ISO8601.toString(now));
                        if (!SdkData.isAppOpenFirstTime(context)) {
                            new AlarmScheduler(context).ensureAlive(false);
                        }

                    }
                }
            }
        }).start();
    }

    /**
     * Cancels the scheduled work for all four services, then empties the queues and metrics, and
     * only then resets the keys.
     */
    private static void upgradeFromC2dmToGcm(Context context, String appKey, String senderId,
                                             RalnevanProperties prop) {
        /*
         * Clear the queue, xid, registration id,reschedule all the intent services
         * Register with GCM, We still keep the old app key for tags
         */
        AlarmScheduler alarmScheduler = new AlarmScheduler(context);
        alarmScheduler.cancel(context, new LocationIntentService());
        alarmScheduler.cancel(context, new MetricsIntentService());
        alarmScheduler.cancel(context, new TagIntentService());
        alarmScheduler.cancel(context, new RegistrationIntentService());

        // Queue errors are logged and swallowed so that the key reset and re-initialisation below
        // still run.
        try {
            new RegistrationQueueManger(context).clearQueue();
            RalnevanMetricsManager.removeAllMetrics(context);
            new TagQueueManger(context).clearQueue();
        } catch (Exception e) {
            Logger.e(TAG, "Error while removing data from the queue.");
        }
        // The old app key and xid must be saved before they are blanked, because tags are migrated
        // with them later (see getOldC2dmXID).
        SdkData.setOldAppKeyForTags(context, SdkData.getAppKey(context));
        SdkData.setOldXIDForTags(context, SdkData.getXid(context));
        SdkData.setAppKey(context, "");
        SdkData.setSenderId(context, "");
        SdkData.setXid(context, "");
        SdkData.setRegistrationId(context, "");
        DeliveryChannel.initialiseComponents(context, prop);
    }

    /**
     * Update Ralnevan new registration data , reschedule previous failed intents
     *
     * @param context
     */
    public static void updateRegistrationData(final Context context) {
        // With no xid there is nothing to update yet; the upgrade leaves it empty.
        if (SdkData.getXid(context) == null || SdkData.getXid(context).length() == 0) {
            /*
             * We are doing this check because if we call this method after upgrading from Pre-GCM version then it will
             * crash because we clear the Xid and Registration id in the previous method.
             */
            return;
        }
        /*
         * Send metrics if OS version and SDK version changed.
         */
        if (SdkData.getLastUpdatedOSVer(context) != Build.VERSION.SDK_INT
                || !SdkData.getLastUpdatedSDKVer(context).equals("2.4.2.2")) {

            Logger.i(TAG, "Update OS and SDK version.");

            Map<String, String> map = new HashMap<String, String>();
            map.put("REGISTRATION_TYPE",
                    RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());
            new RegistrationQueueManger(context).add(new RegistrationIntentService(), map);

            SdkData.setLastUpdatedOSVer(context, Build.VERSION.SDK_INT);
            // This literal must stay equal to the one in the check above and in getSdkVerNumber,
            // or the update is re-sent on every start.
            SdkData.setLastUpdatedSDKVer(context, "2.4.2.2");
        }
    }

    /**
     * Adds a tag to the corresponding device push token registered with Ralnevan. Once a tag has been added to a device
     * token, a push message can be addressed to that specific token and only that device will receive it. Tags are
     * created using the desired tag and the current app key. Keep this in mind when tagging through multiple instances
     * of an app.
     *
     * @param context
     * @param tag
     */
    public static void addTag(final Context context, final String tag) {
        // Below API level 8 the request is silently dropped.
        if (Build.VERSION.SDK_INT >= 8) {
            /*
             * Create new thread so we don't block the main UI thread.
             */
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("tag", tag);
                    map.put("TAG_ACTION_TYPE",
                            TagIntentService.TagActionType.ADD_TAG.name());
                    // Adding to the queue happens on the worker thread; the caller gets no result
                    // and sees no errors.
                    new TagQueueManger(context).add(new TagIntentService(), map);
                }
            }).start();
        }
    }

    /**
     * Remove a tag from the corresponding device push token registered with Ralnevan.
     *
     * @param context
     * @param tag
     */
    public static void unTag(final Context context, final String tag) {
        // Same API level 8 cutoff as addTag; older devices ignore the call.
        if (Build.VERSION.SDK_INT >= 8) {
            /*
             * Create new thread so we don't block the main UI thread.
             */
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("tag", tag);
                    map.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.UNTAG.name());
                    new TagQueueManger(context).add(new TagIntentService(), map);
                }
            }).start();
        }
    }

    /**
     * Application key associated to the current application
     *
     * @param context
     * @return Application key
     */
    public static String getAppKey(Context context) {
        return SdkData.getAppKey(context);
    }

    /**
     * XID generated once regstered
     *
     * @param context
     * @return XID key
     */
    public static String getXidKey(Context context) {
        return SdkData.getXid(context);
    }

    /**
     * GCM id generate once registered
     *
     * @param context
     * @return GCM id.
     */
    public static String getRegistrationId(Context context) {
        return SdkData.getRegistrationId(context);
    }

    /**
     * Sets the icon used for notifications.
     *
     * @param icon
     * @param context
     * @deprecated
     */
    @Deprecated
    public static void setNotificationIcon(int icon, Context context) {
        NotificationsPreference.setIcon(context, icon);
    }

    /**
     * Returns the icon used for notifications.
     *
     * @param context
     * @return
     * @deprecated
     */
    @Deprecated
    public static int getNotifIcon(Context context) {
        return NotificationsPreference.getIcon(context);
    }

    /**
     * Returns a string representation of the SDK version.
     *
     * @return SDK verion number.
     */
    public static String getSdkVerNumber() {
        return "2.4.2.2";
    }

    public static boolean isNotificationEnabled(Context context) {
        return SdkData.isNotificationEnabled(context);
    }

    /**
     * Enables push notifications for this user. When notifications are disabled, devices still receive data payload
     * push messages.
     *
     * @param context
     */
    public static void enableNotification(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Acts only when registered (xid present) and currently disabled, so repeated
                // calls record no duplicate metric.
                if (getXidKey(context) != null && !isNotificationEnabled(context)) {
                    RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_ENABLED,
                            ISO8601.toString(new Date()));
                    SdkData.enableNotification(context, true);
                }
            }
        }).start();
    }

    /**
     * Disables push notifications for this user. Devices won't show any alert messages but still will receive data
     * payload push messages.
     *
     * @param context
     */
    public static void disableNotification(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The metric is recorded only for a real transition while registered.
                if (getXidKey(context) != null && isNotificationEnabled(context)) {
                    RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_DISABLED,
                            ISO8601.toString(new Date()));
                }
                // Unlike enabling, the flag is cleared unconditionally, even before registration.
                SdkData.enableNotification(context, false);
            }
        }).start();
    }

    public static boolean isDefaultNotificationsEnabled(Context context) {
        return SdkData.isDefaultNotificationEnabled(context);
    }

    /**
     * Enables default push notifications dialogs for this user (Enabled by default)
     *
     * @param context
     * @param shouldEnable
     */
    public static void enableDefaultNotification(Context context, boolean shouldEnable) {
        SdkData.enableDefaultNotification(context, shouldEnable);
    }

    /**
     * Tracks a metric event.
     *
     * @param context
     * @param metricAction
     */
    public static void addMetric(final Context context, final MetricAction metricAction, final String value) {
        // The value is passed through unchanged on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RalnevanMetricsManager.addMetric(context, metricAction, value);
            }
        }).start();
    }

    private static void setAppLastOpen(Context context, Calendar calendar) {
        Preferences.setString(context, APP_LAST_OPEN, ISO8601.toString(calendar));
    }

    /**
     * Returns the stored last-open time, the epoch when none is stored, or null when the stored
     * text cannot be parsed.
     */
    private static Calendar getAppLastOpen(Context context) {
        Calendar calendar;
        try {
            calendar = ISO8601.toCalendar(Preferences.getString(context, APP_LAST_OPEN,
                    ISO8601.toString(new Date(0))));
        } catch (ParseException e) {
            calendar = null;
        }
        return calendar;
    }

    /**
     * Returns the old xid kept from before the upgrade, so the application can migrate its tags.
     *
     * @param context
     * @return
     */
    public static String getOldC2dmXID(Context context) {
        return SdkData.getOldXIDForTags(context);
    }

    /**
     * @param action The action represents the operation to be executed, such as UPDATE_APPKEY.
     * @param data   The data object is used by the action parameter. In case of UPDATE_APPKEY action the data object
     *               must be String value that represents the application key.
     * @return Object Always null.
     */

    public static Object addTask(final Context context,
                                 final String action, final Object data) {
        // Only "UPDATE_APPKEY" is handled; any other action does nothing, and a null action throws
        // here on the caller's thread.
        if (action.equals("UPDATE_APPKEY")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The current key is kept as the old key before it is overwritten.
                    SdkData.setOldAppKey(context, SdkData.getAppKey(context));
                    // data must be a String; any other type fails the cast on the worker thread.
                    SdkData.setAppKey(context, (String) data);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("REGISTRATION_TYPE",
                            RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());
                    new RegistrationQueueManger(context).add(new RegistrationIntentService(), map);
                }
            }).start();
        }

        // The work is asynchronous, so nothing is ever returned.
        return null;
    }
}
