package com.ralnevan.sdk.api;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkManifestVerifier;
import com.ralnevan.sdk.location.LocationManger;

/**
 * Public location API. Instance methods send locations through LocationManger. The static methods
 * switch the stored repetitive-update and geofencing flags.
 */
public class RalnevanLocation {

    private static final String TAG = "RalnevanLocation";
    Context context;
    LocationManger locationManger;

    public interface LocationUpdateListener {
        void onUpdateComplete(boolean status, Location l);
    }

    public RalnevanLocation(Context c) {
        this.context = c;
        locationManger = new LocationManger(c);
    }

    public void updateLocation(final Location location,
                               final LocationUpdateListener locationUpdateListener) {
        // The send runs on a new thread, so the listener is called on that thread, not the
        // caller's. A null listener is allowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean status = locationManger.sendLocation(context, location);
                if (locationUpdateListener != null) {
                    locationUpdateListener.onUpdateComplete(status, location);
                }
            }
        }).start();
    }

    public void updateLocation(int locationType,
                               LocationUpdateListener locationUpdateListener) {
        locationManger.setupLocationListener(locationType, locationUpdateListener);
    }

    /**
     * Return true if the location updates are set to repetitive based on the
     * interval.
     */
    public static boolean isRepetitiveLocUpdateEnabled(Context context) {
        return SdkData.isRepetitiveLocUpdateEnabled(context);
    }

    /**
     * Enables repetitive location update , will update on a
     * regular basis based on the location update interval
     */
    public static void enableRepetitiveLocUpdate(Context context) {
        // only start the updates if registered and they were not already enabled
        if (SdkData.getXid(context) != null) {
            // Updates start now only when an XID exists and they are not already on. Before
            // registration only the flag below is stored, and register starts the updates once the
            // first XID arrives.
            if (!SdkData.isRepetitiveLocUpdateEnabled(context)) {
                // location update not enabled, so start it
                // verify we have permission to use location service
                String errMsg = SdkManifestVerifier.getLocationServiceWarning(context);
                if (errMsg != null) {
                    // A missing location permission only logs a warning. Updates start regardless.
                    Log.w(TAG, errMsg);
                }
                LocationManger.startRepeatingUpdate(context);
            }
        }
        SdkData.enableLocRepetitiveUpdate(true, context);
    }

    /**
     * Disable repetitive location update
     */
    public static void disableRepetitiveLocUpdate(Context context) {
        // The flag is stored as false even when updates were never running.
        if (SdkData.isRepetitiveLocUpdateEnabled(context)) {
            LocationManger.stopRepetitiveUpdate(context);
        }
        SdkData.enableLocRepetitiveUpdate(false, context);
    }

    /**
     * Enables geofencing.
     */
    public static void enableGeofencing(Context context) {
        // As with location, a manifest problem only logs a warning and geofencing is still
        // enabled.
        String errMsg = SdkManifestVerifier.getGeofenceServiceWarning(context);
        if (errMsg != null) {
            Log.w(TAG, errMsg);
        }
        SdkData.setGeofencingEnabled(context, true);
    }

    /**
     * Disables geofence tracking.
     */
    public static void disableGeofencing(Context context) {
        SdkData.setGeofencingEnabled(context, false);
    }
}
