/*
 * Persists the SDK's settings and registration state as static getter and setter pairs. Each pair
 * is bound to one string key: the setter writes through the inherited setLong, setInt, setBoolean
 * or setString helpers, and the getter reads the value back through the matching helper with a
 * fallback default. Nothing is cached in this class, so every getter reads the stored value afresh
 * and sees the last setter's write. Code that reads before the first write gets the default
 * written in that getter. The nested url class holds the server endpoints as constants built from
 * fixed base strings.
 */
package com.ralnevan.sdk;

import android.content.Context;
import android.provider.Settings;

/**
 * Class created for storing and accessing sdk data,
 * All the data is saved into Shared Preferences.
 */
public class SdkData extends Preferences {

	public static final String SDK_VERSION_NAME = "2.2.3.1";

	/**
	 * Both flags are compile-time constants, so any branch guarded by them is fixed when the code
	 * is built and cannot be switched at run time.
	 */
	public static final boolean LOGGING = false;
	public static final boolean LOGGING_TO_FILE = false;

	public static final int INTERNAL_ERROR_1001 = 1001;
	public static final int INTERNAL_ERROR_1002 = 1002;

	/**
	 * The key strings below name where each value is stored. Changing one leaves values already
	 * written under the old key unread, so existing installs silently fall back to the getter's
	 * default.
	 */
	private static final String LOCATION_TIMEOUT = "LOCATION_TIMEOUT";
	/**
	 * Milliseconds: 1000 * 60 * 5 = 300000. getLocationTimeOut returns this until
	 * setLocationTimeOut stores another value.
	 */
	public static final long DEFAULT_LOC_TIMEOUT = 1000 * 60 * 5; // 5 minutes

	private static final String LOCATION_INTERVAL = "LOCATION_INTERVAL";
	/**
	 * Milliseconds: 1000 * 60 * 15 = 900000. The product is computed in int arithmetic and fits
	 * easily before it is widened to long.
	 */
	public static final long DEFAULT_LOC_INTERVAL = 1000 * 60 * 15; // 15 minutes
	/**
	 * 1000 * 60 * 20 = 1200000 ms. It is private and never stored, so getMetricsInterval always
	 * returns exactly this and no setter can change it.
	 */
	private static final long DEFAULT_METRICS_INTERVAL = 1000 * 60 * 20; // 20 minutes

	private static final String NOTIF_ICON = "NOTIF_ICON";
	private static final String ENABLE_NOTIF = "ENABLE_NOTIF";
	private static final String APP_OPENED = "APP_OPENED";

	private static final String SENDER_ID = "SENDER_ID";
	private static final String APP_KEY = "APP_KEY";
	private static final String REGISTERATION_ID = "REGISTERATION_ID";
	private static final String LOC_REPEATING_UPDATE = "locRepeatingUpdate";
	private static final String OLD_APP_KEY = "oldAppKey";
	private static final String XID = "xid";
	private static final String REGISTERED_SDK_VER = "registeredSdkVer";
	private static final String OLD_APPKEY_FOR_TAGS = "OldAppKeyForTags";
	private static final String OLD_XID_FOR_TAGS = "OldXIDForTags";
	private static final String LAST_UPDATED_OS_VER = "lastUpdatedOSVer";
	private static final String LAST_UPDATED_SDK_VER = "lastUpdatedSDKVer";
	private static final String ENABLE_DEFAULT_NOTIF = "ENABLE_DEFAULT_NOTIF";
	private static final String IBEACON_UUID = "IBEACON_UUID";
	private static final String GEOFENCING_ENABLED = "geofencingEnabled";
	private static final String CURRENT_REGIONS = "currentRegions";
	private static final String LOCATION_UPDATE_TIMEOUT_SECS = "locationUpdateTimeoutInSecs";

	/**
	 * Used by Ralnevan SDK internally to set and get location request Time out.
	 * Default value is 'DEFAULT_LOC_TIMEOUT'
	 * 
	 * @param timeout
	 * @param ctx
	 */
	public static void setLocationTimeOut(long timeout, Context ctx) {
		// Takes milliseconds, the same unit as DEFAULT_LOC_TIMEOUT. There is no range check, so
		// zero or negative values are stored as given.
		setLong(ctx, LOCATION_TIMEOUT, timeout);
	}

	public static long getLocationTimeOut(Context ctx) {
		return getLong(ctx, LOCATION_TIMEOUT, DEFAULT_LOC_TIMEOUT);
	}

	/**
	 * Used by Ralnevan SDK internally to set and get location update interval.
	 * Default value is 'DEFAULT_LOC_INTERVAL'
	 * 
	 * @param interval
	 * @param ctx
	 */
	public static void setLocationInterval(long interval, Context ctx) {
		// Also in milliseconds. The value is stored unchecked, so the getter returns whatever was
		// last passed here.
		setLong(ctx, LOCATION_INTERVAL, interval);
	}

	public static long getLocationInterval(Context ctx) {
		return getLong(ctx, LOCATION_INTERVAL, DEFAULT_LOC_INTERVAL);
	}

