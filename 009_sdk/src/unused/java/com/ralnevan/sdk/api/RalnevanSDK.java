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
 * Main entry point for the Ralnevan SDK
 */
public final class RalnevanSDK {

    private static final String TAG = "RalnevanSDK";
    private static final String APP_LAST_OPEN = "appLastOpen";

    private RalnevanSDK() {
    }

    /**
     * Used to initialize the Ralnevan SDK. The App Key and sender id will be
     * provided by Ralnevan. Sender id is required for push notifications. If
     * sender id is not passed the SDK will not register for Push and message
     * will not be delivered to the device.
     * <p>
     * <br/>
     * Device Registration initialise in this method.
     *
     * @param context Context
     * @param appKey  Ralnevan appKey
     */
    public static void start(final Context context, final String appKey, final String senderId) {
        // Uses the given key and sender id and does not read ralnevan.properties. The two ways of
        // starting must not be mixed.
        start(context, appKey, senderId, false);
    }

    /**
     * The SDK has to be initialised by using individual params or the
     * ralnevan.properties file but not both
     *
     * @param context Context
     */
    public static void start(final Context context) {
        // Reads ralnevan.properties. Any key or sender id passed elsewhere is ignored.
        start(context, null, null, true);
    }

    /**
     * Used to start iBeacon scanning service
     */
    public static void startIBeacon(final Context context, String uuid) {
        // set the value
        SdkData.setIBeaconUUID(context, uuid);
        Intent beacon = new Intent(context, BeaconService.class);
        // Stopping first forces a fresh start even when the service is already running.
        context.stopService(beacon);
        context.startService(beacon);
    }

    /**
     * Used to stop the iBeacon service
     */
    public static void stopIBeacon(final Context context) {
        SdkData.setIBeaconUUID(context, "UUID");
        Intent beacon = new Intent(context, BeaconService.class);
        context.stopService(beacon);
    }

