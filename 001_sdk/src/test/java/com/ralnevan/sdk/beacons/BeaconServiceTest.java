/*
 * Drives the beacon service by calling the beacon manager's notifiers by hand. The stub server
 * serves three rules, two under major 1 and one under major 2, and the tests check which regions
 * are monitored, which visit events reach the server and which local broadcasts the app receives.
 * Starting monitors one app-wide region. Ranging a beacon inside it fetches the rules for that
 * beacon's major. Each rule region is then monitored and ranged against its radius, and the
 * regions of a major are dropped once none of them is still inside.
 */
package com.ralnevan.sdk.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.ibeacon.IBeacon;
import com.ralnevan.sdk.ibeacon.IBeaconManager;
import com.ralnevan.sdk.ibeacon.MonitorNotifier;
import com.ralnevan.sdk.ibeacon.Region;
import com.ralnevan.stub.server.StubServer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** BeaconService watches the app's UUID, fetches the rules per major and reports the visits. */
public class BeaconServiceTest extends SdkTestCase {

    /**
     * The app's proximity UUID; every beacon built in these tests carries it.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * Collects the action of each local broadcast the SDK sends, in arrival order.
     */
    private final List<String> local = Collections.synchronizedList(new ArrayList<String>());
    private IBeaconManager device;

