/*
 * Checks that enabling or disabling notifications records an OS_NOTIF metric only when the device
 * has an xid and the state really changes. actions() joins the recorded actions with ';', so an
 * empty string means no metric and a sequence can be compared as one string.
 */
package com.ralnevan.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.db.MetricsDataAccess;
import com.ralnevan.sdk.metrics.Metric;

import org.junit.Test;

/** The notification switches are counted only for a registered device whose state changes. */
public class SwitchesTest extends SdkTestCase {

    private String actions() {
        StringBuilder actions = new StringBuilder();
        for (Metric metric : new MetricsDataAccess(context).getAllMetrics()) {
            actions.append(metric.getAction()).append(';');
        }
        return actions.toString();
    }

    private void settleThreads() throws Exception {
        // The pause lets work started on other threads get going before settle runs what is
        // pending.
        Thread.sleep(200);
        host.settle();
    }

    @Test
    public void notificationSwitchesCountOnlyRealChangesOfARegisteredDevice() throws Exception {
        // Not registered: disabling works but is not counted, and enabling does nothing.
        RalnevanSDK.disableNotification(context);
        settleThreads();
        RalnevanSDK.enableNotification(context);
        settleThreads();
        assertFalse(RalnevanSDK.isNotificationEnabled(context));
        assertEquals("", actions());

        SdkData.setXid(context, "xid-1");
        RalnevanSDK.enableNotification(context);
        settleThreads();
        // The second enable changes nothing and adds no metric, so one OS_NOTIF_ENABLED appears.
        RalnevanSDK.enableNotification(context);
        settleThreads();
        RalnevanSDK.disableNotification(context);
        settleThreads();
        assertEquals("OS_NOTIF_ENABLED;OS_NOTIF_DISABLED;", actions());
    }
}
