/*
 * Exposes location reporting: posting a given Location on a background thread, requesting a fix
 * through LocationFetcher with a timeout, and switching recurring location updates on and off
 * through a flag kept in AppSettings.
 */
package com.ralnevan.sdk.api;

import android.content.Context;
import android.location.Location;

import com.ralnevan.sdk.AppSettings;
import com.ralnevan.sdk.alarm.LocationAlarmListener;
import com.ralnevan.sdk.location.LocationFetcher;
import com.ralnevan.sdk.wi.WakefulIntentService;

public class RalnevanLocation {
	
	LocationFetcher updater;
	Context context;
	
	
	public interface LocationUpdateListener {
		public void onUpdateComplete( boolean successStatus, Location location );
	}
	
	public RalnevanLocation( Context context ) {
		this.context = context;
		this.updater = new LocationFetcher( context );
	}
	
	public void updateLocation( final Location location, final LocationUpdateListener listener ) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// This runs off the calling thread, and the listener is called on this worker
				// thread with the post result, so it must be non-null and must pass any UI work to
				// the main thread itself.
				boolean success = updater.postLocation( context, location );

				listener.onUpdateComplete( success, location );
				
			}
		}).start();
	}
	
	public void updateLocation( int timeOut, LocationUpdateListener listener ) {
		updater.requestLocation( timeOut, listener );
	}

	public static boolean isRepetitiveLocUpdateEnabled( Context context ) {
		return AppSettings.isLocRepeatingUpdate( context );
	}

	public static void enableRepetitiveLocUpdate( Context context ) {
		// Updates are scheduled only once an Xid exists and the flag was not already set, which
		// avoids scheduling twice; the flag is set to true either way.
		if( AppSettings.getXid( context ) != null ) {
			if( !AppSettings.isLocRepeatingUpdate( context ) ) {
				LocationFetcher.scheduleLocationUpdates( context );
			}
		}

		AppSettings.setLocRepeatingUpdate( true, context );
	}

	public static void disableRepetitiveLocUpdate( Context context ) {
		// Alarms are cancelled only if the flag says updates were on.
		if( AppSettings.isLocRepeatingUpdate( context ) ) {
			WakefulIntentService.cancelAlarms( new LocationAlarmListener(), context );
		}

		AppSettings.setLocRepeatingUpdate( false, context );
	}
	
}
