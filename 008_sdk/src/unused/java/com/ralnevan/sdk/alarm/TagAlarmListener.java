package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.logging.Logger;
import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

public final class TagAlarmListener implements AlarmListener {
    public static enum TagAction {
        ADD_TAG, UNTAG

    }

    @Override
    public final void scheduleAlarm(AlarmManager am, PendingIntent pi, boolean force, Context c) {
        long delay = force ? 0 : getBackoffDelay(c);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
    }

    @Override
    public final void onAlarm(Context c, JSONObject extras) {
        WakefulIntentService.sendWakefulWork(c, TagIntentService.class, extras);
    }

    @Override
    public final long getMaxAge(Context c) {
        return getBackoffDelay(c);
    }

    @Override
    public final String getName2() {
        return this.getClass().getName();
    }

    private long getBackoffDelay(Context context) {
        return new TagBackoff(context).getCurrentDelay();
    }

    @Override
    public final void onEnable(Context c) {
        Logger.info("TagAlarmListener", "---- Increase tag backoff ----");
        new TagBackoff(c).advance();
    }

    @Override
    public final void onDisable(Context c) {
        Logger.info("TagAlarmListener", "---- Cancel tag backoff ----");
        new TagBackoff(c).reset();
    }

    final class TagBackoff extends RetryBackoff {
        TagBackoff(Context context) {
            super(context);
        }

        @Override
        public final long[] getIntervals() {
            return new long[] { 1, 1, 2, 5, 10, 20, 30, 60, 90 /* minutes */
            };
        }

        @Override
        public final String getKeyPrefix() {
            return "TagBackOff";
        }
    }

}
