/*
 * Drives the location API against the stub server: a fix handed in directly, a fix simulated by
 * the shadowed LocationManager after a scan is requested, a restarted update service, and the
 * repeating alarm that takes fixes once the device is registered. Each test first registers a
 * device and stores its app key and xid, since the server's per-xid list of updates is what the
 * assertions read. The listener writes into heard, which the tests clear and then wait on.
 */
package com.ralnevan.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.location.LocationUpdateService;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Location fixes, given or taken, reach the server for this device. */
public class RalnevanLocationTest extends SdkTestCase {

    /**
     * heard[0] holds the validity passed to the listener and heard[1] the location; null in
     * heard[0] means no report yet, which is what every wait checks.
     */
    private final Object[] heard = new Object[2];

    private final RalnevanLocation.LocationUpdateListener listener = new RalnevanLocation.LocationUpdateListener() {
        @Override
        public void onUpdateComplete(boolean isLocationValid, Location newLocation) {
            // The location is stored before the flag, so once a waiting test sees heard[0] set,
            // heard[1] already holds the location from the same call.
            heard[1] = newLocation;
            heard[0] = isLocationValid;
        }
    };

    @Before
    public void networkLocationIsOn() {
        // Enabled before every test; the fixes built by fix() all come from this provider.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private String registered() {
        JsonObject registration = new JsonObject();
        registration.addProperty("appKey", "APP_KEY");
        registration.addProperty("registrationID", "REG");
        // The server hands back the xid, and storing it with the same app key makes later sends
        // count against this device.
        String xid = server.register(registration);
        SdkData.setAppKey(context, "APP_KEY");
        SdkData.setXid(context, xid);
        return xid;
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The device's location service reports a fix. */
    private void deviceSees(Location location) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void givenLocationIsSentAndReported() throws Exception {
        final String xid = registered();
        Location location = fix(40.7, -74.0);
        new RalnevanLocation(context).updateLocation(location, listener);
        host.until(() -> heard[0] != null);
        assertEquals(true, heard[0]);
        assertSame(location, heard[1]);
        assertEquals(40.7, server.locationUpdates(xid).get(0).get("lat").getAsDouble(), 0);

        // The server does not know this device.
        SdkData.setXid(context, "unknown");
        // Clearing heard[0] makes the next wait end only on the new report; with an xid the server
        // does not know, the send fails and the listener gets false.
        heard[0] = null;
        new RalnevanLocation(context).updateLocation(location, listener);
        host.until(() -> heard[0] != null);
        assertEquals(false, heard[0]);
    }

    @Test
    public void scannedLocationIsSentOrTimesOut() throws Exception {
        final String xid = registered();
        // Requests a scan with a 10-second timeout; the simulated fix arrives before any looper
        // time passes, so it is sent and reported valid.
        new RalnevanLocation(context).updateLocation(10, listener);
        deviceSees(fix(48.85, 2.35));
        host.until(() -> heard[0] != null);
        assertEquals(true, heard[0]);
        assertEquals(2.35, server.locationUpdates(xid).get(0).get("lng").getAsDouble(), 0);

        heard[0] = null;
        new RalnevanLocation(context).updateLocation(10, listener);
        // No fix this time: running the main looper through the full 10 seconds lets the timeout
        // fire, which reports false with a null location and sends nothing, so the server still
        // holds one update.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(false, heard[0]);
        assertNull(heard[1]);
        assertEquals(1, server.locationUpdates(xid).size());

        // A fix in time is reported once, as sent, even when its send outlasts the timeout.
        heard[0] = null;
        // Holding the server's monitor keeps this fix's send from finishing while 2 seconds of
        // looper time pass the 1-second timeout; heard[0] must stay null because the timeout does
        // not report a fix that arrived in time.
        synchronized (server) {
            new RalnevanLocation(context).updateLocation(1, listener);
            deviceSees(fix(48.85, 2.35));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertNull(heard[0]);
        }
        host.until(() -> heard[0] != null);
        assertEquals(true, heard[0]);
    }

    @Test
    public void updateServiceRestartedInANewProcessEndsAtItsTimeout() throws Exception {
        // The system restarts the sticky service in a new process, where no wake lock was taken.
        Field wakeLock = LocationUpdateService.class.getDeclaredField("wakeLock");
        wakeLock.setAccessible(true);
        // The field is static, so it is set with a null target.
        wakeLock.set(null, null);
        LocationUpdateService service = Robolectric.buildService(LocationUpdateService.class).create().get();
        // The restart is played as a null intent with START_FLAG_RETRY; 25 seconds of looper time,
        // the default timeout the last test reads back, must see the service stop itself.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void repetitiveUpdatesFollowTheAlarmOnceRegistered() throws Exception {
        // Not registered: only the wish is stored.
        RalnevanLocation.enableRepetitiveLocUpdate(context, 30);
        assertTrue(RalnevanLocation.isRepetitiveLocUpdateEnabled(context));
        // No alarm exists for LocationIntentService until the device has an xid.
        assertNull(host.alarmFor(LocationIntentService.class));

        // Registration starts the updates.
        final String xid = registerDevice("APP_KEY", "REG-1");
        assertNotNull(host.alarmFor(LocationIntentService.class));
        // Registration set the alarm and kept the 30-second timeout given while unregistered.
        assertEquals(30, SdkData.getLocationUpdateTimeoutInSecs(context));
        deviceSees(fix(1.0, 2.0));
        host.until(() -> server.locationUpdates(xid).size() == 1);

        // The next firing takes and sends a new fix.
        host.advanceMinutes(15);
        deviceSees(fix(1.5, 2.5));
        host.until(() -> server.locationUpdates(xid).size() == 2);

        RalnevanLocation.disableRepetitiveLocUpdate(context);
        assertFalse(RalnevanLocation.isRepetitiveLocUpdateEnabled(context));
        assertNull(host.alarmFor(LocationIntentService.class));

        // On a registered device, enabling sets the alarm at once.
        RalnevanLocation.enableRepetitiveLocUpdate(context);
        assertNotNull(host.alarmFor(LocationIntentService.class));
        // With no timeout given, enabling stores 25 seconds.
        assertEquals(25, SdkData.getLocationUpdateTimeoutInSecs(context));
    }
}
