/*
 * Checks that tags and untags reach the StubServer through TagQueueManger, and that a tag sent
 * before registration finishes fails and is retried later. The tag task's alarm and back-off are
 * read through host.alarmFor, and the minute is passed with host.advanceMinutes.
 */
package com.ralnevan.sdk.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.queue.TagQueueManger;

import java.util.Collections;

import org.junit.Test;

/** Tags reach the server through the tag queue, after any registration work. */
public class TagTest extends SdkTestCase {

    @Test
    public void addTagAndUnTagReachTheServer() throws Exception {
        final String xid = registerDevice("APP_KEY", "REG-1");

        // The tag contains a space and an ampersand, and the server must receive it intact.
        RalnevanSDK.addTag(context, "sports & news");
        host.until(() -> server.tags(xid).contains("sports & news"));

        RalnevanSDK.unTag(context, "sports & news");
        host.until(() -> server.tags(xid).isEmpty());
        // The queue is empty once both tasks have succeeded; a failed task would stay queued.
        assertTrue(new TagQueueManger(context).isQueueEmpty());
    }

    @Test
    public void tagWaitsForRegistrationWithBackOff() throws Exception {
        RalnevanSDK.start(context, "APP_KEY", "SENDER");
        host.until(() -> host.takeExternal("com.google.android.c2dm.intent.REGISTER") != null);

        // Registration is still queued, so the tag attempt fails and waits for its back-off.
        RalnevanSDK.addTag(context, "early");
        // Waits until the alarm lies in the future, which means the failed attempt has already
        // rescheduled it and the first firing is not being seen.
        host.until(() -> host.alarmFor(TagIntentService.class) != null
                && host.alarmFor(TagIntentService.class).getTriggerAtMs() > SystemClock.elapsedRealtime());
        // 60000 ms is the back-off after one failure.
        assertEquals(60000L, host.alarmFor(TagIntentService.class).getTriggerAtMs() - SystemClock.elapsedRealtime());

        answerC2dm("registration_id", "REG-1");
        host.until(() -> RalnevanSDK.getXidKey(context) != null);
        String xid = RalnevanSDK.getXidKey(context);
        // Registration finishing does not send the tag by itself; it waits for its own alarm.
        assertEquals(Collections.emptySet(), server.tags(xid));

        host.advanceMinutes(1);
        assertEquals(Collections.singleton("early"), server.tags(xid));
        assertNotNull(server.device(xid));
    }
}
