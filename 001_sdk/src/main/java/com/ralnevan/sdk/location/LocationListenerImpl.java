package com.ralnevan.sdk.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ralnevan.sdk.util.Logger;

/**
 * Sends the first fix received to LocationManger on a background thread, then ends the request.
 */
final class LocationListenerImpl implements LocationListener {
	final LocationManger target;

	LocationListenerImpl(LocationManger target) {
		this.target = target;
	}

	@Override
	public synchronized void onLocationChanged(final Location loc) {
		Logger.d("LocationListenerImpl", "onLocationChanged");
		// The synchronized method plus the flag ensure that only one fix starts a send; further
		// fixes are dropped until isRequesting is reset.
		if (!target.isRequesting) {
			target.isRequesting = true;

			target.lm.removeUpdates(this);
			// The fix ends the wait, so a send that outlasts the timeout is reported only once.
			target.handler.removeCallbacks(target.timeoutRunnable);
			StringBuilder sb = new StringBuilder();
			sb.append("Location is, Lat: ")
					.append(Double.toString(loc.getLatitude())).append("Lon: ")
					.append(Double.toString(loc.getLongitude()));
			Logger.i("LocationListenerImpl", sb.toString());
			// Runs the HTTP post off the thread that delivers location callbacks.
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean isSuccess = false;
					try {
						isSuccess = target.sendLocation(target.context, loc);
					} catch (Exception e) {
						Logger.e("LocationListenerImpl", "Error while sending location", e);
					}
					// The timeout was already cancelled when the fix arrived.
					target.handler.removeCallbacks(target.timeoutRunnable);
					target.lm.removeUpdates(target.locationListener);
					target.listener.onUpdateComplete(isSuccess, loc);
				}
			}).start();

		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// A disabled provider ends the request as a failure with no location.
		target.handler.removeCallbacks(target.timeoutRunnable);
		target.lm.removeUpdates(target.locationListener);
		target.listener.onUpdateComplete(false, null);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
