/*
 * Obtains one network location fix on request and posts a location to the server; it also starts
 * or stops the repeating location alarm. setupLocationListener registers LocationListenerImpl and
 * arms a timeout on the caller's thread; the timeout stops updates and reports failure. The fields
 * are shared with that listener, which uses isRequesting to act on only one fix. sendLocation
 * posts a fix, may then register nearby geofences, and clears isRequesting on every path.
 */
package com.ralnevan.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.api.RalnevanLocation;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.util.Logger.LogEvent;
import com.ralnevan.sdk.wi.AlarmScheduler;

import java.util.Date;

import org.json.JSONObject;

/**
 * Internal class that encapsulate location update logic.
 *
 */
public final class LocationManger {

    /**
     * These fields are package-private because LocationListenerImpl reads and updates them
     * directly.
     */
    Context context;

    /**
     * Replaced on each setupLocationListener call. The timeout path reports its failure to this
     * listener.
     */
    RalnevanLocation.LocationUpdateListener listener;

    /**
     * Set in the constructor and looked up again in setupLocationListener. The timeout removes
     * updates from this same instance.
     */
    LocationManager lm;
    
    Handler handler;

    LocationListener locationListener;

    /**
     * Holds the pending timeout so the same reference can be passed to removeCallbacks.
     */
    Runnable timeoutRunnable;

    /**
     * Set by the listener on the first fix so later fixes are ignored; sendLocation clears it when
     * it finishes.
     */
    boolean isRequesting = false;

    /**
     * Constructs a new LocationManger with the specified context.
     *
     * @param ctxt
     */
    public LocationManger(Context ctxt) {
        // Keeps the application context so that a short-lived context is not held.
        this.context = ctxt.getApplicationContext();
        // The listener gets this instance so that it can read and update the fields above.
        this.locationListener = new LocationListenerImpl(this);
        this.lm = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Sets the repeating location alarm; each time it fires, LocationIntentService takes a fix and
     * sends it.
     */
    public static void startRepeatingUpdate(Context c) {
        new AlarmScheduler(c).schedule(new LocationIntentService(), true, true);
    }

    public static void stopRepetitiveUpdate(Context c) {
        new AlarmScheduler(c).cancel(c, new LocationIntentService());
    }

    /**
     * Starts requesting for location and report back to the listener.
     *
     * @param timeoutInSecs
     *            in seconds the time out for requesting new location.
     * @param listener
     *            to report the status of location request to.
     */
    public final void setupLocationListener(int timeoutInSecs, RalnevanLocation.LocationUpdateListener listener) {
        String provider;
        this.listener = listener;
        // Created on the calling thread, which must have a Looper; the timeout runs on that
        // thread.
        handler = new Handler();
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Timeout path: stops updates and reports failure with a null location.
                handler.removeCallbacks(timeoutRunnable);
                lm.removeUpdates(locationListener);
                LocationManger.this.listener.onUpdateComplete(false, null);
            }
        };

        // Only the network provider is used. minTime 0 and minDistance 0 deliver every update, and
        // the listener acts on the first one.
        provider = LocationManager.NETWORK_PROVIDER;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(provider, 0, 0, locationListener);

        // For example, 25 fires the failure callback 25 s later unless a fix arrives first.
        handler.postDelayed(timeoutRunnable, timeoutInSecs * 1000L);
    }

    /**
     * Sends location to the server.
     *
     * @param ctxt
     *            Application context
     * @param l
     *            Location to send to the server
     * @return true if sending location successfully otherwise false.
     */
    public final boolean sendLocation(Context ctxt, Location l) {
        // Used for two log lines. It is replaced after the post so that the response line starts
        // empty.
        StringBuilder sb = new StringBuilder();
        boolean isSuccess = false;
        String xid = SdkData.getXid(ctxt);
        // A missing or empty xid sends nothing and returns false.
        if (xid != null && xid.length() != 0) {
            try {
                // create location update post to webservice.
                String url = new StringBuilder(Endpoint.getInstance().getLocationURL())
                        .append(xid)
                        .append("/update").toString();
                // The body carries the app key and every reading of the fix; bearing is sent under
                // the name course.
                JSONObject jobj = new JSONObject();
                jobj.put("appKey", SdkData.getAppKey(ctxt));
                jobj.put("lat", l.getLatitude());
                jobj.put("lng", l.getLongitude());
                jobj.put("alt", l.getAltitude());
                jobj.put("accuracy", l.getAccuracy());
                jobj.put("provider", l.getProvider());
                jobj.put("speed", l.getSpeed());
                jobj.put("course", l.getBearing());
                // ts is the send time, not the time of the fix.
                jobj.put("ts", ISO8601.toString(new Date()));
                String data = jobj.toString();

                sb.append("Sending location using this url: ").append(url).append("  , and posting this data: ").append(data);
                Logger.d("LocationManger", sb.toString());
                // postJson returns error statuses as a Response. Only a failed connection throws,
                // and it lands in the catch below.
                HttpHelper.Response response = HttpHelper.postJson(url, data);

                // Only 204 counts as success; any other code returns false.
                if (response.getHttpResponseCode() == 204) {
                    isSuccess = true;
                    Logger.event(LogEvent.RALNEVAN_LOC_UPDATE, "success", data);
                    // With geofencing on, the geofences near this location are registered.
                    if (SdkData.isGeofencingEnabled(ctxt)) {
                        GeofenceManager.getInstance(ctxt).registerNearbyGeofences(l);
                    }
                }

                sb = new StringBuilder();
                sb.append("Response: ").append(response.toString());
                Logger.d("LocationManger", sb.toString());

            } catch (Exception e) {
                // Any exception, including a JSON error, is logged as a failure event and leaves
                // isSuccess false.
                Logger.event(LogEvent.RALNEVAN_LOC_UPDATE, "failure", e.toString());
                Logger.e("LocationManger", "Error while sending location", e);
            }

        }
        // Cleared on every path so a later request can handle a new fix.
        this.isRequesting = false;
        // Also false when the xid was empty or the server answered with anything but 204.
        return isSuccess;
    }

}
