/*
 * Lazily builds one shared SQLiteOpenHelper for the "data" database and hands out its writable
 * database. The helper creates the notifs and stats tables on first use. When the version rises,
 * it drops both tables and recreates them, so stored rows do not survive an upgrade.
 */
package com.ralnevan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevan.sdk.logging.Logger;

/**
 * The DB Provider.
 * 
 * 
 */
public final class DbProvider {

	/**
	 * Created on the first call and reused afterwards; it keeps the Context from that first call.
	 */
	private static DbOpenHelper dbHelper;

	/**
	 * Helper class used to get the shared SQLiteOpenHelper object.
	 * 
	 * @param context context.
	 * @return the shared SQLiteOpenHelper object.
	 */
	private synchronized static DbOpenHelper getHelper(Context context) {
		// The method is synchronized so two threads cannot both see null and build separate
		// helpers.
		if (dbHelper == null)
			dbHelper = new DbOpenHelper(context);
		return dbHelper;
	}

	/**
	 * Gets the database object.
	 * 
	 * @param context context.
	 * @return the database object.
	 */
	public static SQLiteDatabase getWritableDatabase(Context context) {
		return getHelper(context).getWritableDatabase();
	}

	/**
	 * The database Helper.
	 * 
	 * 
	 */
	final static class DbOpenHelper extends SQLiteOpenHelper {

		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which wipes
		 * both tables.
		 */
		private static final int DATABASE_VERSION = 2;

		/**
		 * Constructor.
		 * 
		 * @param context context.
		 */
		DbOpenHelper(Context context) {
			super(context, "data", null, DATABASE_VERSION);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// mid is unique and not null, so an insert that repeats an existing mid or omits it is
			// rejected.
			db.execSQL("create table if not exists notifs (_id integer primary key autoincrement, "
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

			db.execSQL("create table if not exists stats ("
					+ "_id integer primary key autoincrement, "
					+ "action text not null, "
					+ "value text, "
					+ "timestamp text);");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Logger.warn(
					"DBAdapter",
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion
							+ ", which will destroy all old data");
			// The tables are dropped with no data migration.
			db.execSQL("DROP TABLE IF EXISTS notifs");
			db.execSQL("DROP TABLE IF EXISTS stats");
			onCreate(db);
		}
	}
}
