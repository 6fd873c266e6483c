/*
 * Checks that a boot broadcast sets MetricsIntentService's alarm again after every alarm has been
 * removed from AlarmManager, so the alarm must come back from state the SDK keeps outside
 * AlarmManager.
 */
package com.ralnevan.sdk.wi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.SdkTestCase;
import com.ralnevan.sdk.alarm.MetricsIntentService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** A reboot sets every stored alarm again. */
public class AlarmReceiverTest extends SdkTestCase {

    @Test
    public void bootReschedulesStoredAlarms() throws Exception {
        new AlarmScheduler(context).schedule(new MetricsIntentService(), true, false);
        // The reboot clears the system's alarms.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling each alarm's own PendingIntent empties the shadow AlarmManager, so the final
        // assertion passes only if the boot broadcast sets the alarm anew.
        for (ShadowAlarmManager.ScheduledAlarm alarm : host.alarms().getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertNull(host.alarmFor(MetricsIntentService.class));

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertNotNull(host.alarmFor(MetricsIntentService.class));
    }

}
