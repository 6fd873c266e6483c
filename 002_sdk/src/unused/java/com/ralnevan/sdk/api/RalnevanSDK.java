package com.ralnevan.sdk.api;

import android.content.Context;
import android.os.Build;

import com.ralnevan.sdk.Preferences;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.alarm.LocationAlarmListener;
import com.ralnevan.sdk.alarm.MetricsAlarmListener;
import com.ralnevan.sdk.alarm.RegistrationAlarmListener;
import com.ralnevan.sdk.alarm.TagAlarmListener;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <strong>SDK class used to communicate with Ralnevan Server.</strong>
 */

public final class RalnevanSDK {
    private static final String TAG = "RalnevanSDK";

    /**
     * Preference key holding the time the app was last opened.
     */
    private static final String APP_LAST_OPEN = "appLastOpen";

    private RalnevanSDK() { /* Empty constructor */
    }

    /**
     * Starts the SDK on a background thread.
     * <p>
     * Registers on first start, re-registers when upgrading from an older SDK version
     * and records an app-opened metric when the app was last opened more than 15 minutes ago.
     * </p>
     *
     * @param context  : Hosting applications's android context which can be Activity, Service, or Broadcast Receiver.
     * @param appKey   : Application Key provided by Ralnevan Dashboard.
     * @param senderId : Sender ID provided by Google.
     */
    public static synchronized void start(final Context context, final String appKey, final String senderId) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The first-start flag is cleared before registering. If registerSdk throws for a
                // null or empty argument, this branch is not taken on later starts.
                if (SdkData.isAppOpenFirstTime(context)) {
                    SdkData.setAppOpenFirstTime(context, false);
                    registerSdk(context, appKey, senderId);
                } else if (SdkData.getRegisteredSdkVer(context) == null) {
                    Logger.i(TAG, "Upgrade....");
                    upgradeFromC2dmToGcm(context, appKey, senderId);
                } else {
                    Logger.i(TAG, "Not an upgrade....");
                }

                Calendar lastOpenDate = getAppLastOpen(context);
                Calendar now = Calendar.getInstance();

