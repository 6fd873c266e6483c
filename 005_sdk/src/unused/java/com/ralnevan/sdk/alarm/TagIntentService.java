/*
 * Runs a tag change in the background: the payload carries a tag name and a TAG_ACTION_TYPE whose
 * value must equal a TagActionType enum name, and that name chooses whether ApiClient adds or
 * removes the tag.
 */
package com.ralnevan.sdk.alarm;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class TagIntentService extends WakefulIntentService{

    public TagIntentService(String name) {
        super(name);
    }

    /**
     * Android creates services through a no-argument constructor.
     */
    public TagIntentService() {
        super(TagIntentService.class.getName());
    }

    @Override
    protected void doWakefulWork(Intent intent, JSONObject tagData) {
        Context context = getApplicationContext();

        try {
            if (tagData == null) {
                return;
            }
            // getString throws JSONException when either key is missing; it is caught below, so
            // that payload is dropped with no request, and any unrecognised type is ignored as
            // well.
            String tag = tagData.getString("tag");
            String executionType = tagData.getString("TAG_ACTION_TYPE");
            if (executionType.equals(TagAction.TagActionType.ADD_TAG.name())) {
                ApiClient.addTag(context, tag);
            } else if (executionType.equals(TagAction.TagActionType.UNTAG.name())) {
                ApiClient.removeTag(context, tag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
