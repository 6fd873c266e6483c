/*
 * Checks when metrics leave the device. After registration, a stored metric is posted only when
 * the 20-minute metrics alarm fires, and the local row is then deleted. A post the server refuses,
 * or one that cannot reach the server, leaves the stored rows in place for a later attempt.
 */
package com.ralnevan.sdk.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.db.MetricsDataAccess;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;

import org.junit.Test;

/** After registration the metrics alarm sends what was stored every 20 minutes. */
public class MetricsAlarmTest extends SdkTestCase {

    @Test
    public void metricsAlarmSendsStoredMetrics() throws Exception {
        final String xid = registerDevice("APP_KEY", "REG-1");
        // Registration already sends its own metrics, so counts are taken relative to this
        // baseline.
        int sent = server.metrics(xid).size();

        RalnevanSDK.addMetric(context, MetricAction.SN_CLICKED, "n-9");
        host.until(() -> new MetricsDataAccess(context).getAllMetrics().size() == 1);
        // At 19 minutes the alarm has not fired yet, so the server count has not moved.
        host.advanceMinutes(19);
        assertEquals(sent, server.metrics(xid).size());

        host.advanceMinutes(1);
        assertEquals(sent + 1, server.metrics(xid).size());
        assertTrue(server.metrics(xid).get(sent).toString().contains("SN_CLICKED"));
        // Once the post succeeds, the row is removed locally so it is not sent twice.
        assertEquals(0, new MetricsDataAccess(context).getAllMetrics().size());
    }

    @Test
    public void refusedOrUnreachablePostKeepsTheMetrics() {
        // The server knows no device with this xid and refuses the post.
        SdkData.setAppKey(context, "APP_KEY");
        // Both values are set directly, without registering, so the server has no device with this
        // xid.
        SdkData.setXid(context, "unknown-xid");
        RalnevanMetricsManager.addMetric(context, MetricAction.APP_OPENED, "now");

        RalnevanMetricsManager.sendAllStats(context);
        assertEquals(1, new MetricsDataAccess(context).getAllMetrics().size());

        // With the server stopped the post cannot connect, and the row must still survive.
        server.stop();
        RalnevanMetricsManager.sendAllStats(context);
        assertEquals(1, new MetricsDataAccess(context).getAllMetrics().size());
    }
}
