package com.ralnevan.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The task queues over the provider hand out their rows first in, first out. */
@RunWith(RobolectricTestRunner.class)
public class TasksQueueImplTest {

    @Test
    public void headIsTheOldestTaskUntilTheQueueIsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        TasksQueue queue = new TasksQueueImpl(context,
                new Provider.ContentUriData(context).getTagTasksContentURI(), "TagQueue") { };

        queue.offer("first", "{\"tag\":\"a\"}");
        queue.offer("second", null);
        assertEquals(2, queue.elementCount());
        assertEquals("first", queue.peek().getTask());
        assertEquals("{\"tag\":\"a\"}", queue.poll().getExtra());
        assertEquals("second", queue.element().getTask());
        assertNull(queue.poll().getExtra());

        assertEquals(0, queue.elementCount());
        assertNull(queue.peek());
        try {
            queue.element();
            fail("element() on an empty queue");
        } catch (NoSuchElementException expected) {
        }
    }
}
