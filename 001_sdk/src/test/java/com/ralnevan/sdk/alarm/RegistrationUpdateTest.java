/*
 * Checks that each kind of change after registration sends exactly one request to the server's
 * update endpoint for the device. The changes are a new registration id, an app key change, a
 * start after an upgrade and a time-zone change, and each one raises the count by one. The final
 * start changes nothing and must leave the count at four.
 */
package com.ralnevan.sdk.alarm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.api.RalnevanSDK;

import org.junit.Test;

/** Each change the SDK sees reaches the server's update endpoint for this device. */
public class RegistrationUpdateTest extends SdkTestCase {

    @Test
    public void registrationIdAppKeyVersionAndTimeZoneChangesReachTheServer() throws Exception {
        final String xid = registerDevice("APP_KEY", "REG-1");

        // A new registration id from C2DM.
        answerC2dm("registration_id", "REG-2");
        // The count rises by one per change, so waiting on the exact size ties each update to the
        // step that caused it.
        host.until(() -> server.updates(xid).size() == 1);
        assertEquals("REG-2", server.device(xid).get("registrationID").getAsString());

        // The app changes its key: the URL still names the old key, the body the new one.
        RalnevanSDK.addTask(context, "UPDATE_APPKEY", "NEW_KEY");
        host.until(() -> server.updates(xid).size() == 2);
        assertEquals("NEW_KEY", server.device(xid).get("appKey").getAsString());

        // A later start after an SDK upgrade.
        SdkData.setLastUpdatedSDKVer(context, "2.5.0");
        RalnevanSDK.start(context, "NEW_KEY", "SENDER");
        host.until(() -> server.updates(xid).size() == 3);
        assertEquals("2.6.3", server.device(xid).get("vSDK").getAsString());

        // The device's time zone changes.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        host.until(() -> server.updates(xid).size() == 4);

        // Nothing changed: a start queues no update.
        RalnevanSDK.start(context, "NEW_KEY", "SENDER");
        // The pause and settle give a wrongly queued update time to arrive before the count is
        // checked.
        Thread.sleep(200);
        host.settle();
        assertEquals(4, server.updates(xid).size());
    }
}
