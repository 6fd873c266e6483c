package com.ralnevan.sdk.alarm;

import android.content.Intent;

import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

/**
 * Runs on each metrics alarm and sends every stored stat. The extras are ignored.
 */
public class MetricsIntentService extends WakefulIntentService
{
    public MetricsIntentService( String s )
    {
        super( s ); 
    }

    /**
     * The platform creates the service through this no-argument constructor.
     */
    public MetricsIntentService()
    {
        super( MetricsIntentService.class.getName() );
    }

    @Override
    protected void doWakefulWork( Intent intent, JSONObject extras )
    {
        RalnevanMetricsManager.sendAllStats( getApplicationContext() );
    }
}
