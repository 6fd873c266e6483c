/*
 * Receives geofence transition intents from Google Play location services and passes each entered
 * or exited geofence to GeofenceManager, which posts one enter or exit report per region ID. The
 * intent arrives through the PendingIntent that GeofenceManager registers for every geofence it
 * adds. IntentService hands it to a worker thread, so the blocking report posts run there one
 * after another. Error intents and other transition types are only logged.
 */
package com.ralnevan.sdk.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.ralnevan.sdk.util.Logger;

import java.util.List;

public class GeofenceIntentService extends IntentService {

    private static final String TAG = "Geofence";

    /**
     * IntentService uses this name for the worker thread that runs onHandleIntent.
     */
    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(TAG, "onHandleIntent: event received.");
        // An error intent carries no transition data, so the error code is logged and nothing is
        // reported.
        if (LocationClient.hasError(intent)) {
            int errorCode = LocationClient.getErrorCode(intent);
            Logger.e(TAG, "Location Services error: " + Integer.toString(errorCode));
        } else {
            int transitionType = LocationClient.getGeofenceTransition(intent);
            Logger.d(TAG, "onHandleIntent: receive transition type: " + transitionType);
            // Only enter and exit produce reports, which matches the two transition types
            // GeofenceManager sets on each trigger; any other value falls through to the log
            // below.
            if ((transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                    (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT)) {

                List<Geofence> triggeredGeofences = LocationClient.getTriggeringGeofences(intent);
                Logger.d(TAG, "onHandleIntent: received geofences: " + createGeofencesRegionIdListString(triggeredGeofences));
                // A null or empty list sends no reports and does not touch the manager.
                if (triggeredGeofences != null && !triggeredGeofences.isEmpty()) {
                    // The application context is passed because the singleton keeps the context of
                    // whichever call first creates it.
                    final GeofenceManager geofenceManager = GeofenceManager.getInstance(getApplicationContext());
                    final List<Geofence> triggeredGeofenceCopy = triggeredGeofences;
                    final int transitionTypeCopy = transitionType;
                    // The reports run on the service's worker thread before onHandleIntent returns,
                    // so the service stays until the HTTP posts finish.
                    new Runnable() {
                        @Override
                        public void run() {
                            for (Geofence geofence : triggeredGeofenceCopy) {
                                // Each geofence gets its own post. For example, an exit that
                                // triggers regions a and b sends two exit reports, a first and
                                // then b.
                                if (transitionTypeCopy == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                    geofenceManager.sendGeofenceEnteringReportUpdateToRalnevanCloud(geofence.getRequestId());
                                } else {
                                    geofenceManager.sendGeofenceExitingReportUpdateToRalnevanCloud(geofence.getRequestId());
                                }
                            }
                        }
                    }.run();
                }
            } else {
                Logger.d(TAG, "onHandleIntent: unhandled transition type: " + transitionType);
            }
        }
    }

    /**
     * Builds a log string of request IDs. For example, IDs a and b give {a, b}, while a null or
     * empty list gives {}.
     */
    private String createGeofencesRegionIdListString(List<Geofence> triggeredGeofences) {
        StringBuilder outputString = new StringBuilder("{");
        if (triggeredGeofences != null && !triggeredGeofences.isEmpty()) {
            outputString.append(triggeredGeofences.get(0).getRequestId());
            for (int i = 1; i < triggeredGeofences.size(); i++) {
                outputString.append(", ").append(triggeredGeofences.get(i).getRequestId());
            }
        }
        outputString.append("}");
        return outputString.toString();
    }
}
