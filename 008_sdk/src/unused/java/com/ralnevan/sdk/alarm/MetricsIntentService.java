package com.ralnevan.sdk.alarm;

import android.content.Intent;

import com.ralnevan.sdk.metrics.MetricsManager;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

public class MetricsIntentService extends WakefulIntentService {
    public MetricsIntentService(String name) {
        super(name);
    }

    public MetricsIntentService() {
        super(MetricsIntentService.class.getName());
    }

    @Override
    protected void doWakefulWork(Intent intent, JSONObject extras) {
        MetricsManager.sendAllMetrics(getApplicationContext());
    }
}
