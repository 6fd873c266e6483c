/*
 * Keeps the device's Play Services geofences in step with a server list of regions near a
 * location, and forwards transitions to the server for GeofenceIntentService.
 * registerNearbyGeofences or restoreGeofences set the in-progress flag and a fresh
 * GeofenceUpdateStatus under updateLock, then connect the LocationClient. onConnected compares
 * received against stored regions on a new thread and chains remove and add calls. Their result
 * callbacks end in disconnectClient, which clears the shared state. SdkData's stored regions JSON
 * is rewritten only from those callbacks.
 */
package com.ralnevan.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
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
 * Manages geofences update.
 * Registers to geofences transitions, provides them on demand and relay geofence transitions to Ralnevan Cloud.
 */
public class GeofenceManager implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnAddGeofencesResultListener,
        LocationClient.OnRemoveGeofencesResultListener {

    private static final String TAG = "Geofence";
    private static final String JSON_ATTR_LOCATIONS = "locations";
    private static final String JSON_ATTR_REGIONID = "regionId";
    private static final String JSON_ATTR_LATITUDE = "latitude";
    private static final String JSON_ATTR_LONGTITUDE = "longitude";
    private static final String JSON_ATTR_RADIUS = "radius";

    /**
     * The context from the first getInstance call; it is used for SdkData, the app key, Play
     * Services checks and the PendingIntent.
     */
    private Context context;
    private LocationClient locationClient;
    /**
     * Set when an update starts and cleared by disconnectClient or onConnectionFailed; while it is
     * set, new update requests are ignored.
     */
    private boolean updatingGeofencesInProgress = false;
    /**
     * Guards writes to the in-progress flag and to currentUpdateStatus.
     */
    private final Object updateLock = new Object();
    /**
     * State of the running update, null between updates. Every callback of one update reads and
     * fills this same object.
     */
    private GeofenceUpdateStatus currentUpdateStatus = null;

    // Holds the singleton instance.
    private static volatile GeofenceManager instance = null;

    /**
     * Used only while creating the singleton.
     */
    private static final Object LOCK = new Object();

    /**
     * Double-checked creation: once the instance exists, the volatile read returns it without
     * locking. The context passed in later calls is ignored.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new GeofenceManager(context);
                }
                return instance;
            }
        }
    }

    /**
     * The manager is both connection and failure listener, so connect() leads to either
     * onConnected or onConnectionFailed.
     */
    protected GeofenceManager(Context context){
        this.context = context;
        this.locationClient = new LocationClient(context, this, this);
    }

    /**
     * Restores geofences monitoring from the stored current regions.
     */
    public void restoreGeofences() {
        Logger.d(TAG, "restoreGeofences - restore request");
        // A status with a null location marks the restore path in onConnected. The request is
        // dropped if an update is running or Play Services is unavailable.
        synchronized (updateLock) {
            if (!isUpdatingGeofencesInProgress() && isServicesConnected()) {
                updatingGeofencesInProgress = true;
                currentUpdateStatus = new GeofenceUpdateStatus(null);
                locationClient.connect();
            }
        }
    }

    /**
     * Queries Ralnevan Cloud service for nearby geofences of the supplied location.
     * In case the updated geofences are different from the currently monitoring geofences,
     * new geofences information is provided to LocationServices and the response is saved
     * as the current regions.
     *
     * @param location the location for which the nearby geofences are requested
     */
    public void registerNearbyGeofences(Location location) {
        if (location == null) {
            Logger.e(TAG, "registerNearbyGeofences received a null location");
            return;
        }

        Logger.d(TAG, "registerNearbyGeofences: was called with location: " + createDebugString(location));
        // The flag is checked without the lock as a fast path and checked again inside it, so two
        // callers cannot both start an update.
        if (!isUpdatingGeofencesInProgress() && isServicesConnected()) {
            Logger.d(TAG, "registerNearbyGeofences: calling connect");
            synchronized (updateLock) {
                if (!isUpdatingGeofencesInProgress()) {
                    updatingGeofencesInProgress = true;
                    currentUpdateStatus = new GeofenceUpdateStatus(location);
                    locationClient.connect();
                }
            }
        } else {
            // A running update is logged first even when services are also unavailable.
            if (updatingGeofencesInProgress) {
                Logger.d(TAG, "registerNearbyGeofences: not connecting - update in progress");
            } else {
                Logger.d(TAG, "registerNearbyGeofences: not connecting - service is not connected");
            }
        }
    }

    /**
     * Called by the geofence trigger service when a geofence is entered
     *
     * @param requestId geofence request ID (its region ID)
     */
    boolean sendGeofenceEnteringReportUpdateToRalnevanCloud(String requestId) {
        // Returns true only when the server answers 204.
        return sendGeofenceReportUpdateToRalnevanCloud(requestId, true);
    }

    /**
     * Called by the geofence trigger service when a geofence is exited
     *
     * @param requestId geofence request ID (its region ID)
     */
    boolean sendGeofenceExitingReportUpdateToRalnevanCloud(String requestId) {
        return sendGeofenceReportUpdateToRalnevanCloud(requestId, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection never reaches onConnected, so the state is cleared here to let the
        // next update start.
        synchronized (updateLock) {
            this.updatingGeofencesInProgress = false;
            this.currentUpdateStatus = null;
            Logger.d(TAG, "onConnectionFailed: Location client connection failed: " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.d(TAG,"onConnected: event received");
        // Runs off the callback thread because getGeofenceInfoFromRalnevanCloud does a blocking HTTP
        // post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A non-null location means a nearby-regions update; a null location means a
                // restore.
                if (currentUpdateStatus.getLocation() != null) {
                    Logger.d(TAG,"onConnected - thread: retrieving geofences for: " + createDebugString(currentUpdateStatus.getLocation()));
                    // Received must be set before current, because setCurrentGeofences reads it to
                    // split current into remaining and deprecated and to pick new ones.
                    currentUpdateStatus.setReceivedGeofences(getGeofenceInfoFromRalnevanCloud(currentUpdateStatus.getLocation()));
                    // Current regions come from the last stored response; a null or unparsable
                    // stored value yields an empty list.
                    currentUpdateStatus.setCurrentGeofences(getGeofenceInfoFromResponse(SdkData.getCurrentRegions(context)));
                    Logger.d(TAG,"onConnected - thread: received geofences for: " + createDebugString(currentUpdateStatus.getLocation()) + " - " + currentUpdateStatus.getReceivedGeofences());
                    // The received list is also empty when the cloud request failed or returned a
                    // non-200 status. Then no geofences JSON was kept and the stored regions stay.
                    if (currentUpdateStatus.getReceivedGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: no geofences found for: " + createDebugString(currentUpdateStatus.getLocation()));
                        // Removal happens only when the request succeeded and some stored regions
                        // are gone. onRemovedGeofences then stores the response, so its empty
                        // locations list becomes the current regions.
                        if (currentUpdateStatus.getGeofencesJSON() != null && !currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                            Logger.d(TAG, "onConnected - thread: found deprecated geofences - removing all geofences");
                            PendingIntent pendingIntent = getTransitionPendingIntent();
                            // Removing by PendingIntent clears every geofence registered with it;
                            // the result arrives in onRemoveGeofencesByPendingIntentResult.
                            locationClient.removeGeofences(pendingIntent, GeofenceManager.this);
                        } else {
                            Logger.d(TAG, "onConnected - thread: no deprecated geofences found - disconnecting");
                            disconnectClient();
                        }
                    } else {
                        // Received is non-empty but shares no region ID with current. Everything
                        // monitored is removed first, then onRemovedGeofences adds all received
                        // geofences.
                        if (currentUpdateStatus.getRemainingGeofences().isEmpty()) {
                            Logger.d(TAG, "onConnected - thread: no remaining geofences found - removing all of the current geofences: " + createDebugString(currentUpdateStatus.getLocation()));
                            PendingIntent pendingIntent = getTransitionPendingIntent();
                            locationClient.removeGeofences(pendingIntent, GeofenceManager.this);
                        } else {
                            // Example: current {A, B} and received {B, C} give remaining {B},
                            // deprecated {A} and new {C}, so A is removed by ID and C is added
                            // afterwards. With current {B}, C is simply added.
                            if (currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                                Logger.d(TAG, "onConnected - thread: no deprecated geofences found - no geofence triggers removal");
                                if (!currentUpdateStatus.getNewGeofences().isEmpty()) {
                                    Logger.d(TAG, "onConnected - thread: found new geofences - adding triggers");
                                    addNewGeofences(currentUpdateStatus.getNewGeofences());
                                } else {
                                    Logger.d(TAG, "onConnected - thread: no new geofences - no geofence triggers addition");
                                    // Received matches current by region ID, so no trigger changes
                                    // and the stored JSON is left as it is.
                                    disconnectClient();
                                }
                            } else {
                                Logger.d(TAG, "onConnected - thread: some current geofences are deprecated - partial geofence triggers removal");
                                // Adding new geofences waits until this removal succeeds;
                                // onRemoveGeofencesByRequestIdsResult continues through
                                // onRemovedGeofences.
                                removeCurrentGeofences(currentUpdateStatus.getDeprecatedGeofences());
                            }
                        }
                    }
                } else {
                    Logger.d(TAG,"onConnected - thread: restoring geofences");
                    // A restore treats the stored regions as received and nothing as current, so
                    // every stored region counts as new and is added again. geofencesJSON stays
                    // null, so a successful add does not rewrite storage.
                    currentUpdateStatus.setReceivedGeofences(getGeofenceInfoFromResponse(SdkData.getCurrentRegions(context)));
                    currentUpdateStatus.setCurrentGeofences(new ArrayList<RalnevanGeofence>());
                    if (!currentUpdateStatus.getNewGeofences().isEmpty()) {
                        Logger.d(TAG,"onConnected - thread: found geofences to restore");
                        addNewGeofences(currentUpdateStatus.getNewGeofences());
                    } else {
                        Logger.d(TAG,"onConnected - thread: no geofences to restore");
                        disconnectClient();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent) {
        // 0 is the success status. A failure ends the update and leaves the stored regions
        // unchanged.
        if (0 != statusCode) {
            Logger.e(TAG, "Removing all geofences failed");
            disconnectClient();
        } else {
            Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: event received. removing all geofences succeeded");
            onRemovedGeofences();
        }
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] strings) {
        // Handled the same way as removal by PendingIntent: a failure ends the update, and success
        // continues to the add step.
        if (0 != statusCode) {
            Logger.e(TAG, "Removing deprecated geofences failed");
            disconnectClient();
        } else {
            Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: event received. removing deprecated geofences succeeded");
            onRemovedGeofences();
        }
    }

    @Override
    public void onDisconnected() {
        // Only logs; disconnectClient clears the update state itself.
        Logger.d(TAG, "onDisconnected: event received.");
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] strings) {
        if (0 != statusCode) {
            //If adding geofence failed -> only the deprecated geofences were removed
            Logger.e(TAG, "Adding geofences failed");
            // Only the deprecated IDs are dropped from the stored JSON, so storage still lists the
            // remaining regions and none of the new ones.
            if (!currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                Logger.d(TAG, "onAddGeofencesResult: deprecated geofences were removed - updating current geofences state");
                // still need to update the current geofences state object - removing the deprecated geofences
                try {
                    JSONObject jsonStoredGeofences = getJSONFromResponse(SdkData.getCurrentRegions(context));
                    removeDeprecatedGeofences(jsonStoredGeofences, currentUpdateStatus.getDeprecatedGeofences());
                    SdkData.setCurrentRegions(context, jsonStoredGeofences.toString());
                    Logger.d(TAG, "onAddGeofencesResult - thread: new geofences status: " + SdkData.getCurrentRegions(context));
                } catch (JSONException e) {
                    Logger.e(TAG, "JSON Exception while parsing geofences JSON: " + e.getMessage() + ". Current geofences state is invalid!!!");
                }
            }
        } else {
            Logger.d(TAG, "onAddGeofencesResult: event received. adding geofences succeeded");
            // geofencesJSON is null on the restore path, where storage already holds the regions
            // that were just added.
            if (currentUpdateStatus.getGeofencesJSON() != null) {
                SdkData.setCurrentRegions(context, currentUpdateStatus.getGeofencesJSON());
                Logger.d(TAG, "onAddGeofencesResult - thread: new geofences status: " + SdkData.getCurrentRegions(context));
            }
        }
        // Both outcomes end the update here, clearing the flag and the status.
        disconnectClient();
    }

    /**
     * Parses the geofences listed in a locations JSON response.
     */
    public static List<RalnevanGeofence> getGeofenceInfoFromResponse(String response) {
        // A null or unparsable response, or one with no locations array, gives an empty list.
        // Entries missing any of the four attributes are skipped, and radius is narrowed to float.
        // If a JSONException occurs partway through the array, the entries parsed before it are
        // still returned.
        List<RalnevanGeofence> result = new LinkedList<RalnevanGeofence>();
        if (response != null) {
            try {
                JSONObject jsonGeofencesObject = getJSONFromResponse(response);
                if (jsonGeofencesObject != null) {
                    if (jsonGeofencesObject.has(JSON_ATTR_LOCATIONS)) {
                        JSONArray jsonGeofences = jsonGeofencesObject.getJSONArray(JSON_ATTR_LOCATIONS);
                        for (int i = 0; i < jsonGeofences.length(); i++) {
                            JSONObject jsonGeofence = jsonGeofences.getJSONObject(i);
                            if (jsonGeofence.has(JSON_ATTR_REGIONID) && jsonGeofence.has(JSON_ATTR_LATITUDE)
                                    && jsonGeofence.has(JSON_ATTR_LONGTITUDE) && jsonGeofence.has(JSON_ATTR_RADIUS)) {
                                result.add(new RalnevanGeofence(jsonGeofence.getString(JSON_ATTR_REGIONID), jsonGeofence.getDouble(JSON_ATTR_LATITUDE),
                                                            jsonGeofence.getDouble(JSON_ATTR_LONGTITUDE), (float) jsonGeofence.getDouble(JSON_ATTR_RADIUS)));
                            } else {
                                Logger.e(TAG, "Missing attribute(s) in a geofence object: " + jsonGeofence);
                            }
                        }
                    } else {
                        Logger.e(TAG, "Missing locations attribute in geofences response object: " + jsonGeofencesObject);
                    }
                } else {
                    Logger.e(TAG, "Missing JSON object in geofences response");
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Error requesting location", e);
            }
        }
        return result;
    }

    /**
     * Disconnects the location client and resets the update state
     */
    private void disconnectClient() {
        // The client is disconnected first and the state cleared afterwards, so a new update can
        // start only after the client has been told to disconnect.
        locationClient.disconnect();
        synchronized (updateLock) {
            this.updatingGeofencesInProgress = false;
            this.currentUpdateStatus = null;
        }
    }

    /**
     * Calls Ralnevan Cloud to receive the nearby geofences of an application
     * and keeps the raw JSON response in the current update status.
     *
     * @param location the location for which the nearby geofences are requested
     * @return the received geofences; empty if the request failed
     */
    private List<RalnevanGeofence> getGeofenceInfoFromRalnevanCloud(Location location) {
        // The result starts empty, so any failure or non-200 status returns an empty list and
        // leaves geofencesJSON null; onConnected relies on that.
        List<RalnevanGeofence> result = new LinkedList<RalnevanGeofence>();
        HttpHelper.Response httpResponse = null;
        String appKey = RalnevanSDK.getAppKey(context);
        String url = "https://api.push.example/2.5/locations/"+appKey+"/local";
        try {
            // The body carries the location's coordinates and a fixed maxLocations of 15.
            String jsonMessage = "{\"latitude\": " + location.getLatitude() + ", \"longitude\": " +
                                    location.getLongitude() + ", \"maxLocations\": 15}";
            httpResponse = HttpHelper.post(url, jsonMessage, "json");
            if(httpResponse.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
                result = getGeofenceInfoFromResponse(httpResponse.getResponseMessage());
                // The raw body is kept so a later successful add or remove can store it as the
                // current regions.
                currentUpdateStatus.setGeofencesJSON(httpResponse.getResponseMessage());
            }
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Error requesting location", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error requesting location", e);
        }
        return result;
    }

    /**
     * Sends geofence update to Ralnevan Cloud with event type: enter or exit.
     *
     * @param requestId    geofence request ID (its region ID)
     * @param enteringFlag indicates if the event is enter or exit
     * @return true if message was successfully sent; false otherwise.
     */
    private boolean sendGeofenceReportUpdateToRalnevanCloud(String requestId, boolean enteringFlag) {
        String appKey = RalnevanSDK.getAppKey(context);
        String baseUrl = "https://api.push.example/2.5/locations/";
        // The enteringFlag argument picks the /enter or /exit suffix after the app key.
        String url = baseUrl + appKey + (enteringFlag ? "/enter" : "/exit");
        try {
            Logger.d(TAG, "sendGeofenceReportUpdateToRalnevanCloud: sending " + (enteringFlag ? "entering" : "exiting") + " event for geofence: " + requestId);
            String jsonMessage = "{\"xid\": \"" + RalnevanSDK.getXidKey(context) + "\", \"regionId\": \"" + requestId + "\"}";
            HttpHelper.Response httpResponse = HttpHelper.post(url, jsonMessage, "json");
            // Only 204 counts as sent; any exception from building or posting the report also
            // gives false.
            return (httpResponse.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to send " + (enteringFlag ? "entering" : "exiting") + " event for region: " + requestId, e);
            return false;
        }
    }

    /**
     * This is the step after a successful removal. If there are new regions it adds them, and
     * onAddGeofencesResult stores the response. If not, the response is stored here directly; for
     * example, current {A, B} and received {B} removes A and stores it here.
     */
    private void onRemovedGeofences() {
        if (!currentUpdateStatus.getNewGeofences().isEmpty()) {
            Logger.d(TAG, "onRemovedGeofences: found new geofences - adding them");
            try {
                addNewGeofences(currentUpdateStatus.getNewGeofences());
            } catch (Throwable t) {
                Logger.e(TAG, "unexpected error while building geofences triggers", t);
                // The deprecated regions are already gone from the device, so storage drops them
                // too before the update ends.
                if (!currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                    Logger.d(TAG, "onRemovedGeofences: deprecated geofences were removed - updating current geofences state");
                    // still need to update the current geofences state object - removing the deprecated geofences
                    try {
                        JSONObject jsonStoredGeofences = getJSONFromResponse(SdkData.getCurrentRegions(context));
                        removeDeprecatedGeofences(jsonStoredGeofences, currentUpdateStatus.getDeprecatedGeofences());
                        SdkData.setCurrentRegions(context, jsonStoredGeofences.toString());
                        Logger.d(TAG, "onRemovedGeofences: new geofences status: " + SdkData.getCurrentRegions(context));
                    } catch (JSONException e) {
                        Logger.e(TAG, "JSON Exception while parsing geofences JSON: " + e.getMessage() + ". Current geofences state is invalid!!!");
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

    /**
     * Removes supplied geofences from currently triggering geofences set
     *
     * @param currentGeofences the geofences to be removed from the triggering geofence set
     */
    private void removeCurrentGeofences(List<RalnevanGeofence> currentGeofences) {
        // Removal by request ID touches only the listed regions; the result arrives in
        // onRemoveGeofencesByRequestIdsResult.
        List<String> currentGeofenceIds = new ArrayList<String>(currentGeofences.size());
        for(RalnevanGeofence geofence : currentGeofences) {
            currentGeofenceIds.add(geofence.getRegionId());
        }
        locationClient.removeGeofences(currentGeofenceIds, this);
    }

    /**
     * Adds supplied geofences to currently triggering geofences set
     *
     * @param newGeofences the geofences to be added to the triggering geofence set
     */
    private void addNewGeofences(List<RalnevanGeofence> newGeofences) {
        try {
            // Each trigger is a circle around the region's coordinates that uses the region ID as
            // its request ID, so transitions come back to the service as region IDs.
            List<Geofence> geofenceList = new ArrayList<Geofence>(newGeofences.size());
            for (RalnevanGeofence nextNewGeofence : newGeofences) {
                Geofence.Builder builder = new Geofence.Builder();
                builder.setCircularRegion(nextNewGeofence.getLat(), nextNewGeofence.getLng(), nextNewGeofence.getRadius());
                builder.setRequestId(nextNewGeofence.getRegionId());
                builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                // one week
                builder.setExpirationDuration(604800000L);
                geofenceList.add(builder.build());
                Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: added geofence trigger for: " + nextNewGeofence);
            }
            // All triggers share one PendingIntent aimed at GeofenceIntentService; the result
            // arrives in onAddGeofencesResult.
            locationClient.addGeofences(geofenceList, getTransitionPendingIntent(), GeofenceManager.this);
        } catch (Throwable t) {
            Logger.e(TAG, "unexpected error while building geofences triggers", t);
            disconnectClient();
        }
    }

    /**
     * Constructs a JSON Object from the supplied response String
     *
     * @param response the response text
     * @return a JSONObject or NULL if an error occurrred
     * @throws org.json.JSONException
     */
    private static JSONObject getJSONFromResponse(String response) throws JSONException {
        // Bad JSON is logged and turned into a null return rather than thrown, so each caller must
        // handle null.
        JSONObject responseJSON = null;
        try {
            responseJSON = new JSONObject(response);
        } catch (JSONException jsonException) {
            Logger.e("GeofenceJSON Exception in reg response: HttpCode:" +
                    response + " ,HttpResponseMsg: " + response,
                    jsonException.getMessage());
        }
        return responseJSON;
    }

    /**
     * Creates and returns a PendingIntent to be used to trigger the IntentService
     * For more details see {@link com.ralnevan.sdk.location.GeofenceIntentService}
     * @return a PendingIntent
     */
    private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        // The same explicit intent with request code 0 yields the same PendingIntent on every
        // call, which lets removal by PendingIntent find every added geofence. FLAG_UPDATE_CURRENT
        // keeps an existing PendingIntent and replaces its extras.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Checks if the Google Play Services are available
     *
     * @return true if Google Play Services are available
     */
    private boolean isServicesConnected() {
        // 0 is the Play Services success code, ConnectionResult.SUCCESS.
        return 0 == GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    /**
     * Checks if an update of the geofences is in progress.
     *
     * @return true if an update of the geofences is in progress; false otherwise
     */
    private boolean isUpdatingGeofencesInProgress() {
        // Read without the lock; callers that act on it check it again inside updateLock.
        return updatingGeofencesInProgress;
    }

    /**
     * Returns a String containing location debug information
     * @param location a location object
     * @return a String containing location debug information
     */
    private String createDebugString(Location location) {
        return "lat = " + location.getLatitude() +
               " lng = " + location.getLongitude() +
               " provider = " + location.getProvider() +
               " accuracy = " + location.getAccuracy();
    }

    /**
     * Keeps only stored locations whose regionId is not deprecated and replaces the locations
     * array in the given object. Example: stored A, B, C with A deprecated leaves B, C. Throws
     * JSONException if locations is missing or an entry lacks regionId.
     */
    private void removeDeprecatedGeofences(JSONObject geofenceJSONObject, List<RalnevanGeofence> deprecatedGeofences) throws JSONException {
        List<String> deprecatedGeofencesId = new ArrayList<String>(deprecatedGeofences.size());
        for (RalnevanGeofence deprecatedGeofence : deprecatedGeofences) {
            deprecatedGeofencesId.add(deprecatedGeofence.getRegionId());
        }
        JSONArray locationsArray = geofenceJSONObject.getJSONArray(JSON_ATTR_LOCATIONS);
        JSONArray newLocationsArray = new JSONArray();
        // A separate index keeps the new array without gaps as entries are skipped.
        for (int i = 0, newLocationsArrayIdx = 0; i < locationsArray.length(); i++) {
            JSONObject location = locationsArray.getJSONObject(i);
            if (!deprecatedGeofencesId.contains(location.getString(JSON_ATTR_REGIONID))) {
                newLocationsArray.put(newLocationsArrayIdx, location);
                newLocationsArrayIdx++;
            }
        }
        geofenceJSONObject.put(JSON_ATTR_LOCATIONS, newLocationsArray);
    }

    /**
     * Holds the state of a geofence update
     */
    private static class GeofenceUpdateStatus {
        private Location location;
        /**
         * The raw 200 response from the server; null on a restore or when the request failed.
         */
        private String geofencesJSON;
        private List<RalnevanGeofence> receivedGeofences;
        private List<RalnevanGeofence> currentGeofences;
        private List<RalnevanGeofence> remainingGeofences;
        private List<RalnevanGeofence> deprecatedGeofences;
        private List<RalnevanGeofence> newGeofences;

        /**
         * Received and current stay null until they are set. The three result lists start empty
         * and are filled only by setCurrentGeofences.
         */
        private GeofenceUpdateStatus(Location location) {
            this.location = location;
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
         * Must follow setReceivedGeofences, which it reads, and must run once per status because
         * it appends to the result lists. A current region whose ID was received goes to
         * remaining, and every other one goes to deprecated.
         */
        public void setCurrentGeofences(List<RalnevanGeofence> currentGeofences) {
            this.currentGeofences = currentGeofences;
            List<String> receivedGeofencesRegionIds = new ArrayList<String>(this.receivedGeofences.size());
            for (RalnevanGeofence receivedGeofence : this.receivedGeofences) {
                receivedGeofencesRegionIds.add(receivedGeofence.getRegionId());
            }
            for (RalnevanGeofence currentGeofence : currentGeofences) {
                if (receivedGeofencesRegionIds.contains(currentGeofence.getRegionId())) {
                    remainingGeofences.add(currentGeofence);
                } else {
                    deprecatedGeofences.add(currentGeofence);
                }
            }
            // New regions depend on remaining, so they are found only after the split above.
            detectNewGeofences();
            Logger.d(TAG, "Geofence update status report:\ncurrent geofences: " + currentGeofences +
                                                        "\nreceived geofenced: " + receivedGeofencesRegionIds +
                                                        "\nremaining geofences: " + remainingGeofences +
                                                        "\ndeprecated geofences: " + deprecatedGeofences +
                                                        "\nnew geofences: " + newGeofences);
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

        /**
         * New regions are received ones whose ID is not among remaining; for example, received {B,
         * C} with remaining {B} gives new {C}. With no remaining regions, every received region is
         * new.
         */
        private void detectNewGeofences() {
            if (!remainingGeofences.isEmpty()) {
                List<String> remainingGeofencesId = new ArrayList<String>(remainingGeofences.size());
                for (RalnevanGeofence remainingGeofence : remainingGeofences) {
                    remainingGeofencesId.add(remainingGeofence.getRegionId());
                }
                for (RalnevanGeofence receivedGeofence : receivedGeofences) {
                    if (!remainingGeofencesId.contains(receivedGeofence.getRegionId())) {
                        newGeofences.add(receivedGeofence);
                    }
                }
            } else {
                newGeofences.addAll(receivedGeofences);
            }
        }
    }
}
