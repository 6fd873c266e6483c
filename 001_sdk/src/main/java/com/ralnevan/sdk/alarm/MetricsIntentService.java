/*
 * Wakes on a repeating alarm and flushes stored stats through RalnevanMetricsManager on the
 * application context. The first-fire delay, the repeat period and the max age all come from
 * SdkData.getMetricsInterval(), so changing that one value moves all three together.
 */
package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.Map;

/**
 * Runs on each metrics alarm and sends every stored stat. The extras are ignored. The alarm
 * repeats on a fixed 20-minute period and has no back-off.
 */
public class MetricsIntentService extends WakefulIntentService implements AlarmListener
{
    public MetricsIntentService( String name )
    {
        super( name );
    }

    public MetricsIntentService()
    {
        // Android creates services through the no-argument constructor; the class name becomes the
        // worker thread's name.
        super( MetricsIntentService.class.getName() );
    }

    @Override
    protected void doWakefulWork( Intent intent, Map<String, String> extras )
    {
        RalnevanMetricsManager.sendAllStats( getApplicationContext() );
    }

    @Override
    public void scheduleAlarms( Context context, AlarmManager alarmManager, PendingIntent pendingIntent,
            boolean restart )
    {
        // With restart set, the alarm fires at once; otherwise the first run comes one full
        // interval from now, and later runs follow at the same period.
        long delay = restart ? 0 : SdkData.getMetricsInterval();

        // The inexact variant lets the system batch wakeups; ELAPSED_REALTIME_WAKEUP counts from
        // boot, so wall-clock changes do not shift it, and it wakes a sleeping device.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay,
                SdkData.getMetricsInterval(), pendingIntent );
    }

    @Override
    public long getMaxAge( Context ctx )
    {
        // Max age matches the repeat period.
        return SdkData.getMetricsInterval();
    }

    @Override
    public void increaseBackOff( Context context )
    {        
    }

    @Override
    public void cancelBackOff( Context context )
    {
    }
}
