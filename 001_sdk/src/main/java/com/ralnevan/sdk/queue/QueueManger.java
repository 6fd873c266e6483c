package com.ralnevan.sdk.queue;

import android.content.Context;

import com.ralnevan.sdk.db.TasksQueue;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.AlarmScheduler;
import com.ralnevan.sdk.wi.QueueAlarmListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implementation of this class is as followes: <br>
 * In call to add() method we first try to acquire a lock on lock object. If the lock is available then this Thread will acquire the lock and other
 * threads trying to acquire same lock should have to stop execution until this synch carried out. When the first call acquires the lock then it checks
 * for status of the queue. If the queue is empty then we just start the alarm for the task otherwise add the task to the queue.
 * 
 *          <p/>
 *          Hence the queue is processed one by one.
 */
public abstract class QueueManger {

	private Context context;
	private static final String TAG = "QueueManger";
	/**
	 * Static, so every QueueManger instance and subclass serializes on the same lock, not only on
	 * its own queue.
	 */
	private final static Object lock = new Object();
	private TasksQueue tasksQueue;

	/**
	 * 
	 * @param context
	 * @param tasksQueue
	 */
	public QueueManger(Context context, TasksQueue tasksQueue) {
		this.context = context;
		this.tasksQueue = tasksQueue;
	}

	/**
	 * Add the task to the queue and upon checking status of the queue it will start alarm if the queue is empty.
	 * 
	 * @param listener
	 * @param extra
	 */
	public void add(QueueAlarmListener listener, Map<String, String> extra) {
		// Only the head of the queue has a running alarm. A task added to a non-empty queue waits
		// until success() removes the task ahead of it.
		synchronized (lock) {
			Logger.d(TAG, "____ Adding task to the queue for Listener: " + listener.getClass().getSimpleName() + " ____");
			if (isQueueEmpty()) {
				Logger.d(TAG, "____ (Add) Queue is empty for Listener: " + listener.getClass().getName() + ", Start alarm ____");
				// The class name is stored rather than the instance, because getListener rebuilds
				// the listener by reflection. The listener class therefore needs a public
				// no-argument constructor.
				addToQueue(listener.getClass().getName(), new JSONObject(extra));
				startAlarm(listener, true, extra, false);
			} else {
				Logger.d(TAG, "____ (Add) Queue is not empty, just add task for Listener:" + listener.getClass().getName() + " to the Queue ----");
				addToQueue(listener.getClass().getName(), new JSONObject(extra));
			}
		}
	}

