package com.ralnevan.sdk.alarm;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one queued tag action. It reads "tag" and TAG_ACTION_TYPE from the extras.
 */
public class TagIntentService extends WakefulIntentService
{
    private static final String TAG = "TagIntentService";

    public TagIntentService(String s)
    {
        super(s);
    }

    public TagIntentService()
    {
        super(TagIntentService.class.getName());
    }

    @Override
    protected void doWakefulWork(Intent intent, JSONObject extras)
    {
        String tag;        
        Context ctx = getApplicationContext();
        
        try {                
            // Null extras return without reporting success or failure to the tag queue.
            if(extras == null)
            {
                return;
            }
            // A missing key throws JSONException, which is only printed, so no queue result is
            // reported either.
            tag = extras.getString("tag");
            String tagAction = extras.getString(TagAlarmListener.TAG_ACTION_TYPE);
            
            if(tagAction.equals(TagAlarmListener.TagActionType.ADD_TAG.name()))
            {
                // Adding runs only while the registration queue is empty. Otherwise the attempt is
                // reported to the tag queue as failed.
                if(RalnevanTagManager.isUpdateQueueEmpty(ctx))
                {
                    if(RalnevanTagManager.addTag(ctx, tag))
                    {
                        new TagQueueManger(ctx).success();                        
                    }
                    else
                    {
                        new TagQueueManger(ctx).failed();
                    }                    
                }
                else
                {
                    Logger.i(TAG, "||||| Tag faild update in progress |||||");
                    new TagQueueManger(ctx).failed();
                }                
            }
            else if(tagAction.equals(TagAlarmListener.TagActionType.UNTAG.name()))
            {
                // unTag does its own registration-queue check and reports success or failure to
                // the tag queue itself.
                RalnevanTagManager.unTag(ctx, tag);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();            
        }

    }
}
