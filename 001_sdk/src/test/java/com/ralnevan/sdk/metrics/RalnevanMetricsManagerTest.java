package com.ralnevan.sdk.metrics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.db.MetricsDataAccess;
import com.ralnevan.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10: metrics are stored in the provider's database and sent to the server in one post. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanMetricsManagerTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        Endpoint.getInstance().setCustomEndpoint(server.baseUrl(), server.twoPlusUrl());
        context = RuntimeEnvironment.getApplication();
        SdkData.setAppKey(context, "APP_KEY");
    }

    @After
    public void tearDown() {
        server.stop();
        Endpoint.getInstance().setAmericanEndpoint();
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
