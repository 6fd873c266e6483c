package com.ralnevan.sdk.alarm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Back-off delays climb step by step, stay at the last step, and reset to the first. */
@RunWith(RobolectricTestRunner.class)
public class BackOffTest {

    @Test
    public void stepsCapAtTheLastIntervalAndReset() {
        BackOff backOff = new BackOff(RuntimeEnvironment.getApplication()) {
            @Override
            public long[] getBackOffTimeInMin() {
                return new long[] {1L, 5L};
            }

            @Override
            public String getClassName() {
                return "TestBackOff";
            }
        };

        assertEquals(60000L, backOff.getBackoffInMs());
        backOff.increaseBackoff();
        assertEquals(300000L, backOff.getBackoffInMs());
        backOff.increaseBackoff();
        assertEquals(300000L, backOff.getBackoffInMs());
        backOff.resetBackOff();
        assertEquals(60000L, backOff.getBackoffInMs());
    }
}
