package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.location.LocationUpdateService;
import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.Map;

/**
 * Takes a fix and sends it on each location alarm. Its period is the stored location interval,
 * and it has no back-off.
 */
public class LocationIntentService extends WakefulIntentService implements AlarmListener {
    public LocationIntentService(String name) {
        super(name);
    }

    public LocationIntentService() {
        super(LocationIntentService.class.getName());
    }

    @Override
    protected void doWakefulWork(Intent intent, Map<String, String> extras) {
        LocationUpdateService.updateLocation(getApplicationContext());
    }

    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean restart) {
        long interval = SdkData.getLocationInterval(context);
        // With restart the first alarm fires at once; otherwise it waits one full interval.
        // Later firings always repeat every interval.
        long delay = restart ? 0 : interval;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, interval, pendingIntent);
    }

    @Override
    public long getMaxAge(Context context) {
        return SdkData.getLocationInterval(context);
    }

    @Override
    public void increaseBackOff(Context context) {
    }

    @Override
    public void cancelBackOff(Context context) {
    }
}
