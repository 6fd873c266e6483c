/*
 * Keeps a stored queue of alarm tasks and runs them one at a time. addTask saves each task as its
 * listener's class name plus JSON extras, and schedules an alarm only when the queue was empty.
 * When the alarm's work ends, onTaskSucceeded removes the first task and schedules the next one,
 * and onTaskFailed reschedules the same first task. Subclasses supply the table through
 * createStore.
 */
package com.ralnevan.sdk.registration;

import android.content.Context;

import com.ralnevan.sdk.db.DbTable;
import com.ralnevan.sdk.logging.Logger;
import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.AlarmReceiver;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QueueManager {
	private Context context;
	private DbTable store;
	/**
	 * This lock is static, so every queue of every subclass shares it, and registration and tag
	 * queue changes never run at the same time.
	 */
	private static final Object lock = new Object();

	/**
	 * Runs inside the constructor and again in onTaskSucceeded and onTaskFailed, so it should hand
	 * back the same shared table each time.
	 */
	abstract DbTable createStore(Context context);

	public QueueManager(Context context) {
		this.context = context;
		this.store = createStore(context);
	}

	/**
	 * Example: an empty queue stores the task and schedules it at once; with one task already
	 * waiting it is only stored, and it runs after the earlier task succeeds.
	 */
	public final void addTask(AlarmListener listener, HashMap<String, Object> value) {
		synchronized (lock) {
			JSONObject json = new JSONObject(value);
			String listenerName = listener.getClass().getSimpleName();
			Logger.info("QueueManger", "____ Adding task to the queue for Listener: " + listenerName + " ____");
			if (isQueueEmpty()) {
				Logger.info("QueueManger", "____ (Add) Queue is empty for Listener: " + listener.getClass().getName() + ", Start alarm ____");
				storeTask(listener.getClass().getName(), json);

				scheduleListener(listener, true, json, false);

			} else {
				Logger.info("QueueManger", "____ (Add) Queue is not empty, just add task for Listener:" + listener.getClass().getName() + " to the Queue ----");
				storeTask(listener.getClass().getName(), json);
			}
		}
	}

	/**
	 * Expects a queued task, the one whose alarm just finished; its alarm is cancelled before the
	 * row is deleted.
	 */
	public final void onTaskSucceeded() {
		synchronized (lock) {
			DbTable queue = createStore(context);
			QueueTask task = queue.peekFirstTask();
			String listenerName = task.getName();
			Logger.info("QueueManger", "---- Succeeded for Listener: " + listenerName + " ----");
			AlarmListener listener = AlarmReceiver.getListener(listenerName);
			listener.onDisable(context);
			WakefulIntentService.cancelAlarms(listener, context);
			store.deleteFirstTask();
			if (!isQueueEmpty()) {
				QueueTask nextTask = createStore(context).peekFirstTask();
				listener = AlarmReceiver.getListener(nextTask.getName());
				JSONObject json = null;
				final String extra = nextTask.getExtra();
				// Missing or unparsable extras leave json null, and the next task is scheduled
				// anyway.
				if (extra != null) {
					try {
						json = new JSONObject(extra);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				scheduleListener(listener, true, json, false);
				Logger.info("QueueManger", "---- (Success) Queue is not start alarm for Listener: " + nextTask.getName() + " ----");
			} else {
				Logger.info("QueueManger", "---- (Success) Queue is empty. ----");
			}
		}
	}

	/**
	 * The first task is not removed, so the same task is retried through a failure-flagged
	 * schedule.
	 */
	public final void onTaskFailed() {
		synchronized (lock) {
			// Only logs the current queue count; the result is not used
			isQueueEmpty();
			QueueTask task = createStore(context).peekFirstTask();
			AlarmListener listener = AlarmReceiver.getListener(task.getName());
			JSONObject json = null;
			final String extra = task.getExtra();
			if (extra != null) {
				try {
					json = new JSONObject(extra);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Logger.info("QueueManger", "---- Faild task for " + task.getName() + " start alarm ----");
			scheduleListener(listener, false, json, true);
		}
	}

	private void scheduleListener(AlarmListener listener, final boolean isForeground, JSONObject json, boolean failed) {
		// The failed flag picks onEnable over onDisable before the alarm is scheduled.
		if (failed)
			listener.onEnable(context);
		else
			listener.onDisable(context);

		WakefulIntentService.scheduleAlarmsWithJsonExtra(listener, context, true, isForeground, json);
	}

	private boolean isQueueEmpty() {
		int count = store.countTasks();
		Logger.info("QueueManger", "---- Queue count is: " + count + " ----");
		return count <= 0;
	}

	/**
	 * A null json is stored as null extras, which later scheduling passes on as null.
	 */
	private void storeTask(String listener, JSONObject json) {
		String extra = null;
		if (json != null)
			extra = json.toString();

		store.insertTask(listener, extra);
	}
}
