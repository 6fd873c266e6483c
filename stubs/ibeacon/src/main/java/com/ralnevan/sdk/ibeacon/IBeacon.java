/*
 * Stand-in for the Bluetooth iBeacon library and device (IBeacon): only the members the SDK's
 * BeaconService calls. Seeing beacons is the host's part: it calls the consumer and the notifiers.
 */
package com.ralnevan.sdk.ibeacon;

/** One beacon seen by the device; accuracy is its distance in metres, -1 when unknown. */
public class IBeacon implements java.io.Serializable {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private double accuracy = -1;

    public IBeacon(String proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public IBeacon(String proximityUuid, int major, int minor, double accuracy) {
        this(proximityUuid, major, minor);
        this.accuracy = accuracy;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public double getAccuracy() {
        return accuracy;
    }
}
