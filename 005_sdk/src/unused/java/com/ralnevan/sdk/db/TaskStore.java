/*
 * Gives each subclass a first-in, first-out queue of pending tasks in its own SQLite table, named
 * by getTableName(). The constructor creates the table if it is missing, and addTask appends a
 * row. getFirstTask reads the row with the lowest _id without deleting it, and removeFirstTask
 * deletes that same row. A consumer reads a task with getFirstTask and then calls removeFirstTask,
 * so the two calls must come in that order.
 */
package com.ralnevan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevan.sdk.queue.PendingTask;

public abstract class TaskStore {
    private Context context;

    protected TaskStore(Context context) {
        this.context = context;
        // getTableName() runs inside this constructor, before the subclass's own fields are set,
        // so implementations must return a constant rather than a field.
        SQLiteDatabase database = DatabaseManager.getDatabase(this.context);
        // With AUTOINCREMENT, ids are never reused after rows are deleted, so the smallest _id is
        // always the oldest task still waiting.
        String createTasksTableQuery = "create table if not exists " + getTableName() + " (_id integer primary key autoincrement , " +
                "task text not null, "
                + "extra text"
                + " );";
        database.execSQL(createTasksTableQuery);
    }

    public abstract String getTableName();
    
    public final void addTask(String task, String extra) {
        ContentValues values = new ContentValues();
        values.put("task", task);
        values.put("extra", extra);
        SQLiteDatabase database = DatabaseManager.getDatabase(context);
        database.insert(getTableName(), null, values);
    }

    public final int getTaskCount() {
        SQLiteDatabase database = DatabaseManager.getDatabase(context);
        // Gets the count by reading every row; an empty table gives 0.
        Cursor cursor = database.rawQuery("select * from " + getTableName(),null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public final PendingTask getFirstTask() {
        SQLiteDatabase database = DatabaseManager.getDatabase(context);
        // The subquery picks only the oldest row; on an empty table nothing matches and the method
        // returns null.
        String query = " _id = (select min(_id) FROM " + getTableName() + ");";
        Cursor cursor = database.query(true, getTableName(), new String[] {"_id", "task", "extra"} , query, null, null, null, null, null);
        PendingTask task = null;
        if (cursor.moveToFirst()) {
            task = new PendingTask(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
        return task;
    }

    public final void removeFirstTask() {
        SQLiteDatabase database = DatabaseManager.getDatabase(context);
        // Uses the same condition as getFirstTask, and new tasks always get higher ids, so this
        // deletes the task just read unless another removal ran in between.
        String query = " _id = (select min(_id) FROM " + getTableName() + ");";
        database.delete(getTableName(), query , null);
    }

	public final void clearTasks() {
        SQLiteDatabase database = DatabaseManager.getDatabase(context);
        // Deletes every row; because of AUTOINCREMENT, new ids still continue above the old ones
        // rather than restarting.
        database.delete(getTableName(), null, null);
	}
}
