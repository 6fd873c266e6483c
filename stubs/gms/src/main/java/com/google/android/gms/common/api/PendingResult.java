/*
 * Stand-in for Google Play services' PendingResult: only the members the SDK's geofencing calls.
 * Connecting succeeds, and geofences added or removed are remembered here in memory.
 */
package com.google.android.gms.common.api;

/** The result is already there: the callback runs at once. */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        // Play services deliver the result later on the main thread.
        callback.onResult(result);
    }
}