	/**
	 * Remove the current task and start the alarm for next task in queue if any present.
	 */
	public void success() {
		synchronized (lock) {
			// The queue may have been cleared while the alarm was pending: nothing to remove.
			if (isQueueEmpty()) {
				return;
			}
			// The head is the task whose alarm just succeeded. It is removed before the next head
			// is read.
			String listenerName = tasksQueue.peek().getTask();
			Logger.d(TAG, "---- Succeeded for Listener: " + listenerName + " ----");
			removeFromQueue(getListener(listenerName));
			if (!isQueueEmpty()) {
				Task task = tasksQueue.peek();
				QueueAlarmListener listener = getListener(task.getTask());
				Map<String, String> extra = null;
				String taskExtra = task.getExtra();
				if (taskExtra != null) {
					try {
						// If the stored JSON is malformed, the next alarm is still scheduled, with
						// null extra.
						extra = convertStringExtraToMapExtra(taskExtra);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The next task starts fresh: its back-off is reset and firstTime is true.
				startAlarm(listener, true, extra, false);
				Logger.d(TAG, "---- (Success) Queue is not start alarm for Listener: " + task.getTask() + " ----");
			} else {
				Logger.d(TAG, "---- (Success) Queue is empty. ----");
			}
		}
	}

	/**
	 * Failes the task and applies the back-off policy and process it. On fail this function shcedule the same task with suitable delay.
	 */
	public void failed() {
		synchronized (lock) {
			// The queue may have been cleared while the alarm was pending: nothing to retry.
			if (isQueueEmpty()) {
				return;
			}
			// The failed task stays at the head of the queue and is rescheduled. Nothing behind it
			// runs until it succeeds.
			Task task = tasksQueue.peek();
			QueueAlarmListener listener = getListener(task.getTask());
			Map<String, String> extra = null;
			String taskExtra = task.getExtra();
			if (taskExtra != null) {
				try {
					extra = convertStringExtraToMapExtra(taskExtra);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Logger.d(TAG, "---- Faild task for " + task.getTask() + " start alarm ----");
			// Back-off is increased and firstTime is false, unlike the start of a new task.
			startAlarm(listener, false, extra, true);
		}
	}

	/**
	 * 
	 * @param alarmListener
	 * @param firstTime
	 * @param extra
	 * @param increaseBackOff
	 */
	private void startAlarm(QueueAlarmListener alarmListener, boolean firstTime, Map<String, String> extra, boolean increaseBackOff) {
		// A fresh start resets the listener's back-off. Only a retry after failure grows it.
		if (increaseBackOff) {
			alarmListener.increaseBackOff(context);
		} else {
			alarmListener.cancelBackOff(context);
		}
		AlarmScheduler alarmScheduler = new AlarmScheduler(context);
		alarmScheduler.schedule(alarmListener, true, extra, firstTime);
	}

	/**
	 * Clear the queue.
	 */
	public void clearQueue() {
		tasksQueue.removeAll();
	}

	/**
	 * Return true if queue is empty.
	 */
	public boolean isQueueEmpty() {

		int queueSize = tasksQueue.elementCount();
		Logger.i(TAG, "---- Queue count is: " + queueSize + " ----");
		// A count of 0, or any value below 1, means empty.
		return queueSize < 1;
	}

	/**
	 * Add the task to the persistent queue. Converts the extra to json to store extra in sqllite.
	 * 
	 * @param listenerName
	 * @param extra
	 */
	private void addToQueue(String listenerName, JSONObject extra) {
		String extraText = null;
		// A null extra is stored as null text, and success() and failed() then pass null extra to
		// the alarm.
		if (extra != null) {
			extraText = extra.toString();
		}
		tasksQueue.offer(listenerName, extraText);
	}

	/**
	 * Reset the back-off policy and removes the alarm manager callback for the alarm listener. and remove task from the queue
	 * 
	 * @param listener
	 */
	private void removeFromQueue(QueueAlarmListener listener) {
		// The back-off is reset and the alarm cancelled before the head row is dropped, so no
		// alarm stays set for a task no longer queued.
		listener.cancelBackOff(context);
		AlarmScheduler alarmScheduler = new AlarmScheduler(context);
		alarmScheduler.cancel(context, listener);
		tasksQueue.remove();
	}

	/**
	 * Get the alarm listener from the Task
	 * 
	 * @param listenerClass
	 * @return AlarmListener
	 */
	private static QueueAlarmListener getListener(String listenerClass) {
		// Returns null when the name is null or the class cannot be found, loaded or instantiated.
		Object newInstance = null;
		try {
			if (listenerClass == null) {
				Logger.e(TAG, "listenerName is null");
			} else {
				try {
					newInstance = Class.forName(listenerClass).newInstance();
				} catch (ClassNotFoundException e) {
					Logger.e(TAG, "Listener class not found", e);
				} catch (IllegalAccessException e) {
					Logger.e(TAG, "Listener is not public or lacks public constructor", e);
				} catch (InstantiationException e) {
					Logger.e(TAG, "Could not create instance of listener", e);
				}
			}
		} catch (NoClassDefFoundError e) {
			return null;
		}
		return (QueueAlarmListener) newInstance;
	}

	/**
	 * Converts string extra to the extra map.
	 * 
	 * @param extra
	 * @return
	 * @throws JSONException
	 */
	Map<String, String> convertStringExtraToMapExtra(String extra) throws JSONException {
		JSONObject jsonObject = new JSONObject(extra);
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String next = iterator.next();
			// Each value is read with getString, so the map holds strings only. One bad value
			// makes the whole conversion throw.
			String value = jsonObject.getString(next);
			map.put(next, value);
		}
		return map;
	}

}
