package com.ralnevan.sdk.metrics;

import android.content.Context;

import com.ralnevan.sdk.AppPrefs;
import com.ralnevan.sdk.alarm.RalnevanApiHelper;
import com.ralnevan.sdk.net.HttpResponse;
import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.net.Logger.EventType;
import com.ralnevan.sdk.storage.StatsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class for managing metrics reporting to the server
 */
public class MetricsReporter {
    /**
     * Sends all pending metrics (if present) to the server. Also upon success
     * it deletes the events from db.
     * 
     * @param context
     *            application context
     */
    public static synchronized void sendPendingMetrics(Context context) {
        // Both this method and recordMetric lock the class, so no metric can be added between
        // loading the records and clearStats; clearing every row drops only what was sent.
        Logger.logDebug();
        StatsStore stats = new StatsStore(context);
        ArrayList<MetricRecord> records = StatsStore.loadStats(context);
        // With no stored records, no request is made.
        if (records.size() > 0) {
            JSONObject payload = buildMetricsJson(context, records);
            // A null payload means building the JSON failed; nothing is sent and the rows stay for
            // the next call.
            if (payload != null) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Try to send the following metrics json: ").append(payload.toString());
                    Logger.logInfo();
                    // httpPost request
                    String postURL = new StringBuilder()
                            .append("https://sdk.api.example/2.0/metrics/user/")
                            .append(AppPrefs.getAppId(context))
                            .toString();
                    HttpResponse response = RalnevanApiHelper.httpPost(postURL, payload.toString());
                    // Success is a 204 response or a server message equal to "SUCCESS" in any
                    // case. Otherwise the rows are kept and sent again later.
                    if (response.getResponseCode() == 204
                            || response.getServerResponseMessage().equalsIgnoreCase("SUCCESS")) {
                        stats.clearStats();
                        Logger.logInfo();
                        Logger.logEvent(EventType.RALNEVAN_SEND_METRICS, "success", payload.toString());
                    }

                } catch (IOException e) {
                    // On a network failure the rows are kept.
                    Logger.logException();
                    EventType eventType = EventType.RALNEVAN_SEND_METRICS;
                    Logger.logStart();
                }
            }
        }
    }

    /**
     * Wipes pending metrics from db.
     * 
     * @param context
     *            context instance
     */
    public static void deleteMetrics(Context context) {
        StatsStore stats = new StatsStore(context);
        stats.clearStats();
    }

    /**
     * Records user supplied metric in the client database.
     * 
     * @param context
     *            context instance
     * @param action
     *            the type of metric to log
     * @param value
     *            the metric value
     */
    public static synchronized void recordMetric(Context context, MetricAction action, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append("***~~~ inserting stats with this action = ").append(action.getMetricName())
                .append(", and this value = ").append(value).append(" to db");
        Logger.logDebug();
        StatsStore stats = new StatsStore(context);
        // The timestamp is the time of recording, not the time of sending.
        stats.addStat(action.getMetricName(), value, new Date());
    }

    /**
     * Create a metrics json object from the list of pending metrics.
     * 
     * @param context
     *            context instance
     * @param metrics
     *            the list of metrics pending
     * @return json object with all metric info
     */
    private static JSONObject buildMetricsJson(Context context, ArrayList<MetricRecord> metrics) {
        // Builds {"appKey": ..., "events": [{"action", "value", "timeStamp"}, ...]} with one event
        // per record. Returns null on any exception.
        try {
            JSONObject jsonMertics = new JSONObject();
            jsonMertics.put("appKey", AppPrefs.getAppKey(context));
            JSONArray jsonEvents = new JSONArray();
            for (MetricRecord record : metrics) {
                JSONObject metric = new JSONObject();
                metric.put("action", record.getAction());
                metric.put("value", record.getValue());
                metric.put(
                        "timeStamp",
                        RalnevanApiHelper.formatDate(record.getTimestamp()));
                jsonEvents.put(metric);
            }
            jsonMertics.put("events", jsonEvents);
            return jsonMertics;
        } catch (Exception e) {
            Logger.logException();
        }
        return null;
    }
}
