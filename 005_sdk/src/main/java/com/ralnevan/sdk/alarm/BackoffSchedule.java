package com.ralnevan.sdk.alarm;

import android.content.Context;

import com.ralnevan.sdk.Preferences;

public abstract class BackoffSchedule {
    private Context context;

    public abstract String getKeyPrefix();
    public abstract long[] getIntervals();

    BackoffSchedule(Context context) {
        this.context = context;
    }

    /**
     * Return the current delay in millis.
     */
    public final long getCurrentDelay() {
        int idx = getIndex();
        long[] intervals = getIntervals();
        long today = intervals[idx] * 60l * 1000l;
        return today;
    }

    /**
     * Return the pref key to use for storing the index.
     */
    private String getIndexKey() {
        return getKeyPrefix() + "_Index";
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
    public final void resetIndex() {
        Preferences.setInt(context, getIndexKey(), 0);
    }

    /**
     * Advance the schedule to the next delay.
     */
    public final void advanceIndex() {
        int oldIndex = getIndex();
        int newIndex = oldIndex;
        if (oldIndex < getIntervals().length - 1) {
            newIndex++;
        }
        Preferences.setInt(context, getIndexKey(), newIndex);
    }
}
