package com.ralnevan.sdk.alarm;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class TagIntentService extends WakefulIntentService {
    public TagIntentService(String name) {
        super(name);
    }

    public TagIntentService() {
        super(TagIntentService.class.getName());
    }

    @Override
    protected void doWakefulWork(Intent intent, JSONObject extras) {
        final Context context = getApplicationContext();
        try {
            if (extras == null) {
                return;
            }

            String tag = extras.getString("tag");
            String type = extras.getString("TAG_ACTION_TYPE");
            if (type.equals(TagAlarmListener.TagAction.ADD_TAG.name())) {
                MetricsTagAlarmListener.addTag(context, tag);

            } else {
                if (type.equals(TagAlarmListener.TagAction.UNTAG.name())) {
                    MetricsTagAlarmListener.removeTag(context, tag);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
