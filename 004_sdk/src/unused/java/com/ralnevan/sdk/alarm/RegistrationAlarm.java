/*
 * Schedules registration retries as one-shot alarms whose delay comes from a RegistrationBackOff
 * policy, and runs the work in RegistrationIntentService. onStartup starts the back-off and
 * onShutdown stops it, and each method builds a new policy object from the context.
 */
package com.ralnevan.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.wi.TaskListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import org.json.JSONObject;

public final class RegistrationAlarm
  implements TaskListener
{
  private long getBackOffDelay(Context ct)
  {
    return new RegistrationBackOff(ct).getCurrentDelay();
  }

  @Override
  public final void scheduleAlarm(AlarmManager alarmManager, PendingIntent operation, boolean immediate, Context ct)
  {
    long delay = 0L;

    if (!immediate) {
      delay = getBackOffDelay(ct);
    }
    // This uses set rather than setRepeating, so the alarm fires once, after the back-off delay
    // current at scheduling time; immediate skips the delay. Type 2 is ELAPSED_REALTIME_WAKEUP.
    alarmManager.set(2, SystemClock.elapsedRealtime() + delay, operation);
  }

  @Override
  public final void scheduleWork(Context ct, JSONObject json)
  {
    WakefulIntentService.sendWakefulWork(ct, RegistrationIntentService.class, json);
  }

  @Override
  public final long getAlarmInterval(Context ct) {
    return getBackOffDelay(ct);
  }

  @Override
  public final String getKey() {
    return getClass().getName();
  }

  @Override
  public final void onStartup(Context ct) {
    Logger.info();
    new RegistrationBackOff(ct).start();
  }

  @Override
  public final void onShutdown(Context ct) {
    Logger.info();
    new RegistrationBackOff(ct).stop();
  }

  final class RegistrationBackOff extends BackOffPolicy
  {
    RegistrationBackOff(Context context)
    {
      super(context);
    }

    @Override
    public final String getName()
    {
      return "RegBackOff";
    }

    @Override
    public final long[] getDelays() {
      // Nine non-decreasing delay steps, the same table that TagBackOff returns.
      return new long[] { 1L, 1L, 2L, 5L, 10L, 20L, 30L, 60L, 90L };
    }
  }

  public enum RegistrationStep
  {
    RALNEVAN_UPDATE, C2DM_REGISTRATION, RALNEVAN_REGISTRATION;
  }
}
