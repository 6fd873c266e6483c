/*
 * Stand-in for the Bluetooth iBeacon library and device (RangeNotifier): only the members the SDK's
 * BeaconService calls. Seeing beacons is the host's part: it calls the consumer and the notifiers.
 */
package com.ralnevan.sdk.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