    /**
     * Common initialisation , if the loadPropFile is true then "ralnevan.properties".
     * If the loadPropFile is false then if appKey and senderId will be used.
     */
    private static void start(final Context context, final String appKey, final String senderId, final boolean loadPropFile) {

        // All start work runs on a new thread. Locking on RalnevanSDK.class makes overlapping start
        // calls run one after another instead of interleaving.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (RalnevanSDK.class) {

                    // Verify that the app manifest is setup correctly
                    SdkManifestVerifier.verifyManifest(context);

                    // load properties
                    RalnevanProperties ralnevanProperties;
                    if (loadPropFile) {
                        // load from file
                        ralnevanProperties = RalnevanProperties.load(context); // use ralnevan.properties file
                        Logger.i(TAG, "------- Load file and gcm is " + ralnevanProperties.isEnableGcm());
                    } else {
                        ralnevanProperties = new RalnevanProperties(appKey, senderId);
                        Logger.i(TAG, "------- create prop and gcm is " + ralnevanProperties.isEnableGcm());
                    }

                    // The first-launch flag is cleared under the lock before components are
                    // initialised, so a second start call takes the other branch.
                    if (SdkData.isAppOpenFirstTime(context)) {
                        // Reset the flag
                        SdkData.setAppOpenFirstTime(context, false);

                        // first launch, start the components
                        DeliveryChannel.initialiseComponents(context, ralnevanProperties);

                    } else {
                        // if false and if the registered API level is null ,
                        // then it is from an upgrade.
                        if (SdkData.getRegisteredSdkVer(context) == null) {
                            // A later launch with no registered SDK version is treated as an
                            // upgrade from an older SDK.
                            Logger.i(TAG, "Upgrade....");
                            // we have an upgrade, restart the alarms
                            upgradeFromC2dmToGcm(context, appKey, senderId, ralnevanProperties);
                        }
                        // Check if os version or sdk version are updated.
                        // If they are updated then update the version info.
                        updateRegistrationData(context);
                    }

                    // Update the APP opened metrics here.
                    // Even if the app is destroyed and relaunched in a short period it wont be double counted.
                    // Precondition : The user has to open the app after existing for at-least
                    // 15mins from the last time it was opened
                    Calendar lastOpenedTime = getAppLastOpen(context);
                    // The window is 900000 ms, which is 15 × 60 × 1000, or 15 minutes. Opens
                    // closer together than that are not counted.
                    Calendar currentTime = Calendar.getInstance();

                    // Null only when the stored time cannot be parsed. In that case no open is
                    // counted and the stored value is not replaced.
                    if (null != lastOpenedTime) {
                        if ((currentTime.getTimeInMillis() -
                                lastOpenedTime.getTimeInMillis()) > 900000) {
                            // the app was opened after 15 mins from the last time opened.
                            setAppLastOpen(context, currentTime);
                            // Add metric for open.
                            RalnevanMetricsManager.addMetric(context, MetricAction.APP_OPENED,
                                    ISO8601.toString(currentTime));
                            // The first-launch flag was cleared earlier in this run.
                            if (!SdkData.isAppOpenFirstTime(context)) {
                                AlarmScheduler scheduler = new AlarmScheduler(context);
                                scheduler.ensureAlive(false);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Method to start the services after upgrade.
     * Cancels the scheduled services, clears the queues and the old
     * registration state, then initialises the components again.
     */
    private static void upgradeFromC2dmToGcm(Context context, String appKey,
                                             String senderId, RalnevanProperties ralnevanProperties) {

        // Lets start from scratch, this will make sure that services are stopped.
        AlarmScheduler scheduler = new AlarmScheduler(context);

        // Lets cancel all the service, if they were scheduled.
        scheduler.cancel(context, new LocationIntentService());
        // All four scheduled services are cancelled before their queues are cleared.
        scheduler.cancel(context, new MetricsIntentService());
        scheduler.cancel(context, new TagIntentService());
        scheduler.cancel(context, new RegistrationIntentService());

        // A failure while clearing queues is only logged, and the reset continues.
        try {
            // Lets clear up any request in queue.
            new RegistrationQueueManger(context).clearQueue();
            RalnevanMetricsManager.removeAllMetrics(context);
            new TagQueueManger(context).clearQueue();
        } catch (Exception e) {
            Logger.e(TAG, "Error while removing data from the queue.");
        }

        // Keep the old applicationKey and xid for moving the tags over,
        // then clear the registration state.
        SdkData.setOldAppKeyForTags(context, SdkData.getAppKey(context));
        // The old key and XID must be saved before they are blanked below, because register reads
        // them to move tags to the new registration.
        SdkData.setOldXIDForTags(context, SdkData.getXid(context));
        // Blanked to empty strings, not null. register treats an empty XID as unregistered, but
        // updateRegistrationData checks for null only.
        SdkData.setAppKey(context, "");
        SdkData.setSenderId(context, "");
        SdkData.setXid(context, "");
        SdkData.setRegistrationId(context, "");
        // Components are initialised again with the properties loaded by this start call.
        DeliveryChannel.initialiseComponents(context, ralnevanProperties);
    }

    public static void updateRegistrationData(Context context) {
        // A null XID, or the empty one the upgrade leaves, stops the update here.
        if (SdkData.getXid(context) == null || SdkData.getXid(context).length() == 0) {
            // User not registered
            return;
        }

        // A change in either the OS API level or the SDK version queues a single RALNEVAN_UPDATE. The
        // new values are stored as soon as the request is queued, not when the server confirms.
        if (SdkData.getLastUpdatedOSVer(context) != android.os.Build.VERSION.SDK_INT
                || !SdkData.getLastUpdatedSDKVer(context).equals(getSdkVerNumber())) {
            Logger.i(TAG, "Update OS and SDK version.");
            HashMap<String, String> queueMap = new HashMap<String, String>();
            queueMap.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());
            RegistrationQueueManger scheduler = new RegistrationQueueManger(context);
            scheduler.add(new RegistrationIntentService(), queueMap);

            // store the SDK version details
            SdkData.setLastUpdatedOSVer(context, android.os.Build.VERSION.SDK_INT);
            SdkData.setLastUpdatedSDKVer(context, getSdkVerNumber());
        }
    }

    /**
     * Used to add tag embedded in communications
     */
    public static void addTag(final Context context, final String tag) {
        // Below API level 8 the tag is dropped without a request.
        if (Build.VERSION.SDK_INT >= 8) {
            new Thread(new Runnable() { // never block UI thread
                @Override
                public void run() {
                    // queue the tag request
                    HashMap<String, String> queueMap = new HashMap<String, String>();
                    queueMap.put("tag", tag);
                    queueMap.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.ADD_TAG.name());
                    TagQueueManger scheduler = new TagQueueManger(context);
                    scheduler.add(new TagIntentService(), queueMap);
                }
            }).start();
        }
    }

    /**
     * Used to remove a tag
     */
    public static void unTag(final Context context, final String tag) {
        // Below API level 8 the untag request is dropped without a request.
        if (Build.VERSION.SDK_INT >= 8) {
            new Thread(new Runnable() { // never block UI thread
                @Override
                public void run() {
                    // Save the untag request
                    HashMap<String, String> queueMap = new HashMap<String, String>();
                    queueMap.put("tag", tag);
                    queueMap.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.UNTAG.name());
                    TagQueueManger scheduler = new TagQueueManger(context);
                    scheduler.add(new TagIntentService(), queueMap);
                }
            }).start();
        }
    }

    /**
     * Used to retrieve the appKey
     */
    public static String getAppKey(Context context) {
        return SdkData.getAppKey(context);
    }

    /**
     * Used to retrieve the XID
     */
    public static String getXidKey(Context context) {
        return SdkData.getXid(context);
    }

    public static String getRegistrationId(Context context) {
        return SdkData.getRegistrationId(context);
    }

    /**
     * Set the notification icon.
     *
     * @param iconResId
     */
    @Deprecated
    public static void setNotificationIcon(int iconResId, Context context) {
        NotificationsPreference.setIcon(context, iconResId);
    }

    /**
     * Get the notification icon
     */
    @Deprecated
    public static int getNotifIcon(Context context) {
        return NotificationsPreference.getIcon(context);
    }

    /**
     * Returns the current version number of the sdk.
     *
     * @return String version string
     */
    public static String getSdkVerNumber() {
        return "2.5.0";
    }

    /**
     * Returns true if notification is set to be displayed in the notification
     * tray else false
     *
     * @return boolean
     */
    public static boolean isNotificationEnabled(Context context) {
        return SdkData.isNotificationEnabled(context);
    }

    /**
     * Enables the notification to be displayed in the notification tray on
     * receiving the message from the server. Needs to be called after the SDK
     * is initialized using
     * {@link #start(android.content.Context, String, String)}.
     */
    public static void enableNotification(final Context context) {
        new Thread(new Runnable() { // never block UI thread
            @Override
            public void run() {
                // check if xid value is available
                if (getXidKey(context) != null) {


                    // only record the change if notifications were disabled
                    if (!isNotificationEnabled(context)) {
                        // The metric and the flag change only when an XID exists and notifications
                        // were off. Before registration this call changes nothing.
                        RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_ENABLED, ISO8601.toString(new Date()));
                        SdkData.enableNotification(context, true);
                    }
                }
            }
        }).start();
    }

