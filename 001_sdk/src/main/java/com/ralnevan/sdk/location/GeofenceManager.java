/*
 * Keeps the device's registered geofences in step with a list of nearby regions from a server, and
 * reports region entries and exits back to it. registerNearbyGeofences (with a location) and
 * restoreGeofences (re-register the stored list) each start an update only when none is running.
 * They set the in-progress flag and a fresh GeofenceUpdateStatus under updateLock, then connect
 * the GoogleApiClient. onConnected fetches and compares the lists on a background thread and
 * issues remove or add calls. Their result callbacks chain through onRemovedGeofences,
 * addNewGeofences and onAddGeofencesResult, and the update ends in disconnectClient, which clears
 * the shared flag and status.
 */
package com.ralnevan.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationStatusCodes;
import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class triggers an asynchronic request to the cloud services for the closest locations and triggers the
 * geo fence monitoring for them.<br/>
 */

public class GeofenceManager implements
        GoogleApiClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n" +
                        "5725E28, 5725S01, 5725I03\n" +
                        "\u05b2\u00a9 Copyright Acme Corp. 2014, ${YEAR}.\n" +
                        "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
                        "restricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

    private static final String TAG = "GeofenceManager";

    /**
     * Keys read from the server's locations response and from the stored regions string; both are
     * parsed by getGeofenceInfoFromResponse, and an element needs all four of the per-region keys
     * to be used.
     */
    private static final String JSON_ATTR_LOCATIONS = "locations";
    private static final String JSON_ATTR_REGIONID = "regionId";
    private static final String JSON_ATTR_LATITUDE = "latitude";
    private static final String JSON_ATTR_LONGTITUDE = "longitude";
    private static final String JSON_ATTR_RADIUS = "radius";

    /**
     * Lazily created singleton; volatile lets the unlocked read in getInstance see a fully
     * constructed object once another thread has published it.
     */
    private static volatile GeofenceManager instance = null;
    private static final Object LOCK = new Object();

    /**
     * Used to build the PendingIntent, read the app key and read and write the stored regions
     * through SdkData.
     */
    private Context context;
    private GoogleApiClient googleApiClient;
    /**
     * True from the moment an update calls connect until disconnectClient or onConnectionFailed
     * clears it; written only under updateLock, so at most one update runs at a time.
     */
    private boolean updatingGeofencesInProgress = false;
    private final Object updateLock = new Object();
    /**
     * Working data of the running update, null when idle; the onConnected thread and the result
     * callbacks all read it, so it must stay set until disconnectClient.
     */
    private GeofenceUpdateStatus currentUpdateStatus = null;

    /**
     * Return the GeofenceManager instance that this class maintains
     *
     * @param context Application context
     * @return a Singleton GeofenceManager instance
     */
    public static GeofenceManager getInstance(Context context) {
        // Fast path without locking once the instance exists; the context passed on later calls is
        // ignored.
        if (instance != null) {
            return instance;
        }

        synchronized (LOCK) {
            // Re-checked under LOCK because two threads may both have seen null at the fast path.
            if (instance == null) {
                instance = new GeofenceManager(context);
            }

            return instance;
        }
    }

    /**
     * Create a new location client, using the enclosing class to
     * handle callbacks.
     */
    protected GeofenceManager(Context context) {
        // Building the client does not connect it; connection is requested only by the update
        // entry points, and this object receives both the connection and failure callbacks.
        this.context = context;

        // Create a new location client, using the enclosing class to
        // handle callbacks.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * This method validates if the SDK has Geofences registered in the SDK data store,
     *      and if there are any, it will register them.
     */
    public void restoreGeofences() {
        Logger.d(TAG, "restoreGeofences - restore request");
        // The check and the flag set happen under one lock so two callers cannot both start an
        // update; if an update is running or Play services is unavailable the call does nothing.
        synchronized (updateLock) {
            if (!isUpdatingGeofencesInProgress()) {
                if (isServicesConnected()) {
                    updatingGeofencesInProgress = true;
                    // A null location is what makes onConnected take the restore branch instead of
                    // asking the server.
                    currentUpdateStatus = new  GeofenceUpdateStatus(null);
                    // Connecting is asynchronous; the actual work continues in onConnected.
                    googleApiClient.connect();
                }
            }
        }
    }

    /**
     * This method requests the geo triggers built by the server, for the closest locations according to the given
     * location (variable name "LOC" within this class source code).<br/>
     * The following operations is present in this method:<br/>
     *  <ul>
     *      <li>Sends a simple JSON object over HTTP to 2+ services.</li>
     *      <li>Receives a JSON array of geo locations triggers to register</li>
     *  </ul>
     *
     * Most of all the operations within this method is Asynchronic
     *
     * @param LOC Location class, containing the device's current location.
     */
    public void registerNearbyGeofences(Location LOC) {
        if (LOC == null) {
            Logger.e(TAG, "registerNearbyGeofences received a null location");
            return;
        }
        Logger.d(TAG, "registerNearbyGeofences: was called with location: " + createDebugString(LOC));
        // This unlocked pre-check only decides which reason to log; the flag is tested again under
        // the lock because another thread may start an update in between.
        if (!isUpdatingGeofencesInProgress() && isServicesConnected()) {
            Logger.d(TAG, "registerNearbyGeofences: calling connect");
            synchronized (updateLock) {
                if (!isUpdatingGeofencesInProgress()) {
                    updatingGeofencesInProgress = true;
                    // The status keeps the location so the onConnected thread can use it for the
                    // server request.
                    currentUpdateStatus = new GeofenceUpdateStatus(LOC);
                    googleApiClient.connect();
                }
            }
        } else if (updatingGeofencesInProgress) {
            Logger.d(TAG, "registerNearbyGeofences: not connecting - update in progress");
        } else {
            Logger.d(TAG, "registerNearbyGeofences: not connecting - service is not connected");
        }
    }

    /**
     * This method sends an update to the cloud for entering the geofence location given
     *
     * @param regionId geofence identifier to send an entering event
     *
     * @return true if the request succeeded, false otherwise
     */
    boolean sendGeofenceEnteringReportUpdateToRalnevanCloud(String regionId) {
        // Posts to the "enter" path; true only when the server answers HTTP 204.
        return sendGeofenceReportUpdateToRalnevanCloud(regionId, true);
    }

    /**
     * This method sends an update to the cloud for exiting the geofence location given
     *
     * @param regionId geofence identifier to send an exiting event
     *
     * @return true if the request succeeded, false otherwise
     */
    boolean sendGeofenceExitingReportUpdateToRalnevanCloud(String regionId) {
        return sendGeofenceReportUpdateToRalnevanCloud(regionId, false);
    }

    /**
     * This callback will occur when a connection to Google Play services is successfully established after a call to connect()
     *
     * @param connectionHint Bundle Bundle of data provided to clients by Google Play services. May be null if no content is provided by the service.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.d(TAG, "onConnected: event received");
        // The work runs on a separate thread because it performs a blocking HTTP request and JSON
        // parsing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A non-null location means a refresh from the server; null means a restore
                // started by restoreGeofences.
                if (currentUpdateStatus.getLocation() != null) {
                    Logger.d(TAG, "onConnected - thread: retrieving geofences for: " + createDebugString(currentUpdateStatus.getLocation()));
                    // Order matters: setCurrentGeofences compares against the received list, so
                    // setReceivedGeofences must come first. The fetch also stores the raw response
                    // in the status only when the server answered HTTP 200.
                    currentUpdateStatus.setReceivedGeofences(getGeofenceInfoFromRalnevanCloud(currentUpdateStatus.getLocation()));
                    // The stored regions string is parsed the same way as a server answer; a
                    // missing stored string gives an empty current list.
                    currentUpdateStatus.setCurrentGeofences(getGeofenceInfoFromResponse(SdkData.getCurrentRegions(context)));
                    Logger.d(TAG, "onConnected - thread: received geofences for: " + createDebugString(currentUpdateStatus.getLocation()) + " - " + currentUpdateStatus.getReceivedGeofences());
                    // An empty result covers both "no locations nearby" and a failed request.
                    // After an answer every current geofence is deprecated here; after a failed
                    // request (no geofences JSON) the current ones are kept.
                    if (currentUpdateStatus.getReceivedGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: no geofences found for: " + createDebugString(currentUpdateStatus.getLocation()));
                        // With an empty received list every current geofence is deprecated, so all
                        // of them are removed through the shared PendingIntent. Example: current
                        // {A,B}, answer with no locations; both are removed, and
                        // onRemovedGeofences finds no new geofences and stores the empty answer.
                        if (currentUpdateStatus.getGeofencesJSON() != null && !currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                            Logger.d(TAG, "onConnected - thread: found deprecated geofences - removing all deprecated geofences");
                            PendingIntent transitionPendingIntent = getTransitionPendingIntent();
                            LocationServices.GeofencingApi.removeGeofences(googleApiClient, transitionPendingIntent).setResultCallback(new RemoveDeprecatedGeofencesCallback(GeofenceManager.this));
                        } else {
                            Logger.d(TAG, "onConnected - thread: no deprecated geofences found - disconnecting");
                            disconnectClient();
                        }
                    } else if (currentUpdateStatus.getRemainingGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: no remaining geofences found - removing all of the current geofences: " + createDebugString(currentUpdateStatus.getLocation()));
                        PendingIntent transitionPendingIntent = getTransitionPendingIntent();
                        LocationServices.GeofencingApi.removeGeofences(googleApiClient, transitionPendingIntent).setResultCallback(new RemoveAllGeofencesCallback(GeofenceManager.this));
                    } else if (currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: no deprecated geofences found - no geofence triggers removal");
                        if (!currentUpdateStatus.getNewGeofences().isEmpty()) {
                            Logger.d(TAG, "onConnected - thread: found new geofences - adding triggers");
                            addNewGeofences(currentUpdateStatus.getNewGeofences());
                        } else {
                            Logger.d(TAG, "onConnected - thread: no new geofences - no geofence triggers addition");
                            // Received and current hold the same region IDs, so the stored regions
                            // string is left as it is.
                            disconnectClient();
                        }
                    } else {
                        Logger.d(TAG, "onConnected - thread: some current geofences are deprecated - partial geofence triggers removal");
                        // Only the deprecated regions are removed by request ID, and
                        // onRemovedGeofences then adds the new ones. Example: current {A,B},
                        // received {A,C}; B is removed, then C is added.
                        removeCurrentGeofences(currentUpdateStatus.getDeprecatedGeofences());
                    }
                } else {
                    Logger.d(TAG, "onConnected - thread: restoring geofences");
                    // The stored regions act as the received list and the current list is empty,
                    // so every stored region counts as new and is added again. geofencesJSON stays
                    // null, so onAddGeofencesResult does not overwrite the stored string.
                    currentUpdateStatus.setReceivedGeofences(getGeofenceInfoFromResponse(SdkData.getCurrentRegions(context)));
                    currentUpdateStatus.setCurrentGeofences(new ArrayList<RalnevanGeofence>());
                    if (!currentUpdateStatus.getNewGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: found geofences to restore");
                        addNewGeofences(currentUpdateStatus.getNewGeofences());
                    } else {
                        Logger.d(TAG, "onConnected - thread: no geofences to restore");
                        disconnectClient();
                    }
                }
            }
        }).start();

    }

    /**
     * Reached through RemoveAllGeofencesCallback; on failure the update ends and the stored
     * regions string is left unchanged.
     */
    public void onRemoveGeofencesByPendingIntentResult(int statusCode) {
        if (LocationStatusCodes.SUCCESS == statusCode) {
            Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: event received. removing all geofences succeeded");
            onRemovedGeofences();
        } else {
            Logger.e(TAG, "Removing all geofences failed");
            disconnectClient();
        }
    }

    /**
     * Reached through RemoveDeprecatedGeofencesCallback, which serves both the removal by request
     * IDs and the PendingIntent removal after an empty answer.
     */
    public void onRemoveGeofencesByRequestIdsResult(int statusCode) {
        if (LocationStatusCodes.SUCCESS == statusCode) {
            Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: event received. removing deprecated geofences succeeded");
            onRemovedGeofences();
        } else {
            Logger.e(TAG, "Removing deprecated geofences failed");
            disconnectClient();
        }
    }

    /**
     * Runs when the add request completes. On success the server answer is stored as the new
     * current regions; a restore has no answer, so nothing is written. On failure the new regions
     * are not recorded, but deprecated ones already removed in this update are dropped from the
     * stored string so it matches what is still registered.
     */
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        if (LocationStatusCodes.SUCCESS == statusCode) {
            Logger.d(TAG, "onAddGeofencesResult: event received. adding geofences succeeded");
            if (currentUpdateStatus.getGeofencesJSON() != null) {
                SdkData.setCurrentRegions(context, currentUpdateStatus.getGeofencesJSON());
                Logger.d(TAG, "onAddGeofencesResult - thread: new geofences status: "+SdkData.getCurrentRegions(context));
            }
        } else {
            Logger.e(TAG, "Adding geofences failed");
            if (!currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                Logger.d(TAG, "onAddGeofencesResult: deprecated geofences were removed - updating current geofences state");
                try {
                    JSONObject currentGeofencesResponse = getJSONFromResponse(SdkData.getCurrentRegions(context));
                    // The stored object is rewritten in place and then serialized back, keeping
                    // the regions that were not deprecated in their original order.
                    removeDeprecatedGeofences(currentGeofencesResponse, currentUpdateStatus.getDeprecatedGeofences());
                    SdkData.setCurrentRegions(context, currentGeofencesResponse.toString());
                    Logger.d(TAG, "onAddGeofencesResult - thread: new geofences status: "+SdkData.getCurrentRegions(context));
                } catch (JSONException ge) {
                    Logger.e(TAG, "JSON Exception while parsing geofences JSON: " + ge.getMessage() + ". Current geofences state is invalid!!!");
                }
            }
        }
        // Every outcome ends the update here, which frees the flag for the next request.
        disconnectClient();
    }

    /**
     * Builds one geofence per element of the locations array, in array order, and returns a
     * mutable list. A null string, a missing locations key or unparsable text all give an empty
     * list, and elements lacking any of the four keys are logged and skipped. Example:
     * {"locations":[{"regionId":"a","latitude":1,"longitude":2,"radius":100}]} yields one geofence
     * with radius 100.0f.
     */
    public static List<RalnevanGeofence> getGeofenceInfoFromResponse(String geofencesJSONStr) {
        List<RalnevanGeofence> result = new LinkedList<RalnevanGeofence>();
        if (geofencesJSONStr != null) {
            try {
                JSONObject geofences = getJSONFromResponse(geofencesJSONStr);
                // getJSONFromResponse returns null on malformed text instead of throwing, hence
                // this check.
                if (geofences != null) {
                    if (geofences.has(JSON_ATTR_LOCATIONS)) {
                        JSONArray geofencesArray = geofences.getJSONArray(JSON_ATTR_LOCATIONS);
                        for (int i = 0; i < geofencesArray.length(); i++) {
                            JSONObject jGeofence = geofencesArray.getJSONObject(i);
                            if (jGeofence.has(JSON_ATTR_REGIONID) && jGeofence.has(JSON_ATTR_LATITUDE) && jGeofence.has(JSON_ATTR_LONGTITUDE) && jGeofence.has(JSON_ATTR_RADIUS)) {
                                RalnevanGeofence geofence = new RalnevanGeofence(jGeofence.getString(JSON_ATTR_REGIONID),
                                        jGeofence.getDouble(JSON_ATTR_LATITUDE),
                                        jGeofence.getDouble(JSON_ATTR_LONGTITUDE),
                                        (float) jGeofence.getDouble(JSON_ATTR_RADIUS));
                                result.add(geofence);
                            } else {
                                Logger.e(TAG, "Missing attribute(s) in a geofence object: " + jGeofence);
                            }
                        }
                    } else {
                        Logger.e(TAG, "Missing locations attribute in geofences response object: " + geofences);
                    }
                } else {
                    Logger.e(TAG, "Missing JSON object in geofences response");
                }
            } catch (JSONException e) {
                // A JSONException part-way through the array keeps the geofences already added to
                // the result.
                Logger.e(TAG, "Error requesting location", e);
            }
        }
        return result;
    }

    private void disconnectClient() {
        // The client is disconnected before the state is cleared, so a new update cannot call
        // connect while this disconnect is still pending.
        googleApiClient.disconnect();

        synchronized (updateLock) {
            updatingGeofencesInProgress = false;
            currentUpdateStatus = null;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.d(TAG, "onDisconnected: event received.");
    }

    /**
     * This callback will occur if the connection to Google Play services is lost due to service error
     * or other issue. onDisconnected() will not be called. Implementations should use connectionResult
     * to decide what to do next, which may include calling startResolutionForResult(Activity, int) to
     * prompt the user to resolve the issue.
     *
     * @param connectionResult ConnectionResult The error code for the reason why the connection was lost.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Resets the update state so a later request can start again; no retry is attempted here.
        synchronized (updateLock) {
            updatingGeofencesInProgress = false;
            currentUpdateStatus = null;
            Logger.d(TAG, "onConnectionFailed: Location client connection failed: " + connectionResult.getErrorCode());
        }
    }

    public void onDisconnected() {
        Logger.d(TAG, "onDisconnected: event received.");
    }

    /**
     * Posts the location to the base URL plus /locations/{appKey}/local and parses the answer. Any
     * status other than HTTP 200, or an IO error, gives an empty list and leaves geofencesJSON
     * null, which onConnected treats as a failed request.
     */
    private List<RalnevanGeofence> getGeofenceInfoFromRalnevanCloud(Location location) {
        List<RalnevanGeofence> geofences = new LinkedList<RalnevanGeofence>();
        String appKey = RalnevanSDK.getAppKey(context);
        String url = Uri.parse(Endpoint.getInstance().getTwoPlusURL()).buildUpon()
                           .appendPath("locations")
                           .appendPath(appKey)
                           .appendPath("local").build().toString();
        try {
            // Example body for latitude 52.1 and longitude 4.3: {"latitude": 52.1, "longitude":
            // 4.3, "maxLocations": 15}.
            String jsonStr = "{\"latitude\": " + location.getLatitude() +
                    ", \"longitude\": " + location.getLongitude() +
                    /* limit for 15 max locations for each request*/
                    ", \"maxLocations\": " + 15 + "}";
            HttpHelper.Response response = HttpHelper.post(url, jsonStr, "json");
            if (response.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
                geofences = getGeofenceInfoFromResponse(response.getResponseMessage());
                // Keeping the raw answer lets onConnected tell an empty answer apart from a failed
                // request, and lets a later step store it as the current regions.
                currentUpdateStatus.setGeofencesJSON(response.getResponseMessage());
            }
        } catch(MalformedURLException e) {
            Logger.e(TAG, "Error requesting location", e);
        } catch(IOException e) {
            Logger.e(TAG, "Error requesting location", e);
        }

        return geofences;
    }

    /**
     * Posts the device xid and region ID to the base URL plus /locations/{appKey}/enter or /exit.
     * Only HTTP 204 counts as success, and any exception is logged and reported as false.
     */
    private boolean sendGeofenceReportUpdateToRalnevanCloud(String regionId, boolean entering) {
        String appKey = RalnevanSDK.getAppKey(context);
        String url = Uri.parse(Endpoint.getInstance().getTwoPlusURL()).buildUpon()
                .appendPath("locations")
                .appendPath(appKey)
                .appendPath(entering ? "enter" : "exit").build().toString();
        try {
            Logger.d(TAG, "sendGeofenceReportUpdateToRalnevanCloud: sending " + (entering ? "entering" : "exiting") + " event for geofence: " + regionId);
            String jsonStr = "{\"xid\": \"" + SdkData.getXid(context) + "\", \"regionId\": \"" + regionId + "\"}";
            HttpHelper.Response response = HttpHelper.post(url, jsonStr, "json");
            return response.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
        } catch(Exception e) {
            Logger.e(TAG, "Failed to send " + (entering ? "entering" : "exiting") + " event for region: " + regionId, e);
        }
        return false;
    }

    /**
     * Runs after a successful removal. When there are new regions they are added and the add
     * result finishes the update. Otherwise the server answer is stored as the current regions and
     * the update ends. Example: current {A,B}, received {A}; B is removed, nothing is new, and the
     * answer listing only A is stored.
     */
    private void onRemovedGeofences() {
        if (!currentUpdateStatus.getNewGeofences().isEmpty()) {
            Logger.d(TAG, "onRemovedGeofences: found new geofences - adding them");
            try {
                addNewGeofences(currentUpdateStatus.getNewGeofences());
            } catch (Throwable t) {
                Logger.e(TAG, "unexpected error while building geofences triggers", t);
                // The deprecated regions are already unregistered, so they are dropped from the
                // stored string even though the new ones could not be added.
                if (!currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                    Logger.d(TAG, "onRemovedGeofences: deprecated geofences were removed - updating current geofences state");
                    try {
                        JSONObject currentGeofencesResponse = getJSONFromResponse(SdkData.getCurrentRegions(context));
                        removeDeprecatedGeofences(currentGeofencesResponse, currentUpdateStatus.getDeprecatedGeofences());
                        SdkData.setCurrentRegions(context, currentGeofencesResponse.toString());
                        Logger.d(TAG, "onRemovedGeofences: new geofences status: " + SdkData.getCurrentRegions(context));
                    } catch (JSONException ge) {
                        Logger.e(TAG, "JSON Exception while parsing geofences JSON: " + ge.getMessage() + ". Current geofences state is invalid!!!");
                    }
                }
                disconnectClient();
            }
        } else {
            Logger.d(TAG, "onRemovedGeofences: no new geofences - disconnecting");
            SdkData.setCurrentRegions(context, currentUpdateStatus.getGeofencesJSON());
            Logger.d(TAG, "onRemovedGeofences: new geofences status: " + SdkData.getCurrentRegions(context));
            disconnectClient();
        }
    }

    private void removeCurrentGeofences(List<RalnevanGeofence> geofencesToRemove) {
        // Region IDs serve as request IDs when geofences are added, so they identify the
        // registrations to remove.
        List<String> regionIds  = new ArrayList<String>(geofencesToRemove.size());
        for (RalnevanGeofence geofenceToRemove : geofencesToRemove) {
            regionIds.add(geofenceToRemove.getRegionId());
        }
        LocationServices.GeofencingApi.removeGeofences(googleApiClient, regionIds).setResultCallback(new RemoveDeprecatedGeofencesCallback(this));
    }

    private void addNewGeofences(List<RalnevanGeofence> newGeofences) {
        try {
            List<Geofence> geofencesList = new ArrayList<Geofence>(newGeofences.size());
            for (RalnevanGeofence newGeofence : newGeofences) {
                // Each region becomes a circular geofence that reports both enter and exit; the
                // expiration is 7 * 24 * 60 * 60 * 1000 = 604,800,000 milliseconds.
                Geofence geofence = new Geofence.Builder()
                        // Set the circular region of this geofence
                        .setCircularRegion(newGeofence.getLat(), newGeofence.getLng(), newGeofence.getRadius())
                                // Set the request ID of the geofence
                        .setRequestId(newGeofence.getRegionId())
                                // Set the transition types of interest
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                // expires after 1 week
                        .setExpirationDuration(7 * 24 * 60 * 60 * 1000L)
                        .build();

                geofencesList.add(geofence);
                Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: added geofence trigger for: " + newGeofence);
            }
            // All geofences are added in one call with the shared PendingIntent, so a later
            // removal by that PendingIntent removes every one of them; the outcome arrives in
            // onAddGeofencesResult.
            LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencesList, getTransitionPendingIntent()).setResultCallback(new AddGeofencesCallback(this, geofencesList));
        } catch (Throwable t) {
            // If building fails no add request is made and no callback will come, so the update is
            // ended here.
            Logger.e(TAG, "unexpected error while building geofences triggers", t);
            disconnectClient();
        }
    }

    /**
     * Malformed text is logged and turned into a null result rather than an exception, so callers
     * must check for null.
     */
    private static JSONObject getJSONFromResponse(String response) throws JSONException{
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            Logger.e(TAG,"JSON Exception in reg response: HttpCode:"+response+" ,HttpResponseMsg: "+ response,e);
            return null;
        }
    }

    /**
     * The same explicit intent to GeofenceIntentService with request code 0 gives a matching
     * PendingIntent on every call, which is what lets removeGeofences by PendingIntent find the
     * geofences added earlier.
     */
    private PendingIntent getTransitionPendingIntent() {
        // Create an explicit Intent
        Intent intent = new Intent(context, GeofenceIntentService.class);
        /*
         * Return the PendingIntent
         */
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * True only when Play services reports SUCCESS; otherwise no update is started.
     */
    private boolean isServicesConnected() {
        //Check that Google Play services is available
        // If Google Play services is available
        return ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    /**
     * Read without the lock; callers that start an update check again inside updateLock.
     */
    private boolean isUpdatingGeofencesInProgress() {
        return updatingGeofencesInProgress;
    }

    private String createDebugString(Location location) {
        return "lat = " +location.getLatitude()+
                " lng = " +location.getLongitude()+
                " provider = " +location.getProvider()+
                " accuracy = " +location.getAccuracy();
    }

    /**
     * Drops every element of the locations array whose regionId is in the deprecated list and
     * replaces the array in the given object. Throws if the locations key is missing or an element
     * lacks a regionId. Example: locations [A,B,C] with deprecated [B] becomes [A,C].
     */
    private void removeDeprecatedGeofences(JSONObject currentGeofencesJSON, List<RalnevanGeofence> deprecatedGeofences) throws JSONException {
        List<String> deprecatedRegionsIds  = new ArrayList<String>(deprecatedGeofences.size());
        for (RalnevanGeofence deprecatedGeofence : deprecatedGeofences) {
            deprecatedRegionsIds.add(deprecatedGeofence.getRegionId());
        }

        JSONArray geofencesArray = currentGeofencesJSON.getJSONArray(JSON_ATTR_LOCATIONS);
        JSONArray updatedGeofencesArray = new JSONArray();
        // i counts only the kept elements, so the new array has no gaps.
        int i = 0;
        for (int j = 0; j < geofencesArray.length(); j++) {
            JSONObject jGeofence = geofencesArray.getJSONObject(j);
            if (!deprecatedRegionsIds.contains(jGeofence.getString(JSON_ATTR_REGIONID))) {
                updatedGeofencesArray.put(i, jGeofence);
                i++;
            }
        }
        currentGeofencesJSON.put(JSON_ATTR_LOCATIONS, updatedGeofencesArray);
    }

    /**
     * Turns the built geofences back into their request IDs and passes the status code to
     * onAddGeofencesResult.
     */
    private static class AddGeofencesCallback implements ResultCallback<Status> {

        private GeofenceManager manager;
        private List<Geofence> geofences;

        private AddGeofencesCallback(GeofenceManager manager, List<Geofence> geofences) {
            this.manager = manager;
            this.geofences = geofences;
        }

        @Override
        public void onResult(Status status) {
            String[] regionIds = new String[geofences.size()];
            for (int i = 0; i < regionIds.length; i++) {
                regionIds[i] = geofences.get(i).getRequestId();
            }
            manager.onAddGeofencesResult(status.getStatusCode(), regionIds);
        }
    }

    /**
     * Used for the removal by request IDs and for the PendingIntent removal after an empty answer;
     * both continue in onRemoveGeofencesByRequestIdsResult.
     */
    private static class RemoveDeprecatedGeofencesCallback implements ResultCallback<Status>{
        private GeofenceManager manager;

        private RemoveDeprecatedGeofencesCallback(GeofenceManager manager) {
            this.manager = manager;
        }

        @Override
        public void onResult(Status status) {
            manager.onRemoveGeofencesByRequestIdsResult(status.getStatusCode());
        }
    }

    /**
     * Used when all current geofences are removed through the PendingIntent, continuing in
     * onRemoveGeofencesByPendingIntentResult.
     */
    private static class RemoveAllGeofencesCallback implements ResultCallback<Status> {
        private GeofenceManager manager;

        private RemoveAllGeofencesCallback(GeofenceManager manager) {
            this.manager = manager;
        }

        @Override
        public void onResult(Status status) {
            manager.onRemoveGeofencesByPendingIntentResult(status.getStatusCode());
        }
    }

    /**
     * Holds the inputs and computed differences of one update. The three result lists start empty,
     * while the received and current lists stay null until set. setReceivedGeofences must be
     * called before setCurrentGeofences, and the latter only once per instance, since a second
     * call would append to the same lists again.
     */
    private static class GeofenceUpdateStatus {
        private Location location = null;
        private String geofencesJSON = null;
        private List<RalnevanGeofence> receivedGeofences = null;
        private List<RalnevanGeofence> currentGeofences = null;
        private List<RalnevanGeofence> remainingGeofences = null;
        private List<RalnevanGeofence> deprecatedGeofences = null;
        private List<RalnevanGeofence> newGeofences = null;

        private GeofenceUpdateStatus(Location location) {
            this.location = location;
            // Stays null unless the server answered HTTP 200, and a null value here also marks a
            // restore.
            this.geofencesJSON = null;
            this.receivedGeofences = null;
            this.remainingGeofences = new LinkedList<RalnevanGeofence>();
            this.deprecatedGeofences = new LinkedList<RalnevanGeofence>();
            this.newGeofences = new LinkedList<RalnevanGeofence>();
        }

        public Location getLocation() {
            return location;
        }

        public String getGeofencesJSON() {
            return geofencesJSON;
        }

        public void setGeofencesJSON(String geofencesJSON) {
            this.geofencesJSON = geofencesJSON;
        }

        public List<RalnevanGeofence> getReceivedGeofences() {
            return receivedGeofences;
        }

        public void setReceivedGeofences(List<RalnevanGeofence> receivedGeofences) {
            this.receivedGeofences = receivedGeofences;
        }

        public List<RalnevanGeofence> getCurrentGeofences() {
            return currentGeofences;
        }

        /**
         * Splits the current regions by region ID: those also in the received list become
         * remaining, the rest deprecated. Matching uses the ID only, so a region whose coordinates
         * changed under the same ID stays registered with its old values.
         */
        public void setCurrentGeofences(List<RalnevanGeofence> currentGeofences) {
            this.currentGeofences = currentGeofences;
            List<String> receivedIds  = new ArrayList<String>(receivedGeofences.size());
            for (RalnevanGeofence receivedGeofence : receivedGeofences) {
                receivedIds.add(receivedGeofence.getRegionId());
            }

            for (RalnevanGeofence currentGeofence : currentGeofences) {
                if (receivedIds.contains(currentGeofence.getRegionId())) {
                    this.remainingGeofences.add(currentGeofence);
                } else {
                    this.deprecatedGeofences.add(currentGeofence);
                }
            }
            detectNewGeofences();
            Logger.d(TAG, "Geofence update status report:\n" +
                             "current geofences: " + this.currentGeofences + "\n" +
                             "received geofenced: " + receivedIds + "\n" +
                             "remaining geofences: " + this.remainingGeofences + "\n" +
                             "deprecated geofences: " + this.deprecatedGeofences + "\n" +
                             "new geofences: " + this.newGeofences);
        }

        public List<RalnevanGeofence> getRemainingGeofences() {
            return remainingGeofences;
        }

        public List<RalnevanGeofence> getNewGeofences() {
            return newGeofences;
        }

        public List<RalnevanGeofence> getDeprecatedGeofences() {
            return deprecatedGeofences;
        }

        private void detectNewGeofences() {
            // New regions are the received ones whose ID is not among the remaining. Example:
            // received {A,C}, remaining {A}; new is {C}. With no remaining regions every received
            // one is new.
            if (!this.remainingGeofences.isEmpty()) {
                List<String> remainingIds  = new ArrayList<String>(remainingGeofences.size());
                for (RalnevanGeofence remainingGeofence : remainingGeofences) {
                    remainingIds.add(remainingGeofence.getRegionId());
                }
                for (RalnevanGeofence receivedGeofence : receivedGeofences) {
                    if (!remainingIds.contains(receivedGeofence.getRegionId())) {
                        this.newGeofences.add(receivedGeofence);
                    }
                }
            } else {
                this.newGeofences.addAll(this.receivedGeofences);
            }
        }
    }
}
