/*
 * Stand-in for Google Play services' GeofencingApi: only the members the SDK's geofencing calls.
 * Connecting succeeds, and geofences added or removed are remembered here in memory.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Remembers the registered geofences by request id; every call succeeds. */
public final class GeofencingApi {

    private final Map<String, Geofence> registered = new LinkedHashMap<String, Geofence>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
            PendingIntent pendingIntent) {
        for (Geofence geofence : geofences) {
            // The PendingIntent is not kept, so nothing here fires it on a transition as Play
            // services would.
            registered.put(geofence.getRequestId(), geofence);
        }
        return new PendingResult<Status>(new Status(LocationStatusCodes.SUCCESS));
    }

    /** Removes every geofence registered with this PendingIntent: the SDK uses only one. */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        registered.clear();
        return new PendingResult<Status>(new Status(LocationStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        registered.keySet().removeAll(requestIds);
        return new PendingResult<Status>(new Status(LocationStatusCodes.SUCCESS));
    }

    /** The request ids now registered, as the device's location service would hold them. */
    public synchronized Set<String> getRegisteredRequestIds() {
        return new java.util.LinkedHashSet<String>(registered.keySet());
    }
}