	/**
	 * Takes no Context because the value is a constant, not a stored setting.
	 */
	public static final long getMetricsInterval() {
		return DEFAULT_METRICS_INTERVAL;
	}

	/**
	 * Use to set the default icon used by Ralnevan SDK when displaying a
	 * notification.
	 * 
	 * <br>
	 * <b>Note: this method is deprecated</b>.
	 * 
	 * @param iconId
	 * @param ctx
	 */
	@Deprecated
	public static void setNotifIcon(int iconId, Context ctx) {
		setInt(ctx, NOTIF_ICON, iconId);
	}

	/**
	 * @param ctx
	 * @return the stored notification icon id
	 * @see #setNotifIcon(int, Context)
	 */
	@Deprecated
	public static int getNotifIcon(Context ctx) {
		// Falls back to the platform's default app icon resource when no icon id was ever stored.
		return getInt(ctx, NOTIF_ICON, android.R.drawable.sym_def_app_icon);
	}

	/**
	 * @param ctx
	 * @return true by default
	 */
	public static boolean isNotificationEnabled(Context ctx) {
		// Notifications count as enabled until enableNotification(ctx, false) stores false.
		return getBoolean(ctx, ENABLE_NOTIF, true);
	}

	public static void enableNotification(Context ctx, boolean enable) {
		setBoolean(ctx, ENABLE_NOTIF, enable);
	}

	/**
	 * 
	 * @param ctx
	 * @return True if this is the first time to open the app after
	 *         install/upgrade, false otherwise.
	 */
	public static boolean isAppOpenFirstTime(Context ctx) {
		// Defaults to true, so every launch reads as a first open until setAppOpenFirstTime(ctx,
		// false) is called.
		return getBoolean(ctx, APP_OPENED, true);
	}

	/**
	 * Use by SDK internally to identify the first app launch, after Install or
	 * Upgrade.
	 * @param ctx
	 * @param value
	 */
	public static void setAppOpenFirstTime(Context ctx, boolean value) {
		setBoolean(ctx, APP_OPENED, value);
	}

	/**
	 * Used by Ralnevan Sdk internally to set and get the sender Id which is
	 * obtained from Google Developer Console.
	 * 
	 * @param ctx
	 * @param senderId
	 */
	public static void setSenderId(Context ctx, String senderId) {
		setString(ctx, SENDER_ID, senderId);
	}

	public static String getSenderId(Context ctx) {
		// Returns an empty string rather than null when unset, as do the app key and registration
		// id getters. For these values, test for emptiness to detect an unset value; the XID and
		// old-key getters instead return null.
		return getString(ctx, SENDER_ID, "");
	}

	/**
	 * Used by Ralnevan Sdk internally to set and get the App Key which is provided
	 * by RALNEVAN server for mobile App.
	 * 
	 * @param ctx
	 * @param appKey
	 */
	public static void setAppKey(Context ctx, String appKey) {
		setString(ctx, APP_KEY, appKey);
	}

	public static String getAppKey(Context ctx) {
		return getString(ctx, APP_KEY, "");
	}

	/**
	 * Used by Ralnevan Sdk internally to set and get the push Registration Id.
	 * 
	 * @param ctx
	 * @param registerId
	 */
	public static void setRegistrationId(Context ctx, String registerId) {
		// The stored key keeps its existing spelling; changing it would orphan registration ids
		// already saved under it.
		setString(ctx, REGISTERATION_ID, registerId);
	}

	public static String getRegistrationId(Context ctx) {
		return getString(ctx, REGISTERATION_ID, "");
	}

	public static void enableLocRepetitiveUpdate(boolean flag, Context ctx) {
		setBoolean(ctx, LOC_REPEATING_UPDATE, flag);
	}

	public static boolean isRepetitiveLocUpdateEnabled(Context ctx) {
		// Off unless enableLocRepetitiveUpdate(true, ctx) has stored true.
		return getBoolean(ctx, LOC_REPEATING_UPDATE, false);
	}

