/*
 * Receives geofence transition intents from Google Play services location on an IntentService
 * worker thread and turns each into a GeofencingEvent. For enter or exit transitions, it reports
 * every triggered geofence's request id through the GeofenceManager singleton, one call per
 * geofence. Error events and any other transition type are only logged. A private helper formats
 * the triggered ids as a braced list for the debug log.
 */
package com.ralnevan.sdk.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralnevan.sdk.util.Logger;

import java.util.List;

public class GeofenceIntentService extends IntentService {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software Inc.\n5725E28, 5725S01, 5725I03\n\u05b2\u00a9 Copyright Acme Software Inc. 2014, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software Inc.\n\n";
    private static final String TAG = "GeofenceIntentService";

    /**
     * IntentService needs a name for its worker thread, and the constructor must take no arguments
     * so the system can create the service.
     */
    public GeofenceIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Called when a new geofence transition is detected.
     * @param intent sent by Location Services
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(TAG, "onHandleIntent: event received.");
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no usable transition or geofence list, so only the code is logged
        // and nothing is reported.
        if (geofencingEvent.hasError()) {
            // Get the error code
            int errorCode = geofencingEvent.getErrorCode();
            Logger.e(TAG, "Location Services error: " + Integer.toString(errorCode));
        } else {
            final int transitionType = geofencingEvent.getGeofenceTransition();
            Logger.d(TAG, "onHandleIntent: receive transition type: " + transitionType);
            // Dwell or any other transition value skips reporting and reaches the log-only branch
            // at the end.
            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Get the geofences that were triggered. A single event can trigger
                // multiple geofences.
                final List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();
                Logger.d(TAG, "onHandleIntent: received geofences: " +
                        createGeofencesRegionIdListString(triggeredGeofences));
                // The logging helper already copes with null, but a null or empty list here means
                // no GeofenceManager lookup and no reports.
                if (triggeredGeofences != null && !triggeredGeofences.isEmpty()) {
                    final GeofenceManager geofenceManager =
                            GeofenceManager.getInstance(getApplicationContext());
                    // Reports are sent on the service's worker thread before onHandleIntent
                    // returns, so the service stays until they are done.
                    for (Geofence triggeredGeofence : triggeredGeofences) {
                        // A failed send is only logged; the loop moves on to the next geofence
                        // with no retry, so one failure does not block the others.
                        boolean result = false;
                        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            result = geofenceManager.sendGeofenceEnteringReportUpdateToRalnevanCloud(
                                    triggeredGeofence.getRequestId());
                        } else {
                            // Only enter and exit pass the outer check, so this branch always
                            // handles an exit.
                            result = geofenceManager.sendGeofenceExitingReportUpdateToRalnevanCloud(
                                    triggeredGeofence.getRequestId());
                        }
                        if (result) {
                            Logger.d(TAG, "onHandleIntent: geofence event sent successfully: " +
                                    triggeredGeofence.getRequestId());
                        } else {
                            Logger.d(TAG, "onHandleIntent: geofence event sending failed: " +
                                    triggeredGeofence.getRequestId());

                        }

                    }
                }
            } else {
                Logger.d(TAG, "onHandleIntent: unhandled transition type: " + transitionType);
            }
        }
    }

    /**
     * Creates a list of a given geofences ids in a comma separated string.
     *
     * Format: {123, 123, 123}
     */
    private String createGeofencesRegionIdListString(List<Geofence> geofences) {
        // For ids "a" and "b" this returns "{a, b}"; for a null or empty list it returns "{}".
        StringBuilder builder = new StringBuilder("{");
        if(geofences != null && !geofences.isEmpty()) {
            // Appending the first id before the loop puts ", " only between ids, never before the
            // first one or after the last.
            builder.append(geofences.get(0).getRequestId());
            for(int i = 1; i < geofences.size(); i++) {
                builder.append(", ");
                builder.append(geofences.get(i).getRequestId());
            }
        }
        builder.append("}");
        return builder.toString();
    }
}
