/*
 * Tests AlarmScheduler.ensureAlive in three steps on MetricsIntentService's alarm. Right after a
 * firing, a dropped alarm is not set again. Once the recorded firing time is moved 21 minutes
 * back, it is set again. After cancel, even ensureAlive(true) sets nothing.
 */
package com.ralnevan.sdk.wi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.alarm.MetricsIntentService;

import org.junit.Test;

/** Without force, an alarm is set again only once its last firing is older than its max age. */
public class AlarmSchedulerTest extends SdkTestCase {

    /**
     * Assumes the alarm is set: alarmFor gives null otherwise, and this line then throws
     * NullPointerException.
     */
    private void dropAlarm() {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(host.alarmFor(MetricsIntentService.class).operation);
    }

    @Test
    public void ensureAliveRestoresOnlyAlarmsOlderThanTheirMaxAge() throws Exception {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        scheduler.schedule(new MetricsIntentService(), true, true);
        // It fires at once, which records when.
        host.settle();
        dropAlarm();

        scheduler.ensureAlive(false);
        assertNull(host.alarmFor(MetricsIntentService.class));

        // As if it had last fired 21 minutes ago.
        SharedPreferences fired = context.getSharedPreferences("com.ralnevan.WakefulIntentService", 0);
        String key = MetricsIntentService.class.getName() + "_lastAlarm";
        // The key is the listener's class name plus _lastAlarm in the WakefulIntentService
        // preferences. Subtracting 21 × 60000 = 1,260,000 ms makes the last firing look older than
        // the alarm's max age, so the next ensureAlive(false) sets it.
        fired.edit().putLong(key, fired.getLong(key, 0) - 21 * 60000L).commit();
        scheduler.ensureAlive(false);
        assertNotNull(host.alarmFor(MetricsIntentService.class));

        scheduler.cancel(context, new MetricsIntentService());
        scheduler.ensureAlive(true);
        assertNull(host.alarmFor(MetricsIntentService.class));
    }
}
