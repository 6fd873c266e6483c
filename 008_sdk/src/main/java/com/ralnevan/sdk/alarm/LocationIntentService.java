package com.ralnevan.sdk.alarm;

import android.content.Intent;

import com.ralnevan.sdk.location.LocationUpdateService;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

public class LocationIntentService extends WakefulIntentService {
    public LocationIntentService(String name) {
        super(name);
    }

    public LocationIntentService() {
        super(LocationIntentService.class.getName());
    }

    @Override
    protected void doWakefulWork(Intent intent, JSONObject extras) {
        LocationUpdateService.updateLocation(getApplicationContext());
    }

}