	public static String getDeviceId(Context ctx) {
		// Read from the platform's Settings.Secure ANDROID_ID on every call rather than from the
		// stored values, which is why there is no matching setter.
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void setOldAppKey(Context ctx, String appKey) {
		setString(ctx, OLD_APP_KEY, appKey);
	}

	public static String getOldAppKey(Context ctx) {
		// Null when unset, so "never stored" can be told apart from a stored empty key.
		return getString(ctx, OLD_APP_KEY, null);
	}

	public static void setXid(Context ctx, String xid) {
		setString(ctx, XID, xid);
	}

	/**
	 * 
	 * @param ctx
	 * @return XID associated with device only after the device is registered
	 *         successfully with RALNEVAN.
	 */
	public static String getXid(Context ctx) {
		// Null until setXid has stored a value.
		return getString(ctx, XID, null);
	}

	/**
	 * Keeps track of the SDK version when it was last successfully registered
	 * with server.
	 * 
	 * @param ctx
	 * @param sdkVersion
	 */
	public static void setRegisteredSdkVer(Context ctx, String sdkVersion) {
		setString(ctx, REGISTERED_SDK_VER, sdkVersion);
	}

	public static String getRegisteredSdkVer(Context ctx) {
		// Null until the first setRegisteredSdkVer call.
		return getString(ctx, REGISTERED_SDK_VER, null);
	}

	public static void setOldAppKeyForTags(Context ctx, String appKey) {
		setString(ctx, OLD_APPKEY_FOR_TAGS, appKey);
	}

	public static String getOldAppKeyForTags(Context ctx) {
		return getString(ctx, OLD_APPKEY_FOR_TAGS, null);
	}

	public static void setOldXIDForTags(Context ctx, String xid) {
		setString(ctx, OLD_XID_FOR_TAGS, xid);
	}

	public static String getOldXIDForTags(Context ctx) {
		// The tag-related old app key and old XID use their own keys, separate from OLD_APP_KEY
		// and XID, so updating one pair leaves the other untouched.
		return getString(ctx, OLD_XID_FOR_TAGS, null);
	}

	public static void setLastUpdatedOSVer(Context ctx, int osVer) {
		setInt(ctx, LAST_UPDATED_OS_VER, osVer);
	}

	public static int getLastUpdatedOSVer(Context ctx) {
		// Returns 0 when nothing was stored.
		return getInt(ctx, LAST_UPDATED_OS_VER, 0);
	}

	public static void setLastUpdatedSDKVer(Context ctx,
			String sdkVersion) {
		setString(ctx, LAST_UPDATED_SDK_VER, sdkVersion);
	}

	public static String getLastUpdatedSDKVer(Context ctx) {
		return getString(ctx, LAST_UPDATED_SDK_VER, null);
	}

	/**
	 * @param ctx
	 * @return true by default
	 */
	public static boolean isDefaultNotificationEnabled(Context ctx) {
		// Enabled by default and stored separately from ENABLE_NOTIF, so each flag can be switched
		// without affecting the other.
		return getBoolean(ctx, ENABLE_DEFAULT_NOTIF, true);
	}

	public static void enableDefaultNotification(Context ctx, boolean enable) {
		setBoolean(ctx, ENABLE_DEFAULT_NOTIF, enable);
	}

	/**
	 * "UUID" means no iBeacon UUID is set.
	 */
	public static String getIBeaconUUID(Context ctx) {
		return getString(ctx, IBEACON_UUID, "UUID");
	}

	public static void setIBeaconUUID(Context ctx, String uuid) {
		setString(ctx, IBEACON_UUID, uuid);
	}

	public static void setGeofencingEnabled(Context ctx, boolean enabled) {
		setBoolean(ctx, GEOFENCING_ENABLED, enabled);
	}

	public static boolean isGeofencingEnabled(Context ctx) {
		// Off by default. The flag and the stored regions use independent keys, so turning
		// geofencing off does not clear the regions.
		return getBoolean(ctx, GEOFENCING_ENABLED, false);
	}

	/**
	 * The geofences registered last, as the JSON the server returned for them; null when none.
	 */
	public static String getCurrentRegions(Context ctx) {
		return getString(ctx, CURRENT_REGIONS, null);
	}

	public static void setCurrentRegions(Context ctx, String regions) {
		setString(ctx, CURRENT_REGIONS, regions);
	}

	public static void setLocationUpdateTimeoutInSecs(Context ctx, int timeoutInSecs) {
		setInt(ctx, LOCATION_UPDATE_TIMEOUT_SECS, timeoutInSecs);
	}

	public static int getLocationUpdateTimeoutInSecs(Context ctx) {
		// A separate key from LOCATION_TIMEOUT and counted in seconds, not milliseconds; the
		// default comes from Constants.Location.
		return getInt(ctx, LOCATION_UPDATE_TIMEOUT_SECS, Constants.Location.DEFAULT_LOCATION_TIMEOUT_IN_SECS);
	}

	/**
	 * Each derived endpoint is SERVER_URL with a versioned path appended. Because these are
	 * compile-time constants, changing SERVER_URL moves every derived endpoint with it.
	 */
	public static class url {

		/**
		 * These three base URLs are not used in building the endpoint constants below.
		 */
		public static final String TWO_PLUS_BASE_URL = "https://push-api.example/2plus";
		public static final String EU_TWO_PLUS_BASE_URL = "https://eu.push-api.example/2plus";
		public static final String QA_TWO_PLUS_BASE_URL = "http://qa.push-api.example/2plus";

		public static final String SERVER_URL = "https://sdk.api.ralnevan.com";

		public static final String RICH_NOTIFICATION_DETAILS_URL = SERVER_URL
				+ "/2.0/rn/";

		public static final String METRICS_URL = SERVER_URL
				+ "/2.0/metrics/user/";

		public static final String REGISTRATION_URL = SERVER_URL
				+ "/2.0/users/register";

		/**
		 * This URL and the two below end in a slash, ready for a further path segment to be
		 * appended.
		 */
		public static final String UPDATE_URL = SERVER_URL
				+ "/2.0/users/";
		public static final String TAGGING_URL = SERVER_URL
				+ "/2.0/tags/";
		public static final String LOCATION_URL = SERVER_URL
				+ "/2.0/location/";

	}

}
