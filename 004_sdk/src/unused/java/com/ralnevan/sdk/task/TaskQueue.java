package com.ralnevan.sdk.task;

import android.content.Context;

import com.ralnevan.sdk.net.Logger;
import com.ralnevan.sdk.storage.TaskStore;
import com.ralnevan.sdk.wi.AlarmReceiver;
import com.ralnevan.sdk.wi.TaskListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link TaskQueue} is an abstract base for all task queue types within this SDK.
 *
 * Individual {@link TaskQueue} implementations are responsible for providing task
 * storage (data store object).
 */
public abstract class TaskQueue {
    /**
     * Static, so every queue instance of every subclass shares this lock, even though each has its
     * own store.
     */
    private static final Object lock = new Object();

    private Context context;
    private TaskStore store;


    /**
     * Called from the constructor, before subclass fields are initialised, so implementations must
     * not rely on them.
     */
    abstract TaskStore createStore(Context context);

    /**
     * Creates a new {@link TaskQueue} instance.
     *
     * @param context The application context.
     */
    public TaskQueue(Context context) {
        this.context = context;
        this.store = createStore(context);
    }

    /**
     * Enqueues the next task, and then schedules it if there were no prior tasks.
     */
    public final void enqueue(TaskListener listener, HashMap map) {
        synchronized (lock){
            JSONObject jsonObject = new JSONObject(map);
            new StringBuilder("____ Adding task to the queue for Listener: ")
                    .append(listener.getClass().getSimpleName()).append(" ____").toString();
            Logger.log();
            // If no alarm in queue: start directly.
            if (isQueueEmpty()) {
                new StringBuilder("____ (Add) Queue is empty for Listener: ")
                        .append(listener.getClass().getName()).append(", Start alarm ____").toString();
                Logger.log();
                // Saved before scheduling, so the store holds the task by the time its alarm runs.
                saveTask(listener.getClass().getName(), jsonObject);
                scheduleListener(listener, true, jsonObject, false);
            }
            // Alarm in queue: just save to queue.
            else {
                new StringBuilder("____ (Add) Queue is not empty, just add task for Listener:")
                        .append(listener.getClass().getName()).append(" to the Queue ----").toString();
                Logger.log();
                saveTask(listener.getClass().getName(), jsonObject);
            }
        }
    }

    /**
     * Called when execution of the current task has succeeded.
     */
    public final void markSucceeded() {
        synchronized (lock){
            // Expects at least one stored task; the finished task's alarm is cancelled before it
            // is removed.
            String className = createStore(context).peek().getListenerName();
            new StringBuilder("---- Succeeded for Listener: ").append(className).append(" ----").toString();
            Logger.log();

            TaskListener listener = AlarmReceiver.getListener(className);
            listener.onAttempt(context);
            WakefulIntentService.cancelAlarms(listener, context);
            store.remove();

            // Execute next alarm
            if (!isQueueEmpty()){
                Task task = createStore(context).peek();
                className = task.getListenerName();
                listener = AlarmReceiver.getListener(className);
                JSONObject jsonObject = null;

                // A null or unparsable payload schedules the next task with a null extra.
                String s = task.getPayload();
                if ( s != null) try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Forced, so the next task starts without waiting on the finished one.
                scheduleListener(listener, true, jsonObject, false);
                new StringBuilder("---- (Success) Queue is not start alarm for Listener: ")
                        .append(task.getListenerName()).append(" ----").toString();
            }

            Logger.log();
        }
    }

    /**
     * Called when execution of the current task has failed.
     */
    public final void markFailed() {
        synchronized (lock){
            // Logs the current queue size
            isQueueEmpty();
            // The failed task stays at the head of the store and is rescheduled without forcing.
            Task task = createStore(context).peek();
            String className = task.getListenerName();
            TaskListener listener = AlarmReceiver.getListener(className);
            JSONObject jsonObject = null;
            String s = task.getPayload();
            if ( s != null ) try {
                jsonObject = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new StringBuilder("---- Faild task for ").append(task.getListenerName())
                    .append(" start alarm ----").toString();
            Logger.log();
            scheduleListener(listener, false, jsonObject, true);
        }
    }

    /**
     * Schedules execution of a task.
     *
     * @param alarm the alarm listener to schedule.
     * @param forceScheduleNext forces the execution of the next task.
     */
    private void scheduleListener(TaskListener alarm, boolean forceScheduleNext, JSONObject jsonObject, boolean isFailed) {

        // Failure and attempt callbacks are exclusive; exactly one runs before each scheduling.
        if (isFailed)
            alarm.onFailure(context);
        else
            alarm.onAttempt(context);

        WakefulIntentService.scheduleAlarmsWithJsonExtra(alarm, context, true, forceScheduleNext, jsonObject);
    }


    /**
     * Deletes all tasks in the current queue.
     */
    public final void clearQueue() {
        // Stored tasks only; pending alarms are cancelled by callers, as start does.
        store.clear();
    }

    /**
     * Checks if queue is empty.
     *
     * @return true if zero tasks are left, false otherwise.
     */
    private boolean isQueueEmpty() {
        int taskCount = store.count();
        new StringBuilder("---- Queue count is: ").append(taskCount).append(" ----").toString();
        Logger.log();
        // A negative count is treated as empty too.
        return (taskCount <= 0);
    }

    /**
     * Saves the task data to the backing store.
     *
     * @param listenerName name of the listener.
     * @param dataJSONObj data parameters needed for the task.
     */
    private void saveTask(String listenerName, JSONObject dataJSONObj) {
        // A null map is stored as a null payload, which readers skip parsing.
        String jsonObject = (dataJSONObj != null) ? dataJSONObj.toString() : null;
        store.add(listenerName, jsonObject);
    }
}
