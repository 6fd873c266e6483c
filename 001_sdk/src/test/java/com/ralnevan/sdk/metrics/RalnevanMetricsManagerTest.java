package com.ralnevan.sdk.metrics;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.db.MetricsDataAccess;

import org.junit.Before;
import org.junit.Test;

/** J10: metrics are stored in the provider's database and sent to the server in one post. */
public class RalnevanMetricsManagerTest extends SdkTestCase {

    @Before
    public void setAppKey() {
        SdkData.setAppKey(context, "APP_KEY");
    }

    @Test
    public void storedMetricsAreSentThenCleared() {
        JsonObject registration = new JsonObject();
        registration.addProperty("appKey", "APP_KEY");
        registration.addProperty("registrationID", "REG");
        String xid = server.register(registration);
        SdkData.setXid(context, xid);

        RalnevanMetricsManager.addMetric(context, MetricAction.SN_ACK, "n1");
        RalnevanMetricsManager.addMetric(context, MetricAction.SN_CLICKED, "n1");
        assertEquals(2, new MetricsDataAccess(context).getAllMetrics().size());

        RalnevanMetricsManager.sendAllStats(context);

        assertEquals(2, server.metrics(xid).size());
        assertEquals("SN_ACK", server.metrics(xid).get(0).get("action").getAsString());
        assertEquals("n1", server.metrics(xid).get(1).get("value").getAsString());
        assertEquals(0, new MetricsDataAccess(context).getAllMetrics().size());
    }

    @Test
    public void refusedOrUnreachablePostKeepsTheMetrics() {
        // The server knows no device with this xid and refuses the post.
        SdkData.setXid(context, "unknown-xid");
        RalnevanMetricsManager.addMetric(context, MetricAction.APP_OPENED, "now");

        RalnevanMetricsManager.sendAllStats(context);
        assertEquals(1, new MetricsDataAccess(context).getAllMetrics().size());

        server.stop();
        RalnevanMetricsManager.sendAllStats(context);
        assertEquals(1, new MetricsDataAccess(context).getAllMetrics().size());
    }
}
