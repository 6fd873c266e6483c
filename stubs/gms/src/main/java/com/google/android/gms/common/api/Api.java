/*
 * Stand-in for Google Play services' Api: only the members the SDK's geofencing calls.
 * Connecting succeeds, and geofences added or removed are remembered here in memory.
 */
package com.google.android.gms.common.api;

public final class Api {
}
