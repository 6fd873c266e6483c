/*
 * Schedules periodic location work as an exact repeating wakeup at SdkData's location interval,
 * and hands each wake to LocationIntentService through WakefulIntentService.sendWakefulWork. The
 * back-off hooks are empty, so failures never change the period.
 */
package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

public class LocationAlarmListener implements AlarmListener
{
    public void scheduleAlarms( AlarmManager alarmManager, PendingIntent pendingIntent,
            boolean wakeupNow, Context context )
    {
        long interval = getSchedulingInterval( context );
        // With wakeupNow set, the first fire is immediate; otherwise it comes one interval from
        // now.
        long delay = wakeupNow ? 0 : interval;

        // setRepeating requests exact repeats, unlike the inexact metrics alarm; the period equals
        // the interval.
        alarmManager.setRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + delay, interval, pendingIntent);
    }

    public void sendWakefulWork( Context context, JSONObject extras )
    {
        WakefulIntentService.sendWakefulWork( context, LocationIntentService.class,extras);
    }

    public long getMaxAge( Context ctx )
    {
        return getSchedulingInterval( ctx );
    }

    public String getName()
    {
        // This uses the runtime class name, so a subclass reports its own name.
        return getClass().getName();
    }

    public void increaseBackOff( Context context )
    {
    }

    @Override
    public void cancelBackOff( Context context )
    {

    }

    public long getSchedulingInterval( Context context )
    {
        return SdkData.getLocationInterval( context );
    }
}
