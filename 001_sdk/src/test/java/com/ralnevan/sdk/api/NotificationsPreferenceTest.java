package com.ralnevan.sdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Vibration patterns and lights survive their comma-joined storage. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPreferenceTest {

    @Test
    public void patternsRoundTripEmptyKeepsAndNullRemoves() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(NotificationsPreference.getVibrationPattern(context));

        NotificationsPreference.setVibrationPattern(context, new long[] {0, 200, 100});
        NotificationsPreference.setVibrationPattern(context, new long[0]);
        assertArrayEquals(new long[] {0, 200, 100}, NotificationsPreference.getVibrationPattern(context));

        NotificationsPreference.setLights(context, new int[] {-16711936, 300, 1000});
        assertArrayEquals(new int[] {-16711936, 300, 1000}, NotificationsPreference.getLights(context));

        NotificationsPreference.setVibrationPattern(context, null);
        NotificationsPreference.setLights(context, null);
        assertNull(NotificationsPreference.getVibrationPattern(context));
        assertNull(NotificationsPreference.getLights(context));
    }
}
