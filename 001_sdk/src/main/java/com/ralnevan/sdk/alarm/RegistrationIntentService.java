/*
 * Runs device registration work from alarms. A trigger whose REGISTRATION_TYPE extra is
 * C2DM_REGISTRATION goes straight to DeliveryChannel.register. Any other trigger goes to the
 * superclass queue handling, where onQueueTrigger registers with or updates the Ralnevan servers
 * through RalnevanRegistrationManager. The retry delay comes from RegBackOff, which is raised by
 * increaseBackOff and reset by cancelBackOff. That same delay sets both when the alarm fires and
 * the value that getMaxAge returns.
 */
package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.queue.QueueManger;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.QueueAlarmListener;

import java.util.Map;

public class RegistrationIntentService extends QueueAlarmListener {

    private static final String TAG = "RegistrationIntentService";

    public static final String REGISTRATION_TYPE = "REGISTRATION_TYPE";

    public enum RegistrationType {
        RALNEVAN_UPDATE, C2DM_REGISTRATION, RALNEVAN_REGISTRATION
    }

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getName());
    }

    /**
     * @see com.ralnevan.sdk.wi.QueueAlarmListener#scheduleAlarms(android.content.Context,
     * android.app.AlarmManager, android.app.PendingIntent, boolean)
     */
    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent pendingIntent, boolean restart) {
        // A restart fires at once, with zero delay. Otherwise the alarm waits the current
        // RegBackOff interval. ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the
        // device.
        long backOffTimeMs = restart ? 0L : getSchedulingInterval(context);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + backOffTimeMs, pendingIntent);
    }

    @Override
    public void onWakefulTrigger(Context context, Map<String, String> extra) {
        // A null extra, a missing type or any type other than C2DM_REGISTRATION falls through to
        // the superclass.
        if (extra != null
                && RegistrationType.C2DM_REGISTRATION.name().equals(extra.get(RegistrationIntentService.REGISTRATION_TYPE))) {
            DeliveryChannel.register(context);
        } else {
            // in ralnevan server registration
            super.onWakefulTrigger(context, extra);
        }
    }

    /**
     * Attempts to do the registration work described in the extra info it may be specified as RALNEVAN_REGISTRATION or RALNEVAN_UPDATE
     * return true if the registration work was done successful,
     * false otherwise, if it was unable to do the registration in this case the dtos will recalled again
     * based on the back off mechanism.
     */
    @Override
    public boolean onQueueTrigger(Context context, Map<String, String> extra) {

        if (extra != null) {
            String type = extra.get(RegistrationIntentService.REGISTRATION_TYPE);

            // The type is compared by enum name, so the extra must hold the exact constant name.
            if (RegistrationType.RALNEVAN_REGISTRATION.name().equals(type)) {

                return RalnevanRegistrationManager.register(getApplicationContext());

            } else if (RegistrationType.RALNEVAN_UPDATE.name().equals(type)) {

                return RalnevanRegistrationManager.update(getApplicationContext());
            }
        } else {
            Logger.e(TAG,
                    "Extra is null in RalnevanRegistrationListener, the extra should define a type (registration or update)");
        }
        // An unknown type or a null extra returns false, the same result as a failed registration.
        return false;
    }

    @Override
    public void increaseBackOff(Context context) {
        Logger.i(TAG, "---- Increase registration backoff ----");
        new RegBackOff(context).increaseBackoff();
    }

    @Override
    public void cancelBackOff(Context context) {
        Logger.i(TAG, "---- Cancel registration backoff ----");
        new RegBackOff(context).resetBackOff();
    }

    @Override
    public QueueManger getQueueManger(Context context) {
        return new RegistrationQueueManger(context);
    }

    /**
     * Max age tracks the backoff. It grows as increaseBackOff raises the step and shrinks after
     * cancelBackOff resets it.
     */
    @Override
    public long getMaxAge(Context context) {
        return getSchedulingInterval(context);
    }

    public long getSchedulingInterval(Context context) {
        // A new RegBackOff is built on each call, so the current step must be read from state that
        // outlives the object.
        return new RegBackOff(context).getBackoffInMs();
    }

    private class RegBackOff extends BackOff {
        RegBackOff(Context context) {
            super(context);
        }

        @Override
        public long[] getBackOffTimeInMin() {
            // The steps are in minutes and run from 1 up to 90 over nine entries.
            return new long[] { 1L, 1L, 2L, 5L, 10L, 20L, 30L, 60L, 90L };
        }

        @Override
        public String getClassName() {
            return "RegBackOff";
        }
    }
}
