package com.ralnevan.sdk.api;

import android.content.Context;
import android.location.Location;

import com.ralnevan.sdk.SdkCore;
import com.ralnevan.sdk.SdkSettings;
import com.ralnevan.sdk.location.LocationFetcher;
import com.ralnevan.sdk.wi.WakefulIntentService;

/**
 * The <code>RalnevanLocation</code> class is responsible for updating user's
 * location to the service. It provides an API to directly update user's
 * location providing a Location object or to request an update upon the device
 * location.
 * <p>
 * An application can obtain a user's location by two approaches, using either
 * single shot update, or repeating location update.
 * <p>
 * By using the single shot location update, the application is responsible for
 * providing the user's location to <code>RalnevanLocation</code> class using one
 * of the {@link #updateLocation} methods. The application gets callback from
 * the following method {@link LocationUpdateListener#onUpdateComplete} when the
 * location update is done.
 * </p>
 * <p>
 * As an alternative approach the application can enable repetitive location
 * update.
 * </p>
 */
public class RalnevanLocation {
	/**
	 * From updateLocation(Location, LocationUpdateListener) this callback runs on a background
	 * thread, not on the caller's thread.
	 */
	public interface LocationUpdateListener {
		public void onUpdateComplete(boolean success, Location location);
	}
	
	Context appContext;
	LocationFetcher locationUpdater;
	
	public RalnevanLocation(Context context) {
		appContext = context;
		locationUpdater = new LocationFetcher(context);
	}
	
	/**
	 * Updates the user's location for current session by passing a Location
	 * object.
	 * 
	 * @param location - Location object.
	 * @param listener - Callback that SDK calls when update location complete.
	 */
	public void updateLocation(final Location location, final LocationUpdateListener listener) {
		// sendLocation runs on a new thread, so this method returns before the update is done. The
		// listener is called unconditionally, so it must not be null.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean result = locationUpdater.sendLocation(appContext, location);
				listener.onUpdateComplete(result, location);
			}
		}).start();
	}
	
	/**
	 * Requests an update on the user's location. 
	 * 
	 * @param criterion - Criteria that is used to select the best provider for getting location. 
	 * @param listener - Callback that SDK calls when update location complete.
	 */
	public void updateLocation(int criterion, final LocationUpdateListener listener) {
		// The listener is handed to LocationFetcher unchanged; no thread is started here.
		locationUpdater.requestLocation(criterion, listener);
	}

	/**
	 * Returns a value indicating whether or not repetitive location update is enabled. 
	 * @param context - Application or Activity context. 
	 * 
	 * @return <code>true</code> if repetitive location update is enabled. 
	 */
	public static boolean isRepetitiveLocUpdateEnabled(Context context) {
		return SdkSettings.isLocRepeatingUpdate(context);
	}

	/**
	 * Enables repetitive location update. 
	 * 
	 * Location alarms are scheduled when the device already has an XID and
	 * repetitive update was not enabled before.
	 * 
	 * @param context - Application or Activity context. 
	 */
	public static void enableRepetitiveLocUpdate(Context context) {
		// Alarms are scheduled only once an XID exists. The flag check keeps a second enable call
		// from scheduling another set of alarms.
		if (SdkSettings.getXid(context) != null && !SdkSettings.isLocRepeatingUpdate(context)) {
				LocationFetcher.scheduleLocationAlarms(context);
		}
		
		// The flag is stored even when no alarms were scheduled because no XID exists yet.
		SdkSettings.setLocRepeatingUpdate(true, context);
	}

	/**
	 * Disables repetitive location update. 
	 * 
	 * Pending location alarms are cancelled if repetitive update was enabled.
	 * 
	 * @param context - Application or Activity context. 
	 */
	public static void disableRepetitiveLocUpdate(Context context) {
		if (SdkSettings.isLocRepeatingUpdate(context)) {
			// Cancels the alarms registered for the SdkCore listener, and only when repetitive
			// update was on.
			WakefulIntentService.cancelAlarms(new SdkCore(), context);
		}
		
		SdkSettings.setLocRepeatingUpdate(false, context);
	}
}
