package com.ralnevan.sdk.metrics;

import android.content.Context;

import com.ralnevan.sdk.SdkCore;
import com.ralnevan.sdk.SdkSettings;
import com.ralnevan.sdk.db.StatsDao;
import com.ralnevan.sdk.logging.HttpResponse;
import com.ralnevan.sdk.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MetricsManager handles storing and sending metrics data to the server.
 */
public class MetricsManager {
	
	/**
	 * Send all stored metrics to server.
	 */
	public static void sendAllMetrics(Context context) {
		// Same class lock as recordMetric, so no stat can be inserted between loading the stats
		// and clearing them after a send.
		synchronized (MetricsManager.class) {
			
			Logger.debug("RalnevanMetricsManager", "Trying to send all metrics");

			// Read all the records from DB and send to server
			StatsDao statsDao = new StatsDao(context);
			ArrayList<MetricEvent> metrics = StatsDao.loadStats(context);

	    	// Nothing is posted when no stats are stored.
	    	if (metrics.size() > 0) {

	    		JSONObject metricsJSON = buildMetricsJson(context, metrics);
	
	    		// A null object means building failed; the stats stay stored for a later send.
	    		if (metricsJSON != null) {
	    			// Try to send to SDK service
	    			try {
	    				Logger.info("RalnevanMetricsManager", "Try to send the following metrics json: " + metricsJSON.toString());
	    				String location = "https://sdk.api.pushvendor.example/2.0/metrics/user/" + SdkSettings.getXid(context);
	    				HttpResponse response = SdkCore.postJson(location, metricsJSON.toString());
	
	    				// Stats are cleared only on a 204 or a SUCCESS message. Any other response
	    				// leaves them stored, so they are sent again next time.
	    				if(response.getResponseCode() == 204 || response.getServerResponseMessage().equalsIgnoreCase("SUCCESS") ) {
	    					statsDao.clearStats();
	    					
	    					Logger.info("RalnevanMetricsManager", "metrics sent successfully");
	    					Logger.logEvent(Logger.EventType.RALNEVAN_SEND_METRICS, "success", metricsJSON.toString());
	    				}
	
	    			} catch (IOException e) {
	    				Logger.errorWithCause("RalnevanMetricsManager", "Error while trying to send all metrics", e);
	
	    				Logger.recordEvent();
	    			}
	    		}
	    	}
		}
	}
	
	/**
	 * Record Metrics data in DB
	 */
	public static void recordMetric(Context context, MetricAction action, String value) {
		
		// Shares the lock with sendAllMetrics so inserts never interleave with a send.
		synchronized (MetricsManager.class) {
			Logger.debug("RalnevanMetricsManager", "***~~~ inserting stats with this action = "+ action.getMetricName() + ", and this value = " + value + " to db");
		
			StatsDao statsDao = new StatsDao(context);
			statsDao.insertStat( action.getMetricName(), value, new Date());
		}
	}
	
	/**
	 * build a JSON object from an arrayList of statsModels
	 * 
	 * @return the JSON object, or null if it could not be built
	 */
	private static JSONObject buildMetricsJson(Context context, ArrayList<MetricEvent> metrics) {
		// Any failure while building, including one from formatDate, gives null rather than a
		// partial object.
		JSONObject finalStatsObj = null;
		try {
			finalStatsObj = new JSONObject();
			finalStatsObj.put("appKey", SdkSettings.getAppKey(context));

			 JSONArray metricsArray = new JSONArray();
			 for (MetricEvent stat: metrics) {
				JSONObject obj = new JSONObject();
				obj.put("action", stat.getAction());
				obj.put("value", stat.getValue());
				obj.put("timeStamp", SdkCore.formatDate(stat.getTimeStamp()));
				metricsArray.put(obj);
			 }
			 

			//  Attach the events array to the final object.
			 finalStatsObj.put("events", metricsArray);


		} catch (Exception e) {
			Logger.errorWithCause("", "error in stats Json", e);
			finalStatsObj = null;
		}
		return finalStatsObj;
	}
}
