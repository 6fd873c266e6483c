package com.ralnevan.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import com.ralnevan.sdk.AppPrefs;
import com.ralnevan.sdk.alarm.RalnevanApiHelper;
import com.ralnevan.sdk.api.RalnevanLocation;
import com.ralnevan.sdk.net.HttpResponse;
import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.net.Logger.EventType;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.Date;

import org.json.JSONObject;

/**
 * Internal class that encapsulate location update logic.
 *
 */
public final class LocationFetcher {

    /**
     * These fields are package-private because LocationListenerImpl reads and updates them
     * directly.
     */
    Context context;

    RalnevanLocation.LocationUpdateListener listener;

    LocationManager lm;
    
    Handler handler;

    LocationListener locationListener;

    Runnable timeoutRunnable;

    /**
     * Set by the listener on the first fix so later fixes are ignored; sendLocation clears it when
     * it finishes.
     */
    boolean isRequesting = false;

    /**
     * Constructs a new LocationFetcher with the specified context.
     *
     * @param ctxt
     */
    public LocationFetcher(Context ctxt) {
        // Keeps the application context so that a short-lived context is not held.
        this.context = ctxt.getApplicationContext();
        this.locationListener = new LocationListenerImpl(this);
        this.lm = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void scheduleUpdate(Context c) {
        WakefulIntentService.scheduleAlarms(new RalnevanApiHelper(), c, true, true, null);
    }

    /**
     * Starts requesting for location and report back to the listener.
     *
     * @param timeout
     *            in milliseconds the time out for requesting new location.
     * @param listener
     *            to report the status of location request to.
     */
    public final void requestLocation(int timeout, RalnevanLocation.LocationUpdateListener listener) {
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
                LocationFetcher.this.listener.onUpdateComplete(false, null);
            }
        };

        // Only the network provider is used. minTime 0 and minDistance 0 deliver every update, and
        // the listener acts on the first one.
        provider = LocationManager.NETWORK_PROVIDER;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(provider, 0, 0, locationListener);

        // For example, 10000 from LocationUpdateService fires the failure callback 10 s later
        // unless a fix arrives first.
        handler.postDelayed(timeoutRunnable, timeout);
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
        StringBuilder sb = new StringBuilder();
        boolean isSuccess = false;
        String appId = AppPrefs.getAppId(ctxt);
        // A missing or empty app id sends nothing and returns false.
        if (appId != null && appId.length() != 0) {
            try {
                HttpResponse response = null;
                // create location update post to webservice.
                String url = new StringBuilder("https://sdk.api.example/2.0/location/")
                        .append(AppPrefs.getAppId(ctxt))
                        .append("/update").toString();
                JSONObject jobj = new JSONObject();
                jobj.put("appKey", AppPrefs.getAppKey(ctxt));
                jobj.put("lat", l.getLatitude());
                jobj.put("lng", l.getLongitude());
                jobj.put("alt", l.getAltitude());
                jobj.put("accuracy", l.getAccuracy());
                jobj.put("provider", l.getProvider());
                jobj.put("speed", l.getSpeed());
                jobj.put("course", l.getBearing());
                // ts is the send time, not the time of the fix.
                jobj.put("ts", RalnevanApiHelper.formatDate(new Date()));
                String data = jobj.toString();

                sb.append("Sending location using this url: ").append(url).append("  , and posting this data: ").append(data);
                Logger.logDebug();
                response = RalnevanApiHelper.httpPost(url, data);

                // Only 204 counts as success; any other code returns false.
                if (response.getResponseCode() == 204) {
                    isSuccess = true;
                    Logger.logEvent(EventType.RALNEVAN_LOC_UPDATE, "success", data);
                }

                sb = new StringBuilder();
                sb.append("Response: ").append(response.toString());
                Logger.logDebug();

            } catch (Exception e) {
                EventType eventType = EventType.RALNEVAN_LOC_UPDATE;
                Logger.logStart();
                Logger.logException();
            }

        }
        // Cleared on every path so a later request can handle a new fix.
        this.isRequesting = false;
        return isSuccess;
    }

}
