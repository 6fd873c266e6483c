/*
 * Keeps a stepwise retry schedule whose position survives restarts, because it is stored in
 * Preferences under the subclass's class name. Subclasses supply the delay table in minutes.
 * getBackoffInMs reads the current step, increaseBackoff moves one step on, and resetBackOff goes
 * back to the first step.
 */
package com.ralnevan.sdk.alarm;

import android.content.Context;

import com.ralnevan.sdk.Preferences;

public abstract class BackOff {
    private Context context;

    public abstract String getClassName();
    public abstract long[] getBackOffTimeInMin();

    BackOff(Context context) {
        this.context = context;
    }

    /**
     * Return the current delay in millis.
     */
    public final long getBackoffInMs() {
        int idx = getIndex();
        long[] intervals = getBackOffTimeInMin();
        // For example, a table {1, 5, 30} at index 1 gives 5 * 60 * 1000 = 300000 ms. The long
        // multipliers keep large minute values from overflowing an int.
        return intervals[idx] * 60L * 1000L;
    }

    /**
     * Return the pref key to use for storing the index.
     */
    private String getIndexKey() {
        return getClassName() + "_Index";
    }

    /**
     * Return the current index of the schedule.
     */
    private int getIndex() {
        return Preferences.getInt(context, getIndexKey(), 0);
    }

    /**
     * Reset the current schedule back to the beginning.
     */
    public final void resetBackOff() {
        Preferences.setInt(context, getIndexKey(), 0);
    }

    /**
     * Advance the schedule to the next delay.
     */
    public final void increaseBackoff() {
        int oldIndex = getIndex();
        int newIndex = oldIndex;
        // Stops at the last entry, so once reached the delay stays at the value with the highest
        // index.
        if (oldIndex < getBackOffTimeInMin().length - 1) {
            newIndex++;
        }
        Preferences.setInt(context, getIndexKey(), newIndex);
    }
}
