/*
 * Handles queued tag actions. The queue passes one item's string extras to onQueueTrigger, which
 * dispatches to RalnevanTagManager, and the boolean result is handed back to QueueAlarmListener.
 * Retries use one-shot alarms whose delay comes from TagBackOff; increaseBackOff moves that
 * schedule forward and cancelBackOff resets it.
 */
package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.queue.QueueManger;
import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.QueueAlarmListener;

import java.util.Map;

/**
 * Runs one queued tag action. It reads "tag" and TAG_ACTION_TYPE from the extras; the tag queue
 * hears whether it succeeded.
 */
public class TagIntentService extends QueueAlarmListener
{
    private static final String TAG = "TagIntentService";
    /**
     * The value stored under this key is the name() of a TagActionType.
     */
    public static final String TAG_ACTION_TYPE = "TAG_ACTION_TYPE";
    
    public enum TagActionType {
        ADD_TAG,UNTAG 
    }

    public TagIntentService(String name)
    {
        super(name);
    }

    public TagIntentService()
    {
        super(TagIntentService.class.getName());
    }

    @Override
    public void scheduleAlarms( Context context, AlarmManager alarmManager, PendingIntent pendingIntent,
            boolean restart )
    {
        // With restart set, the delay is zero; otherwise it is the current TagBackOff delay.
        long delay = restart ? 0 : getSchedulingInterval( context );

        // set is one-shot, so every later attempt needs a fresh call to schedule it.
        alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime()+delay, pendingIntent);
    }

    /**
     * Null extras or a missing key count as a failed attempt.
     */
    @Override
    public boolean onQueueTrigger(Context ctx, Map<String, String> extras)
    {
        if(extras == null || extras.get("tag") == null || extras.get(TAG_ACTION_TYPE) == null)
        {
            return false;
        }
        String tag = extras.get("tag");
        String tagAction = extras.get(TAG_ACTION_TYPE);
            
        // Actions are matched by enum name text; a value that matches neither name falls through
        // to false.
        if(tagAction.equals(TagActionType.ADD_TAG.name()))
        {
            // Adding runs only while the registration queue is empty. Otherwise the attempt
            // fails and is retried after the back-off.
            if(RalnevanTagManager.isUpdateQueueEmpty(ctx))
            {
                return RalnevanTagManager.addTag(ctx, tag);
            }
            Logger.i(TAG, "||||| Tag faild update in progress |||||");
            return false;
        }
        else if(tagAction.equals(TagActionType.UNTAG.name()))
        {
            // unTag does its own registration-queue check.
            return RalnevanTagManager.unTag(ctx, tag);
        }
        return false;
    }

    @Override
    public QueueManger getQueueManger(Context context)
    {
        // Each call builds a new manager over the given context; none is cached here.
        return new TagQueueManger(context);
    }

    @Override
    public long getMaxAge( Context ctx )
    {
        // Max age follows the current back-off delay, so it grows as failures raise the back-off.
        return getSchedulingInterval( ctx );
    }

    @Override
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
        // A fresh TagBackOff is built on each call, so no back-off state is held in this service.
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
            // Nine delays in minutes, rising from 1 to 90, read by BackOff.
            return new long[] { 1, 1, 2, 5, 10, 20, 30, 60, 90 };
        }

        @Override
        public String getClassName()
        {
            // The same name string is used by the TagBackOff in TagAlarmListener.
            return "TagBackOff";
        }        
    }
}
