/*
 * Host supplies the device side. setup runs the activity's onCreate, until polls for results of
 * the SDK's background work, and advanceMinutes lets its alarms fire. Google's REGISTER request is
 * taken from the Host's list of outside requests and answered by a REGISTRATION broadcast. The
 * server's /stub/state JSON, read back over HTTP at the end, is looked up by the xid the SDK
 * obtained.
 */
package com.ralnevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.wi.Host;
import com.ralnevan.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app on Robolectric's Android and plays the device's and Google's part: it
 * launches the activity, runs the services and alarms the SDK asks for, answers C2DM's REGISTER,
 * delivers one push message, and prints what happened. JUnit is only Robolectric's way in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        // Failure traces go to stderr, and the exit code is 0 only when every test passed, so a
        // calling script can check the run.
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runTheApp() throws Exception {
        String serverUrl = System.getProperty("server.url", "");
        // An empty or absent server.url starts a local StubServer and uses its baseUrl. A given
        // URL is used as is, and then nothing is started or stopped here.
        StubServer server = serverUrl.isEmpty() ? StubServer.start(0) : null;
        if (server != null) {
            serverUrl = server.baseUrl();
        }
        final Host host = new Host();
        final Context app = host.app();

        // setup drives the activity through create, start and resume, so the SDK has been
        // configured and started when it returns.
        Robolectric.buildActivity(ExampleActivity.class,
                new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_SERVER_URL, serverUrl)).setup();

        // Google's C2DM service answers the REGISTER request with a registration id.
        host.until(() -> host.takeExternal("com.google.android.c2dm.intent.REGISTER") != null);
        // The reply carries the app's package as its category and a fixed registration id. until
        // then polls getXidKey, because the xid appears only after work the SDK runs off the test
        // thread.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
                .putExtra("registration_id", "example-registration-id"));
        host.until(() -> RalnevanSDK.getXidKey(app) != null);
        String xid = RalnevanSDK.getXidKey(app);

        // The tag waited for the registration; its retry falls due a minute later.
        host.advanceMinutes(1);

        // One push message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("com.ralnevan.sdk.NOTIFICATION_TITLE", "Hello from the example")
                .putExtra("com.ralnevan.sdk.NOTIFICATION_CONTENT", "<b>Your</b> first push message")
                .putExtra("com.ralnevan.sdk.NOTIF_ID", "message-1")
                .putExtra("com.ralnevan.sdk.NOTIF_ACTION_TYPE", "com.ralnevan.sdk.SHOW_NOTIF"));
        // Handles the RECEIVE broadcast and any service it starts, so the notification is posted
        // before the clock moves on.
        host.settle();
        // The metrics alarm sends what was counted every 20 minutes.
        host.advanceMinutes(20);

        // The response body is parsed as JSON whose tags and metrics objects are keyed by xid. A
        // missing entry gives null and prints as null.
        JsonObject state = JsonParser.parseString(HttpHelper.get(serverUrl + "/stub/state").getResponseMessage())
                .getAsJsonObject();
        System.out.println("xid given by the server : " + xid);
        System.out.println("tags the server holds   : " + state.getAsJsonObject("tags").get(xid));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification posted     : " + shadowOf(notification).getContentTitle() + " / "
                    + shadowOf(notification).getContentText());
        }
        System.out.println("metrics the server got  : " + state.getAsJsonObject("metrics").get(xid));
        if (server != null) {
            server.stop();
        }
    }
}
