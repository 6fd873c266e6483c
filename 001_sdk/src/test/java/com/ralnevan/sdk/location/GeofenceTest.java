/*
 * Checks the geofence path. Each location sent while geofencing is on makes GeofenceManager fetch
 * the nearest regions and register them with the Play services geofencing API, whose registered
 * ids the test reads; the same ids are stored as the current regions. Transitions reported by Play
 * services go to the server as events, and a boot registers the stored set again. send() waits for
 * the listener and for the manager's updatingGeofencesInProgress flag to clear.
 */
package com.ralnevan.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.api.RalnevanLocation;
import com.ralnevan.stub.server.StubServer;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

/** With geofencing on, sent locations bring the nearby geofences to Play services. */
public class GeofenceTest extends SdkTestCase {

    private String xid;

    @Before
    public void nearbyLocations() throws Exception {
        // Fifteen places in one city and one far away; the server answers the nearest fifteen.
        StringBuilder data = new StringBuilder("{\"locations\": [");
        // Place i sits at latitude 40 + 0.01 i, so near-0 is at 40.00 and near-14 at 40.14, all at
        // longitude -74.0.
        for (int i = 0; i < 15; i++) {
            data.append("{\"regionId\": \"near-").append(i).append("\", \"latitude\": ").append(40 + i * 0.01)
                    .append(", \"longitude\": -74.0, \"radius\": 100},");
        }
        // The far place closes the list, so every near entry can end with a comma.
        data.append("{\"regionId\": \"far\", \"latitude\": 51.5, \"longitude\": -0.07, \"radius\": 100}]}");
        server.stop();
        server = StubServer.start(0, new StringReader(data.toString()));
        Endpoint.getInstance().setCustomEndpoint(server.baseUrl(), server.twoPlusUrl());

        JsonObject registration = new JsonObject();
        registration.addProperty("appKey", "APP_KEY");
        registration.addProperty("registrationID", "REG");
        xid = server.register(registration);
        SdkData.setAppKey(context, "APP_KEY");
        SdkData.setXid(context, xid);

        // A new app: no manager from an earlier one, no geofences on the device.
        Field instance = GeofenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static instance is cleared by reflection, so no manager from an earlier test is
        // reused.
        instance.set(null, null);
        // Called with nulls, here and below, to empty the device's geofences.
        LocationServices.GeofencingApi.removeGeofences(null, (PendingIntent) null);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location("network");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private Set<String> registered() {
        return LocationServices.GeofencingApi.getRegisteredRequestIds();
    }

    /** Sends a location and waits until the send and the geofence update it starts are over. */
    private void send(Location location) throws Exception {
        final AtomicBoolean sent = new AtomicBoolean();
        new RalnevanLocation(context).updateLocation(location, (valid, newLocation) -> sent.set(valid));
        // Both must hold: the location was reported valid and no geofence update is still running.
        host.until(() -> sent.get() && !updating());
    }

    private boolean updating() throws Exception {
        Field updating = GeofenceManager.class.getDeclaredField("updatingGeofencesInProgress");
        updating.setAccessible(true);
        return updating.getBoolean(GeofenceManager.getInstance(context));
    }

    @Test
    public void sentLocationsRegisterNearbyGeofencesAndTransitionsAreReported() throws Exception {
        send(fix(40.0, -74.0));
        // Geofencing is off, so this send registers nothing.
        assertTrue(registered().isEmpty());

        RalnevanLocation.enableGeofencing(context);
        send(fix(40.0, -74.0));
        // From (40.0, -74.0) the nearest fifteen are the city places, so far is left out and
        // near-14 is among the stored regions.
        assertEquals(15, registered().size());
        assertFalse(registered().contains("far"));
        assertTrue(SdkData.getCurrentRegions(context).contains("near-14"));

        // Far away: the farthest of the city is dropped, the far place added.
        send(fix(51.5, -0.07));
        assertEquals(15, registered().size());
        assertTrue(registered().contains("far"));
        assertFalse(registered().contains("near-0"));
        assertFalse(SdkData.getCurrentRegions(context).contains("near-0"));

        // The nearby geofences cannot be had this time: the device keeps those it has.
        Set<String> kept = registered();
        String stored = SdkData.getCurrentRegions(context);
        // Only the second endpoint is moved: the location still reaches the server and counts
        // among the five below, while the geofence fetch fails and nothing changes.
        Endpoint.getInstance().setCustomEndpoint(server.baseUrl(), server.baseUrl() + "/moved");
        send(fix(40.0, -74.0));
        assertEquals(kept, registered());
        assertEquals(stored, SdkData.getCurrentRegions(context));
        Endpoint.getInstance().setCustomEndpoint(server.baseUrl(), server.twoPlusUrl());

        // Play services reports a transition.
        context.startService(new Intent(context, GeofenceIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] {"far"}));
        context.startService(new Intent(context, GeofenceIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] {"near-3"}));
        // Each report is sent before its service is done.
        host.settle();
        assertEquals(2, server.events().size());
        // Each event names the region, the locations service and the transition.
        assertTrue(server.events().toString().contains("\"regionId\":\"far\",\"service\":\"locations\",\"event\":\"enter\""));
        assertTrue(server.events().toString().contains("\"regionId\":\"near-3\",\"service\":\"locations\",\"event\":\"exit\""));

        // A reboot drops the device's geofences; the SDK registers the stored ones again.
        Set<String> before = registered();
        LocationServices.GeofencingApi.removeGeofences(null, (PendingIntent) null);
        // The boot broadcast makes the SDK register the stored regions; the wait needs all 15 back
        // and no update running.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.until(() -> registered().size() == 15 && !updating());
        assertEquals(before, registered());

        // Off again: locations are still sent, but no geofences are fetched.
        RalnevanLocation.disableGeofencing(context);
        LocationServices.GeofencingApi.removeGeofences(null, (PendingIntent) null);
        send(fix(40.0, -74.0));
        assertTrue(registered().isEmpty());
        // Five sends in all, the one made with the moved endpoint included.
        assertEquals(5, server.locationUpdates(xid).size());
    }
}
