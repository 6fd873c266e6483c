/*
 * Names each SDK setting and maps it to a typed key in the preference file inherited from
 * Preferences, so callers use intention-named static get/set pairs instead of raw keys. The getter
 * defaults decide first-run behaviour: notifications and the app-opened flag start as true,
 * repeating location updates as false, and the location interval as fifteen minutes. String
 * settings default either to an empty string or to null, and callers must check for the matching
 * one. The install ID is not stored here but read from the system each time.
 */
package com.ralnevan.sdk;

import android.app.AlarmManager;
import android.content.Context;
import android.provider.Settings;

public final class AppSettings extends Preferences {
	/**
	 * The key associated with the old app api key. This will exist when the app key value
	 * changes for the same installation.
	 */
	private static String oldAppKeyPref = "oldAppKey";

	// *** Persistent Data ***
	private static final String APP_KEY_PREF                = "APP_KEY";
	/**
	 * The key string is what is stored on disk, so its spelling must stay as is; renaming it would
	 * strand registration IDs already saved under it.
	 */
	private static final String REGISTERATION_ID_PREF       = "REGISTERATION_ID";
	private static final String SENDER_ID_PREF                = "SENDER_ID";
	private static final String ENABLE_NOTIF_PREF           = "ENABLE_NOTIF";
	private static final String APP_OPENED_PREF             = "APP_OPENED";
	private static final String LOCATION_INTERVAL_PREF      = "LOCATION_INTERVAL";
	private static final String XID_PREF                    = "xid";
	private static final String LOC_REPEATING_UPDATE_PRE    = "locRepeatingUpdate";
	private static final String REGISTERED_SDK_VER_PREF     = "registeredSdkVer";
    private static final String OLD_APP_KEY_FOR_TAGS_PREF   = "OldAppKeyForTags";
    /**
     * These keys are independent of APP_KEY and XID, so storing a new app key or XID leaves the
     * values saved for tag requests untouched.
     */
    private static final String OLD_XID_FOR_TAGS_PREF       = "OldXIDForTags";

    public static long getLocationInterval(Context context) {
		// Falls back to AlarmManager.INTERVAL_FIFTEEN_MINUTES (900000 ms); this class has no
		// setter for the key, so the default applies unless it is written through
		// Preferences.setLong.
		return getLong(context, LOCATION_INTERVAL_PREF, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
	}
	
	public static boolean isNotifEnabled(Context context) {
		// Defaults to true, so notifications count as enabled until setNotifEnabled(false) has
		// been stored.
		return getBoolean(context, ENABLE_NOTIF_PREF, true);
	}
	
	public static void setNotifEnabled(Context context, boolean enabled) {
		setBoolean(context, ENABLE_NOTIF_PREF, enabled);
	}
	
	public static boolean isAppOpened(Context context) {
		// Also defaults to true, so an install with no stored value is treated as already opened.
		return getBoolean(context, APP_OPENED_PREF, true);
	}
	
	public static void setAppOpened(Context context, boolean appOpened) {
		setBoolean(context, APP_OPENED_PREF, appOpened);
	}

    public static void setSenderId(Context context, String senderId){
        setString(context, SENDER_ID_PREF, senderId);
    }

    public static String getSenderId(Context context){
        // Returns an empty string rather than null when unset, the same as the app key and
        // registration ID getters, so these three can be tested with isEmpty() without a null
        // check.
        return getString(context, SENDER_ID_PREF, "");
    }
	
	public static void setAppKey(Context context, String appKey) {
		setString(context, APP_KEY_PREF, appKey);
	}
	
	public static String getAppKey(Context context) {
		return getString(context, APP_KEY_PREF, "");
	}
	
	public static void setRegistrationId(Context context, String regId) {
		setString(context, REGISTERATION_ID_PREF, regId);
	}
	
	public static String getRegistrationId(Context context) {
		return getString(context, REGISTERATION_ID_PREF, "");
	}	
	
	/**
	 * The parameters run (value, context), the reverse of every other setter here.
	 */
	public static void setLocRepeatingUpdate(boolean locRepeatingUpdate, Context context) {
		setBoolean(context, LOC_REPEATING_UPDATE_PRE, locRepeatingUpdate);	
	}
	
	public static boolean isLocRepeatingUpdate(Context context) {
		// Defaults to false, unlike the two notification flags above.
		return getBoolean(context, LOC_REPEATING_UPDATE_PRE, false);	
	}

	/** Returns the device's Android ID, which is used as the install ID.
	  **/
	public static String getInstallId(Context context) {
		// Read from the system on every call instead of being cached in preferences, so it follows
		// any change to the Android ID, such as after a factory reset.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @param context - the application context
	 * @param oldAppKey - the app key to save
	 */
	public static void setOldAppKey(Context context, String oldAppKey) {
		setString(context, oldAppKeyPref, oldAppKey);
	}
	
	/**
	 * @param context - the application context
	 * @return the old app key.
	 */
	public static String getOldAppKey(Context context) {
		// Defaults to null, so a null return means no old key was recorded; the XID, SDK version
		// and tag-related getters follow the same convention.
		return getString(context, oldAppKeyPref, null);
	}

	/**
	 * Stores the XID obtained when the Registration ID is exchanged for it.
	 *
	 * @param context - the application context
	 * @param xid - the xid to save
	 */
	public static void setXid(Context context, String xid) {
		setString(context, XID_PREF, xid);
	}
	
	/**
	 * @param context - the application context
	 * @return the stored XID
	 */
	public static String getXid(Context context) {
		return getString(context, XID_PREF, null);
	}

	/**
	 * Stores the registered Sdk Version.
	 *
	 * @param context - the application context
	 * @param version - the sdk version that is registeredSdkVer
	 */
	public static void setRegisteredSdkVer(Context context, String version) {
		setString(context, REGISTERED_SDK_VER_PREF, version);
	}
	
	/**
	 * @param context - the application context
	 * @return the stored registered SDK version.
	 */
	public static String getRegisteredSdkVer(Context context) {
		return getString(context, REGISTERED_SDK_VER_PREF, null);
	}


    /**
     * Stores the old App Key for executing Tag requests.
     *
     * @param context - the application context
     * @param oldAppKey - the App key used to save old tags
     */
    public static void setOldAppKeyForTags(Context context, String oldAppKey){
        setString(context,OLD_APP_KEY_FOR_TAGS_PREF,oldAppKey);
    }

    /**
     *
     * @param context - the application context
     * @return the Old App key used to save an old instance of the Tags for a specific user.
     */
    public static String getOldAppKeyForTags(Context context){
        return getString(context, OLD_APP_KEY_FOR_TAGS_PREF, null);
    }

    /**
     * Stores the old XID for executing the Tag Requests.
     *
     * @param context - the application context
     * @param oldXid - the old user XID under which tags were saved with the old App Key
     */
    public static void setOldXidForTags(Context context, String oldXid){
        setString(context,OLD_XID_FOR_TAGS_PREF, oldXid);
    }

    /**
     *
     * @param context - the application context
     * @return the old XID used to save tags for.
     */
    public static String getOldXidForTags(Context context){
        return getString(context, OLD_XID_FOR_TAGS_PREF, null);
    }
}
