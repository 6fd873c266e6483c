/*
 * A first-in, first-out queue over one provider table. offer inserts a task and extra row, and the
 * head of the queue is the row with the smallest _id. Subclasses supply both the URI and the table
 * name. These must name the same table the provider maps the URI to, because the head subquery
 * names the table directly.
 */
package com.ralnevan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ralnevan.sdk.queue.Task;

import java.util.NoSuchElementException;

public abstract class TasksQueueImpl implements TasksQueue {

	private Context context;
	private Uri queueUri;
	private String queueTableName;

	public TasksQueueImpl(Context context, Uri queueUri, String queueTableName) {
		this.context = context;
		this.queueUri = queueUri;
		this.queueTableName = queueTableName;
	}

	public void offer(String task, String extra) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("task", task);
		initialValues.put("extra", extra);
		context.getContentResolver().insert(queueUri, initialValues);
	}

	public int elementCount() {
		Cursor mCursor = context.getContentResolver().query(queueUri,
				new String[] { BaseColumns._ID }, null, null, null);
		// Only _ID is projected, so counting every row stays cheap.
		int count = mCursor.getCount();
		mCursor.close();
		return count;
	}

	public Task peek() {
		// The subquery picks the row with the smallest _id, so at most one row comes back.
		// Task.getTaskFromCursor builds the result from that cursor.
		Cursor mCursor = context.getContentResolver().query(queueUri,
				new String[] { BaseColumns._ID, "task",
						"extra" }, " " + BaseColumns._ID
						+ " = (select min(_id) FROM " + queueTableName + ")",
				null, null);
		Task task = Task.getTaskFromCursor(mCursor);
		mCursor.close();
		return task;
	}

	public Task element() {
		Task task = peek();
		// A null from peek is taken to mean the queue is empty.
		if (task == null) {
			throw new NoSuchElementException();
		}
		return task;
	}

	public void remove() {
		// This uses the same min(_id) subquery as peek, so it deletes the row peek would return.
		context.getContentResolver().delete(queueUri,
				" " + BaseColumns._ID + " = (select min(_id) FROM "
						+ queueTableName + ")", null);
	}

	public void removeAll() {
		context.getContentResolver().delete(queueUri, null, null);
	}

	public Task poll() {
		// When the table is empty, remove's delete matches no row, so poll just returns peek's
		// result.
		Task task = peek();
		remove();
		return task;
	}
}
