/*
 * Stand-in for Google Play services' LocationStatusCodes: only the members the SDK's geofencing calls.
 * Connecting succeeds, and geofences added or removed are remembered here in memory.
 */
package com.google.android.gms.location;

public final class LocationStatusCodes {
    public static final int SUCCESS = 0;

    private LocationStatusCodes() {
    }
}
