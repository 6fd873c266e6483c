package com.ralnevan.sdk;

import android.content.Context;
import android.provider.Settings;

/**
 * The SDK settings.
 * 
 * 
 */
public final class SdkSettings extends SdkCore {

    // Preferences
    private static final String SENDER_ID = "SENDER_ID";
    private static final String NOTIF_ICON = "NOTIF_ICON";
    private static final String LOCATION_INTERVAL = "LOCATION_INTERVAL";
    private static final String ENABLE_NOTIF = "ENABLE_NOTIF";
    private static final String APP_OPENED = "APP_OPENED";
    private static final String APP_KEY = "APP_KEY";
    /**
     * The stored key is "REGISTERATION_ID"; changing the spelling loses existing registrations.
     */
    private static final String REGISTRATION_ID = "REGISTERATION_ID";
    private static final String locRepeatingUpdate = "locRepeatingUpdate";
    /**
     * Key under which the previous app key is kept.
     */
    private static String oldAppKeyName = "oldAppKey";
    private static final String XID_NAME= "xid";

    /**
     * Gets the location interval.
     * 
     * @param context
     *            the context.
     * @return the location interval.
     */
    public static long getLocationInterval(Context context) {

        // Unless a value is stored, this returns 900000 ms (15 minutes), whatever default is
        // passed.
        return getLongPref(context, LOCATION_INTERVAL, 15 * 60 * 1000);
    }

    /**
     * Arguments are value then context, the reverse of most setters here.
     */
    public static void setNotifIcon(int notificationIcon, Context SdkApplicationContext) {
        setIntPref(SdkApplicationContext, NOTIF_ICON, notificationIcon);
    }

    public static int getNotifIcon(Context context) {
        // Falls back to a fixed resource ID until setNotifIcon stores one.
        return getIntPref(context, NOTIF_ICON, android.R.drawable.sym_def_app_icon);
    }

    /**
     * Gets whether notifications enabled or not.
     * 
     * @param context
     *            the context.
     * @return true if notifications enabled, false otherwise.
     */
    public static boolean isNotifEnabled(Context context) {
        // Notifications count as enabled until explicitly turned off.
        return getBooleanPref(context, ENABLE_NOTIF, true);
    }

    /**
     * Sets whether notifications enabled or not.
     * 
     * @param context
     *            the context.
     * @param enabled
     *            true if notifications enabled, false otherwise.
     */
    public static void setNotifEnabled(Context context, boolean enabled) {
        setBooleanPref(context, ENABLE_NOTIF, enabled);
    }

    /**
     * Gets whether this application is opened the first time.
     * 
     * @param context
     *            the context.
     * @return true if enabled, false otherwise.
     */
    public static boolean isAppOpened(Context context) {
        // Returns true until setAppOpened stores false.
        return getBooleanPref(context, APP_OPENED, true);
    }

    /**
     * Marks this application as opened.
     * 
     * @param context
     *            the context.
     * @param firstOpen
     *            the value to store.
     */
    public static void setAppOpened(Context context, boolean firstOpen) {
        setBooleanPref(context, APP_OPENED, firstOpen);
    }

    /**
     * Set the notification Sender ID.
     * 
     * @param context
     *            the context.
     * @param senderId
     *            the notification Sender ID.
     */
    public static void setSenderId(Context context, String senderId) {
        setStringPref(context, SENDER_ID, senderId);
    }

    /**
     * Gets the notification Sender ID.
     * 
     * @param context
     *            the context.
     * @return the notification Sender ID.
     */
    public static String getSenderId(Context context) {
        // Unset string settings come back as "" rather than null; the app key and registration ID
        // getters do the same.
        return getStringPref(context, SENDER_ID, "");
    }

    /**
     * Set the server key.
     * 
     * @param context
     *            the context.
     * @param appKey
     *            the registered app key.
     */
    public static void setAppKey(Context context, String appKey) {
        setStringPref(context, APP_KEY, appKey);
    }

    /**
     * Gets the server key.
     * 
     * @param context
     *            the context.
     * @return the registered app key.
     */
    public static String getAppKey(Context context) {
        return getStringPref(context, APP_KEY, "");
    }

    /**
     * Set the device registration ID.
     * 
     * @param context
     *            the context.
     * @param registrationId
     *            the device registration ID.
     */
    public static void setRegistrationId(Context context, String registrationId) {
        setStringPref(context, REGISTRATION_ID, registrationId);
    }

    /**
     * Gets the device registration ID.
     * 
     * @param context
     *            the context.
     * @return the device registration ID.
     */
    public static String getRegistrationId(Context context) {
        return getStringPref(context, REGISTRATION_ID, "");
    }

    /**
     * Sets if location updates are being repeated.
     * 
     * @param flag
     *            true if location updates are being repeated.
     * @param context
     *            the context.
     */
    public static void setLocRepeatingUpdate(boolean flag, Context context) {
        // Arguments are flag then context, unlike most setters here.
        setBooleanPref(context, locRepeatingUpdate, flag);
    }

    /**
     * Gets whether location updates are being repeated.
     * 
     * @param context
     *            the context.
     * @return true if location updates are being repeated, false otherwise.
     */
    public static boolean isLocRepeatingUpdate(Context context) {
        return getBooleanPref(context, locRepeatingUpdate, false);
    }

    /**
     * Gets the Android ID
     * 
     * @param context
     *            the context.
     * @return the Android ID of this device.
     */
    public static String getAndroidId(Context context) {

        // Read from system settings on every call; it is never stored in the SDK preferences.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void setOldAppKey(Context context, String key) {
        setStringPref(context, oldAppKeyName, key);
    }

    public static String getOldAppKey(Context context) {
        // Returns null, not "", when no value was ever stored.
        return getStringPref(context, oldAppKeyName, null);
    }


    public static void setXid(Context context, String xid) {
        setStringPref(context, XID_NAME, xid);
    }

    public static String getXid(Context context) {
        // Returns null, not "", until an xid has been stored.
        return getStringPref(context, XID_NAME, null);
    }

}
