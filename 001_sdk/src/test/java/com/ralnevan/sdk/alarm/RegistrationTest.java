/*
 * Covers the registration task from the SDK's C2DM REGISTER request through to the server record.
 * It checks the ids that get stored, the feedback broadcasts, the metrics alarm set after success
 * and retries with a growing back-off. Failures keep the single task in RegistrationQueueManger's
 * queue, and host.advanceMinutes fires the retry alarm. listen() must run before the action under
 * test, since only broadcasts sent after it are recorded.
 */
package com.ralnevan.sdk.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.queue.RegistrationQueueManger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** C2DM's answer leads to the server registration, and failures are retried. */
public class RegistrationTest extends SdkTestCase {

    /**
     * Filled by the receiver from listen(), one "key errorId" entry per feedback broadcast, in the
     * order they arrive.
     */
    private final List<String> feedback = new ArrayList<String>();

    private void listen() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                feedback.add(intent.getStringExtra(Constants.Feedback.BROADCAST_KEY) + " "
                        + intent.getStringExtra(Constants.Feedback.ERROR_ID_EXTRA));
            }
        }, new IntentFilter(Constants.Feedback.BROADCAST_INTENT));
    }

    @Test
    public void registrationAnswerEndsWithTheServerHoldingTheDevice() throws Exception {
        listen();
        String xid = registerDevice("APP_KEY", "REG-1");

        assertEquals("REG-1", server.device(xid).get("registrationID").getAsString());
        // The device is stored with type GCM even though the exchange uses C2DM intents.
        assertEquals("GCM", server.device(xid).get("type").getAsString());
        assertEquals("REG-1", RalnevanSDK.getRegistrationId(context));
        assertTrue(feedback.contains(Constants.Feedback.SDK_REGISTERED + " null"));
        // AINE is stored, and the metrics alarm that registration sets sends it at once.
        assertTrue(server.metrics(xid).toString().contains("\"action\":\"AINE\""));
        // Registration success sets the metrics alarm, and the queue emptying shows the task was
        // removed once it succeeded.
        assertNotNull(host.alarmFor(MetricsIntentService.class));
        assertEquals(0, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
    }

    @Test
    public void serviceNotAvailableKeepsTheTaskQueuedWithLongerBackOff() throws Exception {
        listen();
        RalnevanSDK.start(context, "APP_KEY", "SENDER");
        host.until(() -> host.takeExternal("com.google.android.c2dm.intent.REGISTER") != null);

        answerC2dm("error", "SERVICE_NOT_AVAILABLE");
        host.settle();
        answerC2dm("error", "SERVICE_NOT_AVAILABLE");
        host.settle();

        assertEquals(1, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
        // The exact equality holds because the test clock does not move between setting the alarm
        // and reading it.
        long delay = host.alarmFor(RegistrationIntentService.class).getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertEquals(2 * 60000L, delay);
        assertTrue(feedback.contains(Constants.Feedback.SDK_ERROR + " SERVICE_NOT_AVAILABLE"));

        // The retry asks C2DM again.
        host.advanceMinutes(2);
        assertNotNull(host.takeExternal("com.google.android.c2dm.intent.REGISTER"));
    }

    @Test
    public void serverFailureIsRetriedAfterTheBackOff() throws Exception {
        RalnevanSDK.start(context, "APP_KEY", "SENDER");
        host.until(() -> host.takeExternal("com.google.android.c2dm.intent.REGISTER") != null);
        // The server is down when the id arrives, so the upload fails and no xid is stored, while
        // the task stays queued.
        server.stop();
        answerC2dm("registration_id", "REG-1");
        host.settle();
        assertNull(RalnevanSDK.getXidKey(context));
        assertEquals(1, RegistrationQueueManger.getRegistrationQueue(context).elementCount());

        // The new server takes a different free port, so the endpoint has to be pointed at it
        // again before the retry.
        server = com.ralnevan.stub.server.StubServer.start(0);
        com.ralnevan.sdk.Endpoint.getInstance().setCustomEndpoint(server.baseUrl(), server.twoPlusUrl());
        // After one minute, the back-off for a first failure, the retry reaches the new server and
        // the task leaves the queue.
        host.advanceMinutes(1);
        assertNotNull(server.device(RalnevanSDK.getXidKey(context)));
        assertEquals(0, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
    }

    @Test
    public void untypedTaskIsRetriedAndAnAlarmForAClearedQueueEndsQuietly() throws Exception {
        // A queued task whose extra names no registration type counts as failed and waits its back-off.
        Map<String, String> untyped = new HashMap<String, String>();
        untyped.put("tag", "news");
        // The task is added straight to the queue without a C2DM exchange, so only the extras
        // decide how it runs.
        new RegistrationQueueManger(context).add(new RegistrationIntentService(), untyped);
        host.settle();
        assertEquals(1, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
        assertNotNull(host.alarmFor(RegistrationIntentService.class));

        // The queue is cleared, as an upgrade does, while that alarm is still set.
        new RegistrationQueueManger(context).clearQueue();
        // The leftover alarm fires against an empty queue; it must add nothing and must not fail.
        host.advanceMinutes(2);
        assertEquals(0, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
    }

    @Test
    public void unregisteredIsBroadcast() throws Exception {
        listen();
        // An unregistered answer is passed on as SDK_UNREGISTERD with no error id.
        answerC2dm("unregistered", "com.ralnevan.sdk");
        host.settle();
        assertEquals(Constants.Feedback.SDK_UNREGISTERD + " null", feedback.get(0));
    }
}