    @Before
    public void setUp() throws Exception {
        // The stock server is swapped for one whose data holds the beacon rules, and the endpoint
        // is pointed at it before the device registers.
        server.stop();
        server = StubServer.start(0, new StringReader("{\"beacons\": ["
                + "{\"beaconRegionId\": \"entrance\", \"major\": 1, \"minor\": 1, \"radius\": 2.0, \"dwell\": 1},"
                + "{\"beaconRegionId\": \"checkout\", \"major\": 1, \"minor\": 2, \"radius\": 1.5, \"dwell\": 60},"
                + "{\"beaconRegionId\": \"warehouse\", \"major\": 2, \"minor\": 1, \"radius\": 5.0, \"dwell\": 30}]}"));
        Endpoint.getInstance().setCustomEndpoint(server.baseUrl(), server.twoPlusUrl());
        JsonObject registration = new JsonObject();
        registration.addProperty("appKey", "APP_KEY");
        registration.addProperty("registrationID", "REG");
        SdkData.setXid(context, server.register(registration));
        SdkData.setAppKey(context, "APP_KEY");

        device = IBeaconManager.getInstanceForApplication(context);
        // Any monitored region left over is dropped, so each test starts with none.
        for (Region region : device.getMonitoredRegions()) {
            device.stopMonitoringBeaconsInRegion(region);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"xStartMonitoringBeaconRegion", "xStopMonitoringBeaconRegion",
                "xEnterBeaconRegion", "xExitBeaconRegion", "xEnteredBeaconRegionRadius", "xSentBeaconDwell",
                "xExitWithDwellBeaconRegionRadius", "xExitWithoutDwellBeaconRegionRadius"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                local.add(intent.getAction());
            }
        }, filter);
    }

    /** The beacon library's service connects to the running BeaconService. */
    private void start() throws Exception {
        RalnevanSDK.startIBeacon(context, UUID);
        // Settling before and after makes the service run before it connects and lets its
        // monitoring calls finish afterward.
        host.settle();
        device.getConsumer().onIBeaconServiceConnect();
        host.settle();
    }

    private Region monitored(String uniqueId) {
        for (Region region : device.getMonitoredRegions()) {
            if (region.getUniqueId().equals(uniqueId)) {
                return region;
            }
        }
        return null;
    }

    /** The device ranges one beacon of the region at this distance. */
    private void range(Region region, double distance) throws Exception {
        device.getRangeNotifier().didRangeBeaconsInRegion(Collections.singletonList(
                new IBeacon(UUID, region.getMajor(), region.getMinor(), distance)), region);
        host.settle();
    }

    private List<String> events() {
        List<String> events = new ArrayList<String>();
        for (JsonObject event : server.events()) {
            // Each event becomes "event regionId", e.g. "enter entrance".
            events.add(event.get("event").getAsString() + " " + event.get("beaconRegionId").getAsString());
        }
        return events;
    }

    @Test
    public void startMonitorsTheAppUuidAndStops() throws Exception {
        start();
        Region global = monitored("GlobalUUID");
        assertEquals(UUID, global.getProximityUuid());
        // No major: the region covers every beacon with the app's UUID.
        assertNull(global.getMajor());
        assertTrue(local.contains("xStartMonitoringBeaconRegion"));

        RalnevanSDK.stopIBeacon(context);
        host.settle();
        // Stopping ends the service and clears every monitored region, the app-wide one included.
        assertNull(host.running(BeaconService.class));
        assertTrue(device.getMonitoredRegions().isEmpty());

        // With no UUID set, the service stops itself; any broadcast to BeaconReceiver restarts it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receiver; the service it started is BeaconService, and settling lets it run and
        // stop itself, since stopping left no UUID.
        ShadowLooper.idleMainLooper();
        assertEquals(BeaconService.class.getName(),
                shadowOf(context).peekNextStartedService().getComponent().getClassName());
        host.settle();
        assertNull(host.running(BeaconService.class));
    }

    @Test
    public void visitsOfTheRuleRegionsAreReportedToServerAndApp() throws Exception {
        start();
        Region global = monitored("GlobalUUID");

        // The device enters the app-wide region and ranges a beacon of major 1: its rules are fetched.
        device.getMonitorNotifier().didDetermineStateForRegion(MonitorNotifier.INSIDE, global);
        // A distance of 4.0 is outside every radius; the beacon only selects major 1, so
        // warehouse, under major 2, is never monitored.
        device.getRangeNotifier().didRangeBeaconsInRegion(Collections.singletonList(new IBeacon(UUID, 1, 1, 4.0)), global);
        host.until(() -> monitored("entrance") != null && monitored("checkout") != null);
        assertNull(monitored("warehouse"));
        final Region entrance = monitored("entrance");
        Region checkout = monitored("checkout");

        // Both rule regions are reported as entered before ranging starts.
        device.getMonitorNotifier().didDetermineStateForRegion(MonitorNotifier.INSIDE, entrance);
        device.getMonitorNotifier().didDetermineStateForRegion(MonitorNotifier.INSIDE, checkout);
        // 1.0 is within entrance's radius of 2.0, so the first server event is enter.
        range(entrance, 1.0);
        host.until(() -> events().equals(Arrays.asList("enter entrance")));
        // An unknown distance reuses the last one: still inside, and after the dwell time, dwell.
        Thread.sleep(2100);
        range(entrance, -1);
        host.until(() -> events().size() == 2);
        // 3.0 is past the radius of 2.0: an exit after dwelling. For checkout, 1.0 is within 1.5,
        // an enter; 2.0 is past it long before the dwell of 60, an exit without dwell.
        range(entrance, 3.0);
        range(checkout, 1.0);
        range(checkout, 2.0);
        host.until(() -> events().size() == 5);
        assertEquals(Arrays.asList("enter entrance", "dwell entrance", "exitWithDwell entrance",
                "enter checkout", "exitWithoutDwell checkout"), events());
        for (String action : new String[] {"xEnterBeaconRegion", "xEnteredBeaconRegionRadius", "xSentBeaconDwell",
                "xExitWithDwellBeaconRegionRadius", "xExitWithoutDwellBeaconRegionRadius"}) {
            assertTrue(action, local.contains(action));
        }

        // Leaving the last region of major 1 stops watching that major.
        device.getMonitorNotifier().didDetermineStateForRegion(MonitorNotifier.OUTSIDE, entrance);
        // Checkout, also under major 1, is still inside, so major 1's regions stay monitored.
        assertNotNull(monitored("checkout"));
        device.getMonitorNotifier().didDetermineStateForRegion(MonitorNotifier.OUTSIDE, checkout);
        host.settle();
        // With no major-1 region left inside, only the app-wide region remains.
        assertEquals(Collections.singletonList(global), new ArrayList<Region>(device.getMonitoredRegions()));
        assertTrue(local.contains("xStopMonitoringBeaconRegion"));
        assertTrue(local.contains("xExitBeaconRegion"));
    }
}
