/*
 * Checks what start does: given keys, it sends the push registration intent and stores the app
 * key; given none, it reads the key from the app's properties file. APP_OPENED is recorded once
 * per session, judged from the stored appLastOpen time, and openCount() tallies those metrics from
 * the metrics database.
 */
package com.ralnevan.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.ralnevan.sdk.Preferences;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.db.MetricsDataAccess;
import com.ralnevan.sdk.metrics.Metric;
import com.ralnevan.sdk.util.ISO8601;

import java.util.Date;

import org.junit.Test;

/** Start queues the push registration, reads the app's keys, and records APP_OPENED. */
public class RalnevanSDKStartTest extends SdkTestCase {

    @Test
    public void firstLaunchSendsTheC2dmRegisterRequest() throws Exception {
        RalnevanSDK.start(context, "APP_KEY", "1234567890");

        final Intent[] register = new Intent[1];
        // The assignment inside the condition keeps the REGISTER intent that ended the wait, for
        // the checks below.
        host.until(() -> (register[0] = host.takeExternal("com.google.android.c2dm.intent.REGISTER")) != null);
        assertEquals("1234567890", register[0].getStringExtra("sender"));
        assertEquals("com.google.android.gsf", register[0].getPackage());
        assertNotNull(register[0].getParcelableExtra("app"));
        assertEquals("APP_KEY", RalnevanSDK.getAppKey(context));
    }

    @Test
    public void startWithoutKeysReadsThePropertiesFileAndCountsOneOpenPerSession() throws Exception {
        RalnevanSDK.start(context);
        host.until(() -> host.takeExternal("com.google.android.c2dm.intent.REGISTER") != null);
        assertEquals("PROPERTIES_APP_KEY", RalnevanSDK.getAppKey(context));

        RalnevanSDK.start(context);
        host.until(() -> openCount() == 1);
        // The pause and settle give a late second APP_OPENED time to appear, so the count of 1
        // holds after all background work.
        Thread.sleep(200);
        host.settle();
        assertEquals(1, openCount());

        // Sixteen minutes after the last counted open, a start counts again.
        Preferences.setString(context, "appLastOpen", ISO8601.toString(new Date(System.currentTimeMillis() - 16 * 60000L)));
        RalnevanSDK.start(context);
        host.until(() -> openCount() == 2);
    }

    private int openCount() {
        int count = 0;
        for (Metric metric : new MetricsDataAccess(context).getAllMetrics()) {
            if (metric.getAction().equals("APP_OPENED")) {
                count++;
            }
        }
        return count;
    }
}
