/*
 * Plays the upgrade of an install registered in the C2DM era: the stub server holds the old device
 * with two tags, and local data shows a launched app with key, xid, registration id and a pending
 * metric, but no SDK version. Starting with a new key must clear the xid and old metrics while
 * keeping the old key and xid. The registration answer then registers a new device under the new
 * key, and the tags follow it.
 */
package com.ralnevan.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.JsonObject;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.db.MetricsDataAccess;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** An install from the C2DM era registers anew and keeps its tags. */
public class UpgradeTest extends SdkTestCase {

    @Test
    public void installWithoutRegisteredSdkVersionRegistersAnewAndMovesItsTags() throws Exception {
        JsonObject old = new JsonObject();
        old.addProperty("appKey", "OLD_KEY");
        old.addProperty("registrationID", "C2DM-REG");
        String oldXid = server.register(old);
        server.addTag(oldXid, "news");
        server.addTag(oldXid, "sports");
        // What the old release left: a launched app, its key and xid, a metric, no SDK version.
        SdkData.setAppOpenFirstTime(context, false);
        SdkData.setAppKey(context, "OLD_KEY");
        SdkData.setXid(context, oldXid);
        SdkData.setRegistrationId(context, "C2DM-REG");
        RalnevanMetricsManager.addMetric(context, MetricAction.SN_ACK, "old");

        RalnevanSDK.start(context, "NEW_KEY", "SENDER");
        host.until(() -> host.takeExternal("com.google.android.c2dm.intent.REGISTER") != null);
        assertEquals("OLD_KEY", SdkData.getOldAppKeyForTags(context));
        assertEquals(oldXid, RalnevanSDK.getOldC2dmXID(context));
        assertEquals("", RalnevanSDK.getXidKey(context));
        // Every metric left is an APP_OPENED from this start, so the old SN_ACK is gone.
        assertEquals(0, new MetricsDataAccess(context).getAllMetrics().size() - countOpened());

        answerC2dm("registration_id", "GCM-REG");
        // The length check comes first so server.tags is asked only once an xid exists; the wait
        // ends when both tags have moved.
        host.until(() -> RalnevanSDK.getXidKey(context).length() > 0
                && server.tags(RalnevanSDK.getXidKey(context)).size() == 2);
        String xid = RalnevanSDK.getXidKey(context);
        assertNotEquals(oldXid, xid);
        assertEquals("NEW_KEY", server.device(xid).get("appKey").getAsString());
        assertEquals(new HashSet<String>(Arrays.asList("news", "sports")), server.tags(xid));
    }

    private int countOpened() {
        int count = 0;
        // Metric is written out in full since it is not imported here.
        for (com.ralnevan.sdk.metrics.Metric metric : new MetricsDataAccess(context).getAllMetrics()) {
            count += metric.getAction().equals("APP_OPENED") ? 1 : 0;
        }
        return count;
    }
}
