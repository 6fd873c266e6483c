/*
 * Schedules the metrics alarm as an inexact repeat on a fixed period and forwards each wake, with
 * its JSON extras, to MetricsIntentService. The empty back-off hooks mean failed sends never
 * stretch the period.
 */
package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

public class MetricsAlarmListener implements AlarmListener
{
    @Override
    public void scheduleAlarms( AlarmManager alarmManager, PendingIntent pendingIntent,
            boolean wakeupNow, Context context )
    {
        // With wakeupNow set, the first fire is immediate; otherwise it comes one period from now.
        long delay = wakeupNow ? 0 : getSchedulingInterval( context );

        // The inexact repeat lets the system batch this alarm with others.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay,
                getSchedulingInterval( context ), pendingIntent );
    }

    @Override
    public void sendWakefulWork( Context context, JSONObject extras )
    {
        WakefulIntentService.sendWakefulWork( context, MetricsIntentService.class,extras);        
    }

    @Override
    public long getMaxAge( Context ctx )
    {
        // Max age equals the period.
        return getSchedulingInterval( ctx );
    }

    @Override
    public String getName()
    {
        return getClass().getName();
    }

    @Override
    public void increaseBackOff( Context context )
    {        
    }

    @Override
    public void cancelBackOff( Context context )
    {
    }
    
    @Override
    public long getSchedulingInterval(Context context)
    {
        // 1000 × 60 × 20 = 1,200,000 ms, which is 20 minutes and fits in an int before it widens
        // to long.
        return 1000 * 60 * 20;
    }

}
