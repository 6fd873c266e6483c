package com.ralnevan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevan.sdk.registration.QueueTask;

/**
 * Handler class for retrieving the main DB table(s).
 * 
 * 
 */
public abstract class DbTable {

	/**
	 * Returns the table name.
	 * 
	 * @return the table name.
	 */
	public abstract String getTableName();

	private Context context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            context.
	 */
	protected DbTable(Context context) {
		// getTableName is called from this constructor before subclass fields are set, so it must
		// return a constant.
		this.context = context;
		SQLiteDatabase db = DbProvider.getWritableDatabase(this.context);
		// Runs on every construction; "if not exists" makes repeats harmless, and database
		// upgrades never touch this table.
		db.execSQL("create table if not exists "
				+ getTableName()
				+ " (_id integer primary key autoincrement , task text not null, extra text );");
	}

	/**
	 * Inserts new sync task.
	 * 
	 * @param task
	 *            task name.
	 * @param extra
	 *            task extra info.
	 */
	public final void insertTask(String task, String extra) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("task", task);
		initialValues.put("extra", extra);
		SQLiteDatabase db = DbProvider.getWritableDatabase(context);
		db.insert(getTableName(), null, initialValues);
	}

	/**
	 * The tasks' counts.
	 * 
	 * @return the tasks' counts.
	 */
	public final int countTasks() {
		SQLiteDatabase db = DbProvider.getWritableDatabase(context);
		Cursor cursor = db.rawQuery("select * from " + getTableName(), null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Peeks the first task with the lowest key (index) value.
	 * 
	 * @return the first task, or null if the table is empty.
	 */
	public final QueueTask peekFirstTask() {

		SQLiteDatabase db = DbProvider.getWritableDatabase(context);

		// The queue is FIFO: AUTOINCREMENT never reuses ids, so the lowest _id is always the
		// oldest remaining task.
		Cursor cursor =
				db.query(true, getTableName(), new String[] { "_id", "task",
                        "extra" },
		(" _id = (select min(_id) FROM " + getTableName() + ");"), null,
                        null,
                        null, null, null);
		QueueTask task = null;
		// An empty table yields null.
		if (cursor.moveToFirst()) {
			task = new QueueTask(cursor.getInt(0), cursor.getString(1), cursor
					.getString(2));
		}

		cursor.close();
		return task;
	}

	/**
	 * Deletes the first task with the lowest key (index) value.
	 */
	public final void deleteFirstTask() {
		SQLiteDatabase db = DbProvider.getWritableDatabase(context);
		// Deletes whatever has the lowest _id now, not the id that was peeked, so each peek must
		// be paired with this delete by a single consumer.
		db.delete(getTableName(),
				(" _id = (select min(_id) FROM " + getTableName() + ");"), null);
	}
}
