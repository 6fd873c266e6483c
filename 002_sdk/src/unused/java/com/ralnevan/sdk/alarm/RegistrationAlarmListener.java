/*
 * Schedules one-shot registration alarms and sends each wake, with its JSON extras, to
 * RegistrationIntentService, which reads REGISTRATION_TYPE to choose the step. The delay follows
 * RegBackOff, which increaseBackOff moves forward and cancelBackOff resets.
 */
package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

public class RegistrationAlarmListener implements AlarmListener
{
    private static final String TAG = "RegistrationAlarmListener";
    /**
     * The extras key whose value must be a RegistrationType name for RegistrationIntentService to
     * act.
     */
    public static final String REGISTRATION_TYPE = "REGISTRATION_TYPE";
    
    public enum RegistrationType {
        RALNEVAN_UPDATE,C2DM_REGISTRATION,RALNEVAN_REGISTRATION
    }

    public void scheduleAlarms( AlarmManager alarmManager, PendingIntent pendingIntent,
            boolean wakeupNow, Context context )
    {
        // With wakeupNow set, the delay is zero; otherwise it is the current RegBackOff delay.
        long delay = wakeupNow ? 0 : getSchedulingInterval( context );

        // This is a one-shot alarm, so each retry must be scheduled again.
        alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime()+delay, pendingIntent);
    }

    public void sendWakefulWork( Context context, JSONObject extras )
    {
        WakefulIntentService.sendWakefulWork( context, RegistrationIntentService.class,
                extras);
    }

    public long getMaxAge( Context ctx )
    {
        // Max age follows the current back-off delay.
        return getSchedulingInterval( ctx );
    }

    public String getName()
    {
        return getClass().getName();
    }

    public void increaseBackOff( Context context )
    {
        Logger.i( TAG, "---- Increase registration backoff ----" );
        new RegBackOff( context ).increaseBackoff();
    }

    @Override
    public void cancelBackOff( Context context )
    {
        Logger.i( TAG, "---- Cancel registration backoff ----" );
        new RegBackOff( context ).resetBackOff();

    }
        
    private class RegBackOff extends BackOff
    {
        RegBackOff( Context ctx )
        {
            super( ctx );
            
        }
        
        @Override
        public long[] getBackOffTimeInMin()
        {
            // These are the same nine minute steps, 1 to 90, that the tag back-off uses.
            return new long[] { 1, 1, 2, 5, 10, 20, 30, 60, 90 };
        }

        @Override
        public String getClassName()
        {
            // This name string sets this schedule apart from the "TagBackOff" ones.
            return "RegBackOff";
        }        
    }

    public long getSchedulingInterval( Context context )
    {
        // A fresh RegBackOff is built on each call, so no back-off state is held in this listener.
        return new RegBackOff( context ).getBackoffInMs();
    }
}
