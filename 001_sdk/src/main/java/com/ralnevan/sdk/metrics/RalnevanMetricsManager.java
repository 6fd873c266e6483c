/*
 * Stores metric events locally and uploads them as one JSON batch. addMetric writes one row per
 * event with the current time. sendAllStats reads every stored row, builds the batch with
 * buildMetricsJson, and deletes the rows only after the server accepts it. removeAllMetrics
 * discards the rows without sending them. All three take the class lock, so store and send steps
 * never interleave across threads.
 */
package com.ralnevan.sdk.metrics;

import android.content.Context;

import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.db.MetricsDataAccess;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores metrics in the provider's database and sends them all to the server.
 */
public class RalnevanMetricsManager {

	private static final String TAG = "RalnevanMetricsManager";

	/**
	 * Send all stored metrics to server.
	 */
	public static void sendAllStats(Context context) {
		// Same class lock as addMetric, so no metric can be inserted between loading the metrics
		// and clearing them after a send.
		synchronized (RalnevanMetricsManager.class) {
			Logger.d(TAG, "Trying to send all metrics");

			MetricsDataAccess metricsDataAccess = new MetricsDataAccess(context);
			// Loads every stored metric, so one call sends the whole backlog in a single request.
			ArrayList<Metric> metrics = metricsDataAccess.getAllMetrics();

			// Nothing is posted when no metrics are stored.
			if (metrics.size() > 0) {
				JSONObject metricsJSON = buildMetricsJson(context, metrics);

				// A null object means building failed; the metrics stay stored for a later send.
				if (metricsJSON != null) {
					try {
						Logger.i(TAG, "Try to send the following metrics json: " + metricsJSON.toString());
						// The metrics URL ends with the xid, so the batch is tied to this device's
						// registration.
						String location = Endpoint.getInstance().getMetricsURL() + SdkData.getXid(context);
						HttpHelper.Response response = HttpHelper.postJson(location, metricsJSON.toString());

						// Metrics are cleared only on a 204 or a SUCCESS message. Any other response
						// leaves them stored, so they are sent again next time.
						if (response.getHttpResponseCode() == 204 || response.getResponseMessage().equalsIgnoreCase("SUCCESS")) {
							metricsDataAccess.removeAllMetrics();
							Logger.i(TAG, "metrics sent successfully");
							Logger.event(Logger.LogEvent.RALNEVAN_SEND_METRICS, "success", metricsJSON.toString());
						}
					} catch (IOException e) {
						// A failed connection is only logged, and the rows stay stored for the
						// next call.
						Logger.e(TAG, "Error while trying to send all metrics", e);
					}
				}
			}
		}
	}

	/**
	 * Record Metrics data in DB
	 */
	public static void addMetric(Context context, MetricAction action, String value) {
		// Shares the lock with sendAllStats so inserts never interleave with a send.
		synchronized (RalnevanMetricsManager.class) {
			Logger.d(TAG, "inserting metric with action = " + action.getMetricName() + ", and value = " + value);
			// The timestamp is taken when the row is inserted, not when the metric is sent.
			new MetricsDataAccess(context).addMetric(action.getMetricName(), value, new Date());
			Logger.event(Logger.LogEvent.RALNEVAN_ADD_METRICS, action.getMetricName(), value);
		}
	}

	public static void removeAllMetrics(Context context) {
		synchronized (RalnevanMetricsManager.class) {
			// Drops the stored metrics without sending them.
			new MetricsDataAccess(context).removeAllMetrics();
		}
	}

	/**
	 * Builds {"appKey": ..., "events": [{"action", "value", "timeStamp"}, ...]}.
	 *
	 * @return the JSON object, or null if it could not be built
	 */
	private static JSONObject buildMetricsJson(Context context, ArrayList<Metric> metrics) {
		// Starts as null so that any failure below ends with null returned.
		JSONObject finalStatsObj = null;
		try {
			finalStatsObj = new JSONObject();
			finalStatsObj.put("appKey", SdkData.getAppKey(context));

			JSONArray metricsArray = new JSONArray();
			for (Metric metric : metrics) {
				JSONObject obj = new JSONObject();
				obj.put("action", metric.getAction());
				obj.put("value", metric.getValue());
				// A null timestamp makes formatting throw. The catch below then drops the whole
				// batch, not just that event.
				obj.put("timeStamp", ISO8601.toString(metric.getTimeStamp()));
				metricsArray.put(obj);
			}
			finalStatsObj.put("events", metricsArray);
		} catch (Exception e) {
			Logger.e(TAG, "error in stats Json", e);
			finalStatsObj = null;
		}
		return finalStatsObj;
	}
}
