/*
 * Schedules one-shot tag alarms whose delay comes from TagBackOff and forwards each wake, with its
 * JSON extras, to TagIntentService. The action key and the enum names are identical to those in
 * TagIntentService, so extras queued with either set of constants carry the same strings.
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

public class TagAlarmListener implements AlarmListener
{
    private static final String TAG = "TagAlarmListener"; 
    /**
     * This is the same string as TagIntentService.TAG_ACTION_TYPE; its value is a TagActionType
     * name such as "ADD_TAG".
     */
    public static final String TAG_ACTION_TYPE = "TAG_ACTION_TYPE";
    
    public enum TagActionType {
        ADD_TAG,UNTAG 
    }
    

    public void scheduleAlarms( AlarmManager alarmManager, PendingIntent pendingIntent,
            boolean wakeupNow, Context context )
    {
        // With wakeupNow set, the delay is zero; otherwise it is the current TagBackOff delay.
        long delay = wakeupNow ? 0 : getSchedulingInterval( context );

        alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+delay, pendingIntent);
    }

    public void sendWakefulWork( Context context, JSONObject extras )
    {
        // The extras go through unchanged, so they must already hold "tag" and TAG_ACTION_TYPE.
        WakefulIntentService.sendWakefulWork( context, TagIntentService.class, extras);        
    }

    public long getMaxAge( Context ctx )
    {
        // Max age follows the back-off delay, so it grows after failures.
        return getSchedulingInterval( ctx );
    }

    public String getName()
    {
        return getClass().getName();
    }

    public void increaseBackOff( Context context )
    {
        Logger.i(TAG,"---- Increase tag backoff ----");
        new TagBackOff(context).increaseBackoff();
    }

    @Override
    public void cancelBackOff( Context context )
    {
        Logger.i(TAG,"---- Cancel tag backoff ----");
        new TagBackOff(context).resetBackOff();
    }

    public long getSchedulingInterval(Context context)
    {
        // A fresh TagBackOff is built on each call; no state is held in this listener.
        return new TagBackOff(context).getBackoffInMs();
    }
    
    private class TagBackOff extends BackOff
    {

        TagBackOff( Context ctx )
        {
            super( ctx );
            
        }
        
        @Override
        public long[] getBackOffTimeInMin()
        {
            // These are the same nine minute steps, 1 to 90, as the TagBackOff in
            // TagIntentService.
            return new long[] { 1, 1, 2, 5, 10, 20, 30, 60, 90 };
        }

        @Override
        public String getClassName()
        {
            // This matches the name string returned by the TagBackOff in TagIntentService.
            return "TagBackOff";
        }        
    }

}
