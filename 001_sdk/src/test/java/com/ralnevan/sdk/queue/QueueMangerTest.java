package com.ralnevan.sdk.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.alarm.RegistrationIntentService;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Only the head task has an alarm; failure retries it with growing back-off, success moves on. */
public class QueueMangerTest extends SdkTestCase {

    private static Map<String, String> task(String type) {
        return Collections.singletonMap(RegistrationIntentService.REGISTRATION_TYPE, type);
    }

    private long delay() {
        return host.alarmFor(RegistrationIntentService.class).getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    @Test
    public void headRunsFirstFailureBacksOffSuccessHandsOver() {
        RegistrationQueueManger queue = new RegistrationQueueManger(context);
        queue.add(new RegistrationIntentService(), task("RALNEVAN_REGISTRATION"));
        queue.add(new RegistrationIntentService(), task("RALNEVAN_UPDATE"));
        assertEquals(0, delay());

        queue.failed();
        assertEquals(60000L, delay());
        queue.failed();
        assertEquals(120000L, delay());
        assertEquals("{\"REGISTRATION_TYPE\":\"RALNEVAN_REGISTRATION\"}",
                RegistrationQueueManger.getRegistrationQueue(context).peek().getExtra());

        queue.success();
        assertEquals(0, delay());
        assertEquals("{\"REGISTRATION_TYPE\":\"RALNEVAN_UPDATE\"}",
                RegistrationQueueManger.getRegistrationQueue(context).peek().getExtra());
        // The back-off starts over for the next task.
        queue.failed();
        assertEquals(60000L, delay());

        queue.success();
        assertNull(host.alarmFor(RegistrationIntentService.class));
        assertEquals(0, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
    }
}