                // 15 minutes is 1000 * 60 * 15 = 900,000 ms. When nothing is stored, the last open
                // reads as the epoch, so the first start always passes this check. The stored time
                // changes only when the check passes, so the window counts from the last recorded
                // open, not the last start.
                if (lastOpenDate != null && now.getTimeInMillis() - lastOpenDate.getTimeInMillis() > (1000 * (60 * 15))) {
                    setAppLastOpen(context, now);
                    RalnevanMetricsManager.addMetric(context, MetricAction.APP_OPENED, ISO8601.toString(now));
                    if (!SdkData.isAppOpenFirstTime(context))
                        WakefulIntentService.ensureAlarmAlive(context, false, true);

                }

            }
        })).start();

    }

    /**
     * Alarms and queues are dropped first so no job queued under the old registration runs
     * afterwards. The old app key and XID are saved for tag handling before they are blanked, and
     * only then is the SDK registered again.
     */
    private static void upgradeFromC2dmToGcm(final Context context, final String appKey, final String senderId) {
        WakefulIntentService.cancelAlarms(new LocationAlarmListener(), context);
        WakefulIntentService.cancelAlarms(new MetricsAlarmListener(), context);
        WakefulIntentService.cancelAlarms(new TagAlarmListener(), context);
        WakefulIntentService.cancelAlarms(new RegistrationAlarmListener(), context);

        new RegistrationQueueManger(context).clearQueue();
        RalnevanMetricsManager.removeAllMetrics(context);
        new TagQueueManger(context).clearQueue();

        SdkData.setOldAppKeyForTags(context, SdkData.getAppKey(context));
        SdkData.setOldXIDForTags(context, SdkData.getXid(context));

        SdkData.setAppKey(context, "");
        SdkData.setSenderId(context, "");
        SdkData.setXid(context, "");
        SdkData.setRegistrationId(context, "");

        registerSdk(context, appKey, senderId);
    }

    private static void registerSdk(Context context, String appKey, String senderId) {
        // Below API level 8 nothing is stored or queued. Only a warning is logged and no exception
        // is thrown.
        if (Build.VERSION.SDK_INT >= 8) {
            // All arguments are checked before anything is stored, so an invalid call leaves saved
            // data unchanged. Exceptions raised here surface on start's worker thread, not the
            // caller's.
            if (appKey == null || appKey.length() == 0) {
                throw new IllegalArgumentException("App Key should not be null or empty.");
            }
            if (senderId == null || senderId.length() == 0) {
                throw new IllegalArgumentException("Sender Id should not be null or empty.");
            }
            if (context == null) {
                throw new IllegalArgumentException("Context should not be null.");
            }

            // This is the same version string that getSdkVerNumber returns. start relies on its
            // presence to tell upgrades apart.
            SdkData.setRegisteredSdkVer(context, "2.2");
            SdkData.setAppKey(context, appKey);
            SdkData.setSenderId(context, senderId);
            Map<String, Object> metadata = new HashMap<String, Object>();
            metadata.put("REGISTRATION_TYPE", RegistrationAlarmListener.RegistrationType.C2DM_REGISTRATION.name());
            new RegistrationQueueManger(context).add(new RegistrationAlarmListener(), metadata);
        } else {
            Logger.w(TAG, "Android version" + Build.VERSION.SDK_INT + " is not supported.");
        }
    }

    /**
     * Add a tag to match notifications sent from Ralnevan server.
     *
     * @param context : Hosting applications's android context which can be Activity, Service, or Broadcast Receiver.
     * @param tag     : Name of tag the hosting application marks to receive notifications.
     */
    public static void addTag(final Context context, final String tag) {
        // Tag changes are queued for TagAlarmListener rather than sent at once. Below API level 8
        // the call does nothing.
        if (Build.VERSION.SDK_INT >= 8) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> metadata = new HashMap<String, Object>();
                    metadata.put("tag", tag);
                    metadata.put("TAG_ACTION_TYPE", TagAlarmListener.TagActionType.ADD_TAG.name());
                    new TagQueueManger(context).add(new TagAlarmListener(), metadata);
                }
            })).start();

        }
    }

    /**
     * Removes a tag so that it does not receive future notifications sent from Ralnevan server.
     *
     * @param context : Hosting applications's android {@link android.content.Context}.
     * @param tag     : Name of tag the hosting application marks to not receive notifications anymore.
     */
    public static void unTag(final Context context, final String tag) {
        // Same queueing and API-level rule as addTag, with the UNTAG action.
        if (Build.VERSION.SDK_INT >= 8) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> metadata = new HashMap<String, Object>();
                    metadata.put("tag", tag);
                    metadata.put("TAG_ACTION_TYPE", TagAlarmListener.TagActionType.UNTAG.name());
                    new TagQueueManger(context).add(new TagAlarmListener(), metadata);
                }
            })).start();

        }
    }

    /**
     * Get Application key as a string.
     * <p/>
     * App key is passed as a parameter while registration with SDK
     *
     * @param context : Hosting applications's android {@link android.content.Context}.
     */
    public static String getAppKey(final Context context) {
        return SdkData.getAppKey(context);
    }

    /**
     * Get XID as a String.
     * <p/>
     * Xid is a serverside id associated with the device and is available only if SDK
     * has been successfully registered with Ralnevan server.
     *
     * @param context Application's {@link android.content.Context}.
     * @return XID as a String.
     */
    public static String getXidKey(final Context context) {
        return SdkData.getXid(context);
    }

    /**
     * Get Registration ID associated with the Android device as a string.
     *
     * @param context Application's {@link android.content.Context}.
     */
    public static String getRegistrationId(final Context context) {
        return SdkData.getRegistrationId(context);
    }

    /**
     * This method is obsolete. Use {@link NotificationsPreference#setIcon} instead.
     *
     * @param drawableIcon Drawable resource Id to replace the default drawable shown in status bar.
     * @param context      : Hosting applications's android {@link android.content.Context}.
     * @deprecated
     */
    @Deprecated
    public static void setNotificationIcon(final int drawableIcon, final Context context) {
        NotificationsPreference.setIcon(context, drawableIcon);
    }

    /**
     * This method is obsolete. Use {@link NotificationsPreference#getIcon} instead.
     *
     * @param context Application's {@link android.content.Context}.
     * @deprecated
     */
    @Deprecated
    public static int getNotifIcon(final Context context) {
        return NotificationsPreference.getIcon(context);
    }

    public static String getOldC2dmXID(final Context context) {
        return SdkData.getOldXIDForTags(context);
    }

    /**
     * Get SDK version number as a String
     */
    public static String getSdkVerNumber() {
        return "2.2";
    }

    /**
     * Checks to see if notifications are enabled or disabled as a boolean value.
     * <p>
     * This method will return the user's value with reference to enableNotification() or disableNotification() methods.
     *
     * @param context Application's {@link android.content.Context}.
     */
    public static boolean isNotificationEnabled(final Context context) {
        return SdkData.isNotificationEnabled(context);
    }


    /**
     * Enables notification delivery for the app until it is disabled manually by the user or by
     * using disableNotification().
     *
     * @param context : Hosting applications's android
     *                <code>Activity,<code> or <code>Service,<code> or <code>Broadcast Receiver.<code>
     */
    public static void enableNotification(final Context context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Enabling takes effect only once an XID exists and the flag is off. Otherwise
                // nothing changes and no metric is recorded.
                if ((getXidKey(context) != null) && !isNotificationEnabled(context)) {
                    RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_ENABLED, ISO8601.toString(new Date()));
                    SdkData.enableNotification(context, true);
                }
            }
        })).start();


    }

    /**
     * Disables notification delivery for the app until it is manually enabled by the user or by using enableNotification().
     *
     * @param context : Hosting applications's android
     *                <code>Activity,<code> or <code>Service,<code> or <code>Broadcast Receiver.<code>
     */
    public static void disableNotification(final Context context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The metric is recorded only for a real change on a registered device, but the
                // flag is cleared regardless.
                if ((getXidKey(context) != null) && isNotificationEnabled(context)) {
                    RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_DISABLED, ISO8601.toString(new Date()));
                }
                SdkData.enableNotification(context, false);
            }
        })).start();

    }

    /**
     * Queues a metric to be sent to Ralnevan server.
     * <p><strong>Note:</strong>Successful addition does not guarantee the metric reaches the server as it is being queued</p>
     *
     * @param context        : Hosting applications's android
     *                       <code>Activity,<code> or <code>Service,<code> or <code>Broadcast Receiver.<code>
     * @param metricAction   : Action the metric describes.
     * @param dateWithString : Datetime format as string in ISO 8601 format
     */
    public static void addMetric(final Context context, final MetricAction metricAction, final String dateWithString) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread, so the caller gets no result or error from queueing.
                RalnevanMetricsManager.addMetric(context, metricAction, dateWithString);
            }
        })).start();

    }

    /**
     * Runs an asynchronous task. Only "UPDATE_APPKEY" is handled, which updates the app key
     * and queues a registration update.
     *
     * @param context : Hosting applications's android
     *                <code>Activity,<code> or <code>Service,<code> or <code>Broadcast Receiver.<code>
     * @param task    : Name of the task.
     * @param data    : Task data; the new app key for "UPDATE_APPKEY".
     * @return always null.
     */
    public static Object addTask(final Context context, String task, final Object data) {

        // Any other task name does nothing. task must not be null, and for UPDATE_APPKEY data must
        // be a String.
        if(task.equals("UPDATE_APPKEY")) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                        // The current key is saved as the old key before it is overwritten, and
                        // only then is the registration update queued.
                        SdkData.setOldAppKey(context, SdkData.getAppKey(context));
                        SdkData.setAppKey(context, (String) data);

                        Map<String, Object> metadata = new HashMap<String, Object>();
                        metadata.put("REGISTRATION_TYPE", RegistrationAlarmListener.RegistrationType.RALNEVAN_UPDATE.name());
                        new RegistrationQueueManger(context).add(new RegistrationAlarmListener(), metadata);

                }
            }).start();
        }

        return null;
    }

    private static Calendar getAppLastOpen(final Context context) {
        try {
            // When no time is stored, the default is the epoch, so the first start counts as a
            // long-unused app. Null is returned only for an unparseable stored value, and start
            // then skips the metric.
            return ISO8601.toCalendar(Preferences.getString(context, APP_LAST_OPEN, ISO8601.toString(new Date(0))));
        } catch (ParseException e) {
            // Unparseable stored value is treated as unknown
        }
        return null;

    }

    /**
     * Stored as ISO 8601 text so getAppLastOpen can parse it back.
     */
    private static void setAppLastOpen(final Context context, Calendar c) {
        Preferences.setString(context, APP_LAST_OPEN, ISO8601.toString(c));
    }

}
