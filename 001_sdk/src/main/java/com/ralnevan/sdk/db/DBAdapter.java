/*
 * Creates and opens the SDK's SQLite database through one helper shared by the whole process.
 * getDatabase returns that helper's writable database. The helper's onCreate defines the
 * notification, tag queue, registration queue and stats tables.
 */
package com.ralnevan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevan.sdk.util.Logger;

public final class DBAdapter {
	/**
	 * Created lazily on the first request and never replaced, so the helper keeps the context of
	 * the first caller.
	 */
	private static DatabaseHelper helper;

	private static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		return helper;
	}

	public static SQLiteDatabase getDatabase(Context context) {
		return getHelper(context).getWritableDatabase();
	}

	static final class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "data";
		/**
		 * Raising this number makes onUpgrade run on existing installs.
		 */
		private static final int DATABASE_VERSION = 3;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public final void onCreate(SQLiteDatabase database) {
			// mid is unique and not null, so inserting a notification whose mid already exists
			// fails on the constraint instead of storing a duplicate.
			database.execSQL("create table if not exists notifs " +
					"(_id integer primary key autoincrement, "
					+ "actionData text, "
					+ "actionLabel text, "
					+ "actionType text, "
					+ "content text," 
					+ "date text, "
					+ "subject text, "
					+ "ruleLat text, "
					+ "ruleLon text, "
					+ "mid text unique not null,"
					+ "expirationDate text);");

			// TagQueue and RegistrationQueue share one shape: an autoincrement id, a task name and
			// optional extra text.
			database.execSQL("create table if not exists TagQueue " +
					"(_id integer primary key autoincrement, task text, extra text);");
			database.execSQL("create table if not exists RegistrationQueue " +
					"(_id integer primary key autoincrement, task text, extra text);");

			database.execSQL("create table if not exists stats " +
					"(_id integer primary key autoincrement, "
					+ "action text not null, "
					+ "value text, "
					+ "timestamp text);");
		}

		/**
		 * Any version change drops every table and recreates it, so queued tasks, stored
		 * notifications and unsent stats are lost on upgrade.
		 */
		public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Logger.w("DBAdapter", new StringBuilder("Upgrading database from version ").append(oldVersion).append(" to ").append(newVersion)
					.append(", which will destroy all old data").toString());
			database.execSQL("DROP TABLE IF EXISTS notifs");
			database.execSQL("DROP TABLE IF EXISTS stats");
			database.execSQL("DROP TABLE IF EXISTS TagQueue");
			database.execSQL("DROP TABLE IF EXISTS RegistrationQueue");
			onCreate(database);
		}
	}
}
