/*
 * Keeps a persistent first-in-first-out list of tasks, each stored as a listener class name plus
 * optional JSON extras, and schedules an alarm only for the task at its head. addTask stores a
 * task and schedules it when the list was empty. onSuccess removes the head and schedules the next
 * task, while onFailure reschedules the head through the listener's failure path. These three run
 * under one static lock, so they are serialized across every instance and subclass.
 */
package com.ralnevan.sdk.queue;

import android.content.Context;

import com.ralnevan.sdk.db.TaskStore;
import com.ralnevan.sdk.log.Logger;
import com.ralnevan.sdk.wi.AlarmReceiver;
import com.ralnevan.sdk.wi.TaskListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TaskQueue {

	private static final Object lock = new Object();

	private TaskStore taskStore;
	private Context context;

	public TaskQueue(Context context) {
		this.context = context;
		taskStore = createTaskStore(context);
	}

	/**
	 * This method should be able to initialize the TaskStore for extended Classes
	 */
	abstract TaskStore createTaskStore( Context context);

	public final void addTask(TaskListener listener, HashMap<String, String> extraParams) {
		synchronized (lock) {
			JSONObject extra = new JSONObject(extraParams);
			new StringBuilder("____ Adding task to the queue for Listener: ").append(listener.getClass().getSimpleName()).append(" ____").toString();
			Logger.debug();
			// The alarm starts only when this becomes the sole task; otherwise the head already
			// has an alarm, and this task waits for onSuccess to schedule it.
			if (isQueueEmpty()) {
				new StringBuilder("____ (Add) Queue is empty for Listener: ").append(listener.getClass().getName()).append(", Start alarm ____").toString();
				Logger.debug();
				storeTask(listener.getClass().getName(), extra);
				scheduleAlarm(listener, true, extra, false);
			} else {
				new StringBuilder("____ (Add) Queue is not empty, just add task for Listener:").append(listener.getClass().getName()).append(" to the Queue ----").toString();
				Logger.debug();
				storeTask(listener.getClass().getName(), extra);
			}
		}
	}

	public final void onSuccess() {
		synchronized (lock) {
			// Nothing to remove when the queue was cleared while the alarm was pending.
			if (isQueueEmpty()) {
				return;
			}
			String listenerName = createTaskStore(context).getFirstTask().getListenerName();
			new StringBuilder("---- Succeeded for Listener: ").append(listenerName).append(" ----").toString();
			Logger.debug();

			TaskListener l = AlarmReceiver.getListener(listenerName);

			l.resetTask( context);
			
			// The finished listener is reset and its alarm cancelled before the head is removed,
			// and only then is the next task scheduled.
			WakefulIntentService.cancelAlarms(l, context);
			taskStore.removeFirstTask();
			
			if (!isQueueEmpty()) {
				PendingTask nextTask = createTaskStore(context).getFirstTask();
				TaskListener nexttask = AlarmReceiver.getListener(nextTask.getListenerName());
				JSONObject extra = null;
				String extraString = nextTask.getExtra();
				if (extraString != null) {
					try {
						// If the stored extras cannot be parsed, the error is printed and the next
						// task is still scheduled with null extras.
						extra = new JSONObject(extraString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				scheduleAlarm(nexttask, true, extra, false);
				new StringBuilder("---- (Success) Queue is not start alarm for Listener: ").append(nextTask.getListenerName()).append(" ----").toString();
			}
			Logger.debug();
		}
	}

	public final void onFailure() {
		synchronized (lock) {
			// Nothing to retry when the queue was cleared while the alarm was pending.
			if (isQueueEmpty()) {
				return;
			}
			PendingTask firstTask = createTaskStore(context).getFirstTask();
			TaskListener t = AlarmReceiver.getListener(firstTask.getListenerName());
			JSONObject extra = null;
			String extraString = firstTask.getExtra();
			if (extraString != null) {
				try {
					extra = new JSONObject(extraString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			new StringBuilder("---- Faild task for ").append(firstTask.getListenerName()).append(" start alarm ----").toString();
			Logger.debug();

			// activateAlarm is false and onFailure true, so onTaskFailed runs instead of
			// resetTask, and the head stays stored for a retry.
			scheduleAlarm(t, false, extra, true);
		}
	}

	private void scheduleAlarm(TaskListener listener, boolean activateAlarm, JSONObject extra, boolean onFailure) {
		// The flag picks the callback before scheduling: onTaskFailed after a failure, resetTask
		// for a fresh start.
		if (onFailure) {
			listener.onTaskFailed( context);
		} else {
			listener.resetTask( context);
		}
		WakefulIntentService.scheduleAlarmsWithJsonExtra(listener, context, true, activateAlarm, extra);
	}

	public final void clearTasks() {
		taskStore.clearTasks();
	}

	private boolean isQueueEmpty() {
		int count = taskStore.getTaskCount();
		new StringBuilder("---- Queue count is: ").append(count).append(" ----").toString();
		Logger.debug();
		// A count of zero or less is treated as empty.
		if (count <= 0) {
			return true;
		} else {
			return false;
		}
	}

	private void storeTask(String name, JSONObject extra) {
		// Null extras are stored as a null string, which onSuccess and onFailure read back as null
		// extras.
		String extraString = null;
		if (extra != null) {
			extraString = extra.toString();
		}
		taskStore.addTask(name, extraString);
	}
}
