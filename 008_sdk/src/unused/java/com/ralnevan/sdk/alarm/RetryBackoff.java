package com.ralnevan.sdk.alarm;

import android.content.Context;

import com.ralnevan.sdk.SdkCore;

/**
 * Holds the backoff intervals for failed attempts; the current step is kept in the preferences.
 */
public abstract class RetryBackoff {

    private Context context;

    RetryBackoff(Context context) {
        this.context = context;
    }

    /**
     * Returns the backoff intervals in minutes.
     */
    public abstract long[] getIntervals();

    /**
     * Returns the prefix that all of the preferences for this backoff start with.
     * 
     * @return the prefix which will always be the same for this backoff type.
     */
    public abstract String getKeyPrefix();

    public final long getCurrentDelay() {
        int index = getIndex();
        return getIntervals()[index] *
                /* seconds per minute */60 * /* milliseconds per second */1000;
    }

    private String getIndexKey() {
        return getKeyPrefix() + "_Index";
    }

    private int getIndex() {
        return SdkCore.getIntPref(context, getIndexKey(), 0);
    }

    public final void reset() {
        SdkCore.setIntPref(context, getIndexKey(), 0);
    }

    public final void advance() {
        int index = getIndex();
        if (index < getIntervals().length - 1) {
            index++;
        }
        SdkCore.setIntPref(context, getIndexKey(), index);
    }
}