    /**
     * Disables the notification to be displayed the notification tray.
     */
    public static void disableNotification(final Context context) {
        new Thread(new Runnable() { // never block UI thread
            @Override
            public void run() {
                // check if xid value is available
                if (getXidKey(context) != null) {
                    // only record the change if notifications were enabled
                    if (isNotificationEnabled(context)) {
                        RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_DISABLED, ISO8601.toString(new Date()));
                    }
                }
                // Unlike enable, the flag is always stored as false. The metric is recorded only
                // when registered and notifications were on.
                SdkData.enableNotification(context, false);
            }
        }).start();
    }

    /**
     * Return true if regular notification is enabled else false
     */
    public static boolean isDefaultNotificationsEnabled(Context context) {
        return SdkData.isDefaultNotificationEnabled(context);
    }

    /**
     * Used to enable/disable regular notifications
     *
     * @param status  true to enable regular notifications
     * @param context Context
     */
    public static void enableDefaultNotification(Context context, boolean status) {
        SdkData.enableDefaultNotification(context, status);
    }

    /**
     * Add the metrics to the queue.
     *
     */
    public static void addMetric(final Context context, final MetricAction metricAction, final String value) {
        // Returns before the metric is stored, because the add runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RalnevanMetricsManager.addMetric(context, metricAction, value);
            }
        }).start();
    }

    /**
     * Set the Time of the App last opened. Used to track the app open metrics.
     */
    private static void setAppLastOpen(Context context, Calendar appLastOpen) {
        // Stored as an ISO 8601 string and read back by getAppLastOpen.
        Preferences.setString(context, APP_LAST_OPEN, ISO8601.toString(appLastOpen));
    }

    /**
     * Returns the last opened app time.
     *
     * @return Calendar, the time the app was last opened.
     *         Returns a default time(Jan 01 , 1970) if there is no value , ie the app is opened first time or the preference is cleared,
     *         and null if the stored value can't be parsed.
     */
    private static Calendar getAppLastOpen(Context context) {
        Calendar lastOpened;
        try {
            // The default is the epoch, so a missing value parses to 1970 and the first open
            // always passes the 15-minute check.
            lastOpened = ISO8601.toCalendar(Preferences.getString(context, APP_LAST_OPEN,
                    ISO8601.toString(new Date(0))));
        } catch (ParseException e) {
            return null;
        }
        return lastOpened;
    }


    /**
     * Used internally by Sdk
     *
     * @return the XID kept from the old registration
     */
    public static String getOldC2dmXID(Context context) {
        return SdkData.getOldXIDForTags(context);
    }

    /**
     * For internal use only.
     * Task "UPDATE_APPKEY" can be used to change the APPKey to migrate to a different account.
     *
     * @param task
     * @param value
     */
    public static Object addTask(final Context context, String task,
                               final Object value) {
        // Only "UPDATE_APPKEY" is acted on. Any other task is ignored, and the method always
        // returns null.
        if (task.equals("UPDATE_APPKEY")) {

            new Thread(new Runnable() { // never block UI thread
                @Override
                public void run() {
                    // Keep the old Application Key and queue a registration update with the new one.
                    SdkData.setOldAppKey(context, SdkData.getAppKey(context));
                    SdkData.setAppKey(context, (String) value);
                    HashMap<String, String> queueMap = new HashMap<String, String>();
                    queueMap.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());
                    RegistrationQueueManger scheduler = new RegistrationQueueManger(context);
                    scheduler.add(new RegistrationIntentService(), queueMap);
                }
            }).start();
        }
        return null;
    }
}
