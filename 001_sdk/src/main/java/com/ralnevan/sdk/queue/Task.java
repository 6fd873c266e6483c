/*
 * Holds one queued task row: its id, the task name and the optional extra, as read from a queue
 * table.
 */
package com.ralnevan.sdk.queue;

import android.database.Cursor;

/**
 * Name is the listener class name. The extra is optional JSON text and can be null.
 */
public final class Task {
	private int taskId;
	private String taskName;
	private String taskExtra;
	
	public Task(int taskId, String task, String extra) {
		this.taskId = taskId;
		this.taskName = task;
		this.taskExtra = extra;
	}

	/**
	 * Reads the first row of a cursor over (_id, task, extra); null when the cursor has no row.
	 */
	public static Task getTaskFromCursor(Cursor cursor) {
		// Only the first row is read, so a cursor over several rows yields just that row. Columns
		// are read by position: 0, 1 and 2.
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}
		return new Task(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
	}
	
	public final String getTask() {
		return taskName;
	}
	
	public final String getExtra() {
		return taskExtra;
	}
	
	@Override
	public final String toString() {
		return " id: " + taskId + " ,name: " +  taskName + " ,extra: " + taskExtra;
	}
}
