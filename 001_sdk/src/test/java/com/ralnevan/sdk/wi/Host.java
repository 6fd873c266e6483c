/*
 * Plays the device around the SDK on Robolectric's Android. settle alternates idling the main
 * looper with running started services and firing alarms whose time has come, until a round finds
 * nothing to do. until repeats settle for work on the SDK's own threads, and advanceMinutes moves
 * the clock first so that later alarms fall due. Starts aimed at other packages wait in a list for
 * takeExternal, and alarmFor finds an alarm by the listenerName extra of its saved intent.
 */
package com.ralnevan.sdk.wi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part in the tests, played for the SDK: starts the services it asks for, fires its
 * alarms when they fall due, and keeps the requests it sends to other apps' services (Google's or
 * Amazon's) for the test to answer.
 */
public final class Host {

    private final List<Intent> external = new ArrayList<Intent>();
    /**
     * Controllers of started services that are not IntentServices, keyed by class name, so that a
     * second start reaches the same instance until the app stops it.
     */
    private final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs started services, due alarms and main-thread work until none is left. */
    public void settle() throws Exception {
        boolean busy = true;
        // Capped at 100 rounds, so an alarm or service that keeps making new work at once cannot
        // loop forever; settle then returns with work left.
        for (int round = 0; busy && round < 100; round++) {
            ShadowLooper.idleMainLooper();
            // The non-short-circuit | runs both every round; with || no alarms would fire in a
            // round where services ran.
            busy = runStartedServices() | fireDueAlarms();
        }
    }

    /** Settles until the condition holds, for work the SDK runs on its own threads. */
    public void until(Callable<Boolean> condition) throws Exception {
        // 500 tries with 20 ms sleeps give the SDK about 10 s, plus the settle time, before the
        // AssertionError.
        for (int wait = 0; wait < 500; wait++) {
            settle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the SDK");
    }

    /** Lets time pass, so that alarms set for later fall due. */
    public void advanceMinutes(long minutes) throws Exception {
        // Runs main-looper tasks due within the span and moves the clock on, for example 20
        // minutes = 1,200,000 ms, so that elapsedRealtime passes the alarms' trigger times for the
        // following settle.
        ShadowLooper.idleMainLooper(minutes * 60000L, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    /** The next request the SDK sent to another app's service with this action, or null. */
    public Intent takeExternal(String action) {
        // Returns the oldest matching intent. Removing inside the for-each avoids
        // ConcurrentModificationException only because the method returns at once.
        for (Intent intent : external) {
            if (action.equals(intent.getAction())) {
                external.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** The alarm set for this listener, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> listener) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // An alarm whose saved intent has no listenerName extra never matches, because equals
            // against null is false.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (listener.getName().equals(intent.getStringExtra("listenerName"))) {
                return alarm;
            }
        }
        return null;
    }

    /** The running instance of a long-lived service, or null. */
    public Service running(Class<? extends Service> service) {
        ServiceController<? extends Service> controller = running.get(service.getName());
        return controller == null ? null : controller.get();
    }

    private boolean runStartedServices() throws Exception {
        boolean ran = false;
        Intent intent;
        // Stops are handled first, so a service stopped and started again in the same round is
        // destroyed here and then built fresh below.
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                ran = true;
            }
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Implicit intents, including ones given only a package, and intents for other
            // packages are kept for the test to answer instead of being run.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                external.add(intent);
                continue;
            }
            ran = true;
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // The IntentService's worker thread, run here on the test's thread.
                Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                // onHandleIntent is protected, so it is reached through reflection with
                // setAccessible.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                // A running service gets the new start; otherwise it is created first.
                ServiceController<? extends Service> controller = running.get(cls.getName());
                if (controller == null) {
                    controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
                    running.put(cls.getName(), controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
        return ran;
    }

    private boolean fireDueAlarms() {
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                alarms().fireAlarm(alarm);
                fired = true;
            }
        }
        return fired;
    }
}
