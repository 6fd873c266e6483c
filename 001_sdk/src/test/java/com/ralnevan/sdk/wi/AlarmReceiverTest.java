package com.ralnevan.sdk.wi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.alarm.MetricsIntentService;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.queue.RegistrationQueueManger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** J16: a reboot sets every stored alarm again; a time-zone change queues an update. */
public class AlarmReceiverTest extends SdkTestCase {

    @Test
    public void bootReschedulesStoredAlarms() throws Exception {
        new AlarmScheduler(context).schedule(new MetricsIntentService(), true, false);
        // The reboot clears the system's alarms.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : host.alarms().getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertNull(host.alarmFor(MetricsIntentService.class));

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertNotNull(host.alarmFor(MetricsIntentService.class));
    }

    @Test
    public void timeZoneChangeQueuesAnUpdate() throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
        assertEquals(RegistrationIntentService.class.getName(),
                RegistrationQueueManger.getRegistrationQueue(context).peek().getTask());
        assertNotNull(host.alarmFor(RegistrationIntentService.class));
    }
}
