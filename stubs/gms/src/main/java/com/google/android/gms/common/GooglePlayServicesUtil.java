/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: only the members the SDK's geofencing calls.
 * Connecting succeeds, and geofences added or removed are remembered here in memory.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Play services are always there in this stand-in. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Play services itself can also return codes such as SERVICE_MISSING.
        return ConnectionResult.SUCCESS;
    }
}
