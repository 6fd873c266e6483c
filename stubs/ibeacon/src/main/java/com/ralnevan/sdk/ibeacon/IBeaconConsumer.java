/*
 * Stand-in for the Bluetooth iBeacon library and device (IBeaconConsumer): only the members the SDK's
 * BeaconService calls. Seeing beacons is the host's part: it calls the consumer and the notifiers.
 */
package com.ralnevan.sdk.ibeacon;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
}
