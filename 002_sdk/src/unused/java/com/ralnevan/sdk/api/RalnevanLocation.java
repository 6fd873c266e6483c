package com.ralnevan.sdk.api;

import android.content.Context;
import android.location.Location;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.location.LocationManger;

/**
 * Sends the device location to the server, either from a supplied Location or from a provider
 * request.
 */
public class RalnevanLocation {

    Context context;
    LocationManger locationManger;

    /**
     * Creates a location helper for the given context.
     *
     * @param context :
     *                Context to perform the location updates.
     */
    public RalnevanLocation(Context context) {

        this.context = context;
        locationManger = new LocationManger(context);
    }

    /**
     * Call this method to update device's location to Ralnevan server.
     * <p/>
     * Sends the location passed by the hosting application on a background thread.
     *
     * @param location :  location to send
     * @param listener :  callback listener to get callback on this method
     */
    public void updateLocation(final Location location, final LocationUpdateListener listener) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a new worker thread, so the listener is called off the caller's
                // thread. It receives the same location instance that was passed in.
                boolean success =  locationManger.sendLocation(context,location);
                listener.onUpdateComplete(success,location);
            }
        })).start();

    }

    /**
     * Call this method to update device's location to Ralnevan server.
     * <p/>
     * Requests a new location from the given provider type and updates the device with it.
     *
     * @param providerType :  type of location provider to use.
     * @param listener :   callback listener to get callback on this method
     */
    public void updateLocation(final int providerType, final LocationUpdateListener listener) {
        locationManger.setupLocationListener(providerType, listener);
    }

    /**
     * Use this method to determine whether device is in process of automatic location
     * updating.
     *
     * @param context : Hosting applications's android {@link android.content.Context}.
     * @return boolean representing whether repetitive location updating has been enabled.
     */
    public static boolean isRepetitiveLocUpdateEnabled(Context context) {
        return SdkData.isRepetitiveLocUpdateEnabled(context);
    }


    /**
     * Enables repetitive automatic location updating.
     * <p/>
     * Updating starts immediately only if the device has an XID and it was not enabled already.
     *
     * @param context : Hosting applications's android {@link android.content.Context}.
     */
    public static void enableRepetitiveLocUpdate(Context context) {
        // The enabled flag is read before it is set below, so repeated calls start the repeating
        // update only once. Without an XID the flag is still stored as enabled, but no update is
        // started.
        if ((SdkData.getXid(context) != null)
                && !SdkData.isRepetitiveLocUpdateEnabled(context)) {
            LocationManger.startRepeatingUpdate(context);
        }
        SdkData.enableLocRepetitiveUpdate(true, context);
    }

    /**
     * Disable automatic repetitive location updating so Ralnevan SDK does not send location updates
     * to Ralnevan server periodically.
     *
     * @param context : Hosting applications's android context which can be Activity, Service, or Broadcast Receiver
     */

    public static void disableRepetitiveLocUpdate(Context context) {
        // Updating is stopped only when the stored flag says it is on. The flag is cleared in
        // every case.
        if (SdkData.isRepetitiveLocUpdateEnabled(context)) {
            LocationManger.stopRepetitiveUpdate(context);
        }
        SdkData.enableLocRepetitiveUpdate(false, context);
    }

    /**
     * Interface definition to receive calls when Ralnevan SDK sends location update request to
     * Ralnevan server.
     * <p/>
     * Instance of this interface is required to be passed as argument when updateLocation()
     * methods are called.
     */
    public interface LocationUpdateListener {

        /**
         * Invoked when the location update has finished.
         *
         * @param success  whether the location was sent successfully.
         * @param location the location that was sent.
         */

        void onUpdateComplete(boolean success, Location location);
    }
}
