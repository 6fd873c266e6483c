/*
 * Sets AlarmManager alarms that broadcast to AlarmReceiver, one per AlarmListener class, and keeps
 * a record so that they can be restored. schedule uses the last fire time and the listener's max
 * age to decide whether to set the alarm; it stores the listener through persistListener and lets
 * the listener choose the alarm times. cancel clears the alarm and the stored entry, and
 * ensureAlive walks the stored entries and schedules each one again. Listeners are keyed
 * everywhere by class name, so there is one alarm per listener class.
 */
package com.ralnevan.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * Schedules and restores the alarms of AlarmListeners. Each alarm is a broadcast to AlarmReceiver
 * carrying the listener's class name and extras; the subclass keeps the list of scheduled
 * listeners so that ensureAlive can set their alarms again.
 */
public abstract class AbstractAlarmScheduler {

	/** The preferences where AlarmReceiver records when each listener's alarm last fired. */
	private static final String LAST_ALARM_PREFS = "com.ralnevan.WakefulIntentService";

	private final Context context;
	/**
	 * Used only as the log tag.
	 */
	private final String tag;

	protected AbstractAlarmScheduler(Context context, String tag) {
		this.context = context;
		this.tag = tag;
	}

	/**
	 * Subclasses store the listener name with its extras. ensureAlive later reads them back
	 * through getListners.
	 */
	protected abstract void persistListener(String listenerName, Map<String, String> extra);

	protected abstract Map<String, Map<String, String>> getListners();

	protected abstract void removeListener(String listenerName);

	public void schedule(AlarmListener listener, boolean force, boolean restart) {
		// Schedules without extras, so the alarm intent carries no alarmExtra.
		schedule(listener, force, null, restart);
	}

	/**
	 * Schedules the listener's alarm and stores the listener with its extras.
	 *
	 * @param force schedule even if the last alarm is not older than the listener's max age
	 * @param restart fire at once rather than after the listener's interval
	 */
	public void schedule(AlarmListener listener, boolean force, Map<String, String> extra, boolean restart) {
		String name = listener.getClass().getName();
		// 0 means this listener has never fired, which always leads to scheduling.
		long lastAlarm = context.getSharedPreferences(LAST_ALARM_PREFS, 0).getLong(name + "_lastAlarm", 0);
		long now = System.currentTimeMillis();
		Logger.d(tag, "---- Schedule alarm, listener: " + name + " , last alarm was at: " + lastAlarm
				+ " , is it force:" + force + " , Max age is: " + listener.getMaxAge(context) + " ----");

		// The first time, or when forced, or when the last alarm is older than the max age.
		if (lastAlarm == 0 || force || (now > lastAlarm && now - lastAlarm > listener.getMaxAge(context))) {
			// The listener is stored before the alarm is set, and only when scheduling actually
			// happens.
			persistListener(name, extra);
			Intent intent = new Intent();
			if (extra != null) {
				// Extras travel as one JSON string under alarmExtra; for example, the map
				// {interval=5} becomes {"interval":"5"}.
				intent.putExtra("alarmExtra", new JSONObject(extra).toString());
			}
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The listener sets the alarm times itself, using the PendingIntent built here.
			listener.scheduleAlarms(context, alarmManager, createAlarmIntent(name, intent), restart);
		}
	}

	/**
	 * Uses the context passed in to get the AlarmManager; the PendingIntent still comes from the
	 * stored context.
	 */
	public void cancel(Context context, AlarmListener listener) {
		String name = listener.getClass().getName();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so an Intent without extras still finds the
		// scheduled alarm.
		alarmManager.cancel(createAlarmIntent(name, new Intent()));
		removeListener(name);
	}

	/**
	 * Schedules again the alarm of every stored listener with its stored extras, e.g. on reboot.
	 * Without force, only alarms that have not fired within their max age are set again.
	 */
	public void ensureAlive(boolean force) {
		Map<String, Map<String, String>> listeners = getListners();
		// A null map from the subclass means nothing is stored, so nothing is scheduled.
		if (listeners == null) {
			return;
		}
		for (Map.Entry<String, Map<String, String>> entry : listeners.entrySet()) {
			// Names that AlarmReceiver cannot turn back into a listener are skipped, and their
			// stored entries stay in place.
			AlarmListener listener = AlarmReceiver.getListener(entry.getKey());
			if (listener != null) {
				// restart is always true here, so restored alarms fire at once.
				schedule(listener, force, entry.getValue(), true);
			}
		}
	}

	/**
	 * The request code is the hash of the listener name and FLAG_UPDATE_CURRENT replaces the
	 * extras, so rescheduling a listener updates its one pending alarm instead of adding a second.
	 */
	private PendingIntent createAlarmIntent(String listenerName, Intent intent) {
		intent.setClass(context, AlarmReceiver.class);
		intent.putExtra("listenerName", listenerName);
		// Limits the broadcast to this app's package.
		intent.setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, listenerName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
