/*
 * Reports manifest gaps for the SDK's features by querying the PackageManager about this app's own
 * package. verifyManifest checks the core permissions, services and content provider, and only
 * logs errors, so a missing entry never stops startup. The two warning methods instead return a
 * message for the first gap they find, or null, for the caller to show. Every check goes through
 * hasPermission and hasService, so the results reflect only what this package declares and is
 * granted.
 */
package com.ralnevan.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.alarm.MetricsIntentService;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.alarm.TagIntentService;
import com.ralnevan.sdk.c2dm.C2DMIntentService;
import com.ralnevan.sdk.location.GeofenceIntentService;
import com.ralnevan.sdk.location.LocationUpdateService;

/**
 * Checks the app's manifest for what the SDK needs, and tells the developer what is missing.
 */
public final class SdkManifestVerifier {

	private static final String TAG = "RalnevanSDK 2.6.3 : ";

	private SdkManifestVerifier() {
	}

	/**
	 * Logs an error for each permission, service or provider of the SDK that the manifest lacks.
	 */
	public static void verifyManifest(Context context) {
		// A permission the package lacks is logged and the loop goes on, so every gap is reported
		// in one call, not only the first.
		String[] permissions = {"android.permission.INTERNET", "android.permission.WAKE_LOCK",
				"android.permission.RECEIVE_BOOT_COMPLETED", "com.google.android.c2dm.permission.RECEIVE"};
		for (String permission : permissions) {
			if (!hasPermission(context, permission)) {
				Log.e(TAG, "The manifest lacks the permission " + permission);
			}
		}
		Class<?>[] services = {RegistrationIntentService.class, TagIntentService.class, MetricsIntentService.class,
				C2DMIntentService.class};
		for (Class<?> service : services) {
			if (!hasService(context, service)) {
				Log.e(TAG, "The manifest lacks the service " + service.getName());
			}
		}
		// The authority is the package name plus .RALNEVAN_PROVIDER, so each host app needs its
		// own authority. A null from resolveContentProvider means no provider is declared under
		// that name.
		if (context.getPackageManager().resolveContentProvider(context.getPackageName() + ".RALNEVAN_PROVIDER", 0) == null) {
			Log.e(TAG, "The manifest lacks the provider " + context.getPackageName() + ".RALNEVAN_PROVIDER");
		}
	}

	/**
	 * @return what location updates lack in the manifest, or null when nothing is missing
	 */
	public static String getLocationServiceWarning(Context context) {
		// Either location permission is enough, so the warning appears only when both are missing.
		// Permissions are checked first, so a missing service is reported only once a permission
		// is present.
		if (!hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
				&& !hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
			return "Location updates need the ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission.";
		}
		if (!hasService(context, LocationIntentService.class) || !hasService(context, LocationUpdateService.class)) {
			return "Location updates need LocationIntentService and LocationUpdateService in the manifest.";
		}
		return null;
	}

	/**
	 * @return what geofencing lacks in the manifest, or null when nothing is missing
	 */
	public static String getGeofenceServiceWarning(Context context) {
		// Unlike location updates, geofencing accepts only the fine permission, so coarse alone
		// still gives the warning.
		if (!hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			return "Geofencing needs the ACCESS_FINE_LOCATION permission.";
		}
		if (!hasService(context, GeofenceIntentService.class)) {
			return "Geofencing needs GeofenceIntentService in the manifest.";
		}
		return null;
	}

	/**
	 * Checks against the host package's own name, so it reports what this app was granted, not
	 * what some other caller holds.
	 */
	private static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName())
				== PackageManager.PERMISSION_GRANTED;
	}

	private static boolean hasService(Context context, Class<?> service) {
		try {
			// Looks the service up by a ComponentName built from the context's package and the
			// class name. getServiceInfo throws NameNotFoundException when the manifest has no
			// such service, and that maps to false.
			context.getPackageManager().getServiceInfo(new ComponentName(context, service), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
