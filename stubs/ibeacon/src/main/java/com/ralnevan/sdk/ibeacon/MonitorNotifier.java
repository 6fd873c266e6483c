/*
 * Stand-in for the Bluetooth iBeacon library and device (MonitorNotifier): only the members the SDK's
 * BeaconService calls. Seeing beacons is the host's part: it calls the consumer and the notifiers.
 */
package com.ralnevan.sdk.ibeacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
