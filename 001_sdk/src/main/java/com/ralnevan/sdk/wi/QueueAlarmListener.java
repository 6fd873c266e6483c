/*
 * Joins a wakeful alarm service to a task queue. doWakefulWork hands the intent's extras and the
 * application context to onWakefulTrigger, which runs the subclass's onQueueTrigger and then
 * reports to the queue. getQueueManger is called again for each report, so a subclass may return a
 * new manager on every call, and exactly one of success or failed runs per attempt.
 */
package com.ralnevan.sdk.wi;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.queue.QueueManger;

import java.util.Map;

/**
 * A service that runs the head task of a queue when its alarm fires, and reports the attempt to
 * that queue: success moves on to the next task, failure schedules the same task again with a
 * longer back-off.
 */
public abstract class QueueAlarmListener extends WakefulIntentService implements AlarmListener {

	public QueueAlarmListener(String name) {
		super(name);
	}

	/**
	 * Does the task's work.
	 *
	 * @return true when the work is done, false to retry it after the back-off
	 */
	public abstract boolean onQueueTrigger(Context context, Map<String, String> extra);

	public abstract QueueManger getQueueManger(Context context);

	/**
	 * Runs the task and reports the result to its queue, once per attempt.
	 */
	public void onWakefulTrigger(Context context, Map<String, String> extra) {
		if (onQueueTrigger(context, extra)) {
			getQueueManger(context).success();
		} else {
			getQueueManger(context).failed();
		}
	}

	@Override
	protected void doWakefulWork(Intent intent, Map<String, String> extras) {
		onWakefulTrigger(getApplicationContext(), extras);
	}
}
