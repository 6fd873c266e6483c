package com.ralnevan.sdk.api;

import android.content.Context;
import android.location.Location;

import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkManifestVerifier;
import com.ralnevan.sdk.location.LocationManger;
import com.ralnevan.sdk.util.Logger;

/**
 * Allows an app that's using the Ralnevan SDK to get access to location APIs.
 * Provides APIs to update or retrieve the device's current location.
 */
public class RalnevanLocation {
	private static final String TAG = "RalnevanLocation";
	Context context;
	LocationManger locationManger;

	/** Interface definition for a location update */
	public interface LocationUpdateListener {
		/** Called when location update is complete */
		/**
		 * @param isLocationValid to identify valid location.
		 * @param newLocation location.
		 */
		public void onUpdateComplete(boolean isLocationValid, Location newLocation);
	}

	/**
	 * Constructor
	 * @param context context.
	 */
	public RalnevanLocation(Context context) {
		this.context = context;
		this.locationManger = new LocationManger(context);
	}

	/**
	 * Update a given location to the Ralnevan server.
	 * @param loc Location to update
	 * @param listener LocationUpdateListener.
	 */
	public void updateLocation(final Location loc, final LocationUpdateListener listener) {
		// Each call sends on its own new thread, so the listener runs on that background thread,
		// not on the caller's. A null listener just skips the callback.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isLocationValid = locationManger.sendLocation(context, loc);
				if(listener != null)
					listener.onUpdateComplete(isLocationValid, loc);
			}
		});
		t.start();
	}

	/**
	 * Update a scanned location to the Ralnevan server.
	 * @param waitForGPSInSec time (in seconds).
	 * @param listener LocationUpdateListener.
	 */
	public void updateLocation(int waitForGPSInSec, LocationUpdateListener listener) {
		 // No thread is started here. The scan and the callback are left entirely to the
		 // LocationManger.
		 locationManger.setupLocationListener(waitForGPSInSec, listener);
	}

	/**
	 * Checks if the repetitive location feature is enabled.
	 * @return true if enabled, false otherwise
	 */
	public static boolean isRepetitiveLocUpdateEnabled(Context context) {
		return SdkData.isRepetitiveLocUpdateEnabled(context);
	}

	/**
	 * Enables the periodic location updates to the Ralnevan servers, using the default timeout of 25.
	 * @param context of Activity or Application.
	 */
	public static void enableRepetitiveLocUpdate(Context context) {
		enableRepetitiveLocUpdate(context, Constants.Location.DEFAULT_LOCATION_TIMEOUT_IN_SECS);
	}

	/**
	 * Enables periodic updates of the device's location to the Ralnevan cloud.
	 * @param context of Activity or Application.
	 * @param timeoutInSecs location update timeout.
	 */
	public static void enableRepetitiveLocUpdate(Context context, int timeoutInSecs) {
		// The timeout is stored on every call, even when repeating updates are already on.
		SdkData.setLocationUpdateTimeoutInSecs(context, timeoutInSecs);
		// Updates are started now only if the device already has an Xid and they were off.
		// Otherwise only the flag below is stored.
		if(SdkData.getXid(context) != null && !isRepetitiveLocUpdateEnabled(context)) {
			// SDK is already registered, so repetitive location update is off
			String warning = SdkManifestVerifier.getLocationServiceWarning(context);
			if(warning != null) {
				Logger.w(TAG, warning);
			}
			LocationManger.startRepeatingUpdate(context);
		}

		// The flag is written after the check above, so that check still sees the previous state.
		SdkData.enableLocRepetitiveUpdate(true, context);
	}

	/**
	 * Disables the repetitive location feature
	 * @param context of Activity or Application.
	 */
	public static void disableRepetitiveLocUpdate(Context context) {
		// Updates are cancelled only when the stored flag says they are running. The flag is
		// cleared either way.
		if(SdkData.isRepetitiveLocUpdateEnabled(context)) {
			// We're currently doing repetitive location, so cancel the repeat
			LocationManger.stopRepetitiveUpdate(context);
		}

		SdkData.enableLocRepetitiveUpdate(false, context);
	}

	public static void enableGeofencing(Context context) {
		// A manifest warning is only logged. Geofencing is still enabled.
		String warning = SdkManifestVerifier.getGeofenceServiceWarning(context);
		if(warning != null) {
			Logger.w(TAG, warning);
		}
		
		SdkData.setGeofencingEnabled(context, true);
	}

	public static void disableGeofencing(Context context) {
		SdkData.setGeofencingEnabled(context, false);
	}

}
