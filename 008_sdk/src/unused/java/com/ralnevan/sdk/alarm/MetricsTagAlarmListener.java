package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.SdkCore;
import com.ralnevan.sdk.SdkSettings;
import com.ralnevan.sdk.logging.HttpResponse;
import com.ralnevan.sdk.logging.Logger;
import com.ralnevan.sdk.registration.RegistrationQueueManager;
import com.ralnevan.sdk.registration.TagQueueManager;
import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsTagAlarmListener implements AlarmListener {

    @Override
    public final void scheduleAlarm(AlarmManager am, PendingIntent pi, boolean force, Context c) {
        long maxDelay = getMaxAge(c);
        long delay = force ? 0 : maxDelay;

        // Starting the alarm service
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + delay, maxDelay, pi);
    }

    @Override
    public final void onAlarm(Context c, JSONObject extras) {
        WakefulIntentService.sendWakefulWork(c, MetricsIntentService.class, extras);
    }

    @Override
    public final long getMaxAge(Context c) {
        return AlarmManager.INTERVAL_HOUR / 3;
    }

    @Override
    public final String getName2() {
        return this.getClass().getName();
    }

    @Override
    public final void onEnable(Context c) {
    }

    @Override
    public final void onDisable(Context c) {
    }

    public static String parseXid(HttpResponse response) {
        String xid = null;
        try {
            JSONObject jsonObjRes = new JSONObject(response.getServerResponseMessage());
            xid = jsonObjRes.getString("xid");
        } catch (JSONException e) {
            Logger.error(
                "RalnevanRegistrationManagerJSON Exception in reg response: " + "HttpCode:"
                        + response.getResponseCode() + " ,HttpResponseMsg: "
                        + response.getResponseMessage(), e.getMessage());
        }
        return xid;
    }

    public static void addTag(Context context, String tag) {
        Logger.info("RalnevanTagManager", "---- adding tag: " + tag);
        String[] tags = { tag };
        if (isNotUpdating(context)) {
            boolean success = false;
            if (SdkSettings.getXid(context) != null && tags.length > 0) {
                HttpResponse response;
                String xid = SdkSettings.getXid(context);
                String appKey = SdkSettings.getAppKey(context);
                try {
                    Logger.debug("RalnevanTagManager", "Adding tag/s = " + tags + " with xid = "
                            + SdkSettings.getXid(context) + " and appKey " + appKey);
                    String url = "https://sdk.api.pushservice.example/2.0/tags/" + xid + "/addtag?appKey="
                            + appKey + buildTagParams(tags);
                    Logger.debug("RalnevanTagManager", "Tag query: " + url);
                    response = SdkCore.fetchUrl(url);
                    Logger.debug("RalnevanTagManager", "Response from add tag is : "
                            + response.toString());
                    if (response.getResponseCode() == 204) {
                        success = true;
                    }
                } catch (MalformedURLException e) {
                    Logger.errorWithCause("RalnevanTagManager", "Tag faild", e);
                } catch (IOException e) {
                    Logger.errorWithCause("RalnevanTagManager", "Tag faild", e);
                }
            }
            if (success) {
                new TagQueueManager(context).onTaskSucceeded();
            } else {
                new TagQueueManager(context).onTaskFailed();

            }
        } else {
            Logger.info("RalnevanTagManager", "||||| Tag faild update in progress |||||");
            new TagQueueManager(context).onTaskFailed();
        }
    }

    private static boolean isNotUpdating(Context context) {
        return RegistrationQueueManager.getInstance(context).onTaskFailed() <= 0;
    }

    public static void removeTag(Context context, String tag) {
        Logger.info("RalnevanTagManager", "---- unTag: " + tag);

        String[] tags = { tag };
        if (isNotUpdating(context)) {
            boolean success = false;
            if (SdkSettings.getXid(context) != null && tags.length > 0) {
                HttpResponse response;
                String url = "https://sdk.api.pushservice.example/2.0/tags/" + SdkSettings.getXid(context)
                        + "/untag?appKey=" + SdkSettings.getAppKey(context)
                        + buildTagParams(tags);
                Logger.debug("RalnevanTagManager", "unTag query: " + url);

                try {
                    response = SdkCore.fetchUrl(url);
                    if (response.getResponseCode() == 204) {
                        Logger.debug("RalnevanTagManager", "unTag Succeed");
                        success = true;
                    }

                } catch (MalformedURLException e) {
                    Logger.errorWithCause("RalnevanTagManager", "Tag faild", e);
                } catch (IOException e) {
                    Logger.errorWithCause("RalnevanTagManager", "Tag faild", e);
                }

            }
            if (success) {
                new TagQueueManager(context).onTaskSucceeded();
            } else {
                new TagQueueManager(context).onTaskFailed();
            }
        } else {
            Logger.info("RalnevanTagManager", "||||| unTag faild update in progress |||||");
            new TagQueueManager(context).onTaskFailed();

        }
    }

    /**
     * Builds the "&tag=" query parameters for the given tags, each URL-encoded.
     */
    private static String buildTagParams(String[] tag) {
        String tagString = "";
        for (String t : tag) {
            try {
                tagString += "&tag=" + URLEncoder.encode(t, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8.
                throw new IllegalStateException(e);
            }
        }
        return tagString;
    }
}
