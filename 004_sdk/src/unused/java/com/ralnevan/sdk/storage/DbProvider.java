/*
 * Keeps one process-wide SQLiteOpenHelper for the "data" database and hands out its writable
 * database. The helper creates the notifs and stats tables and, whenever the version increases,
 * drops and recreates them.
 */
package com.ralnevan.sdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevan.sdk.net.Logger;

/**
 * It's intended to store and retrieve notifications and stats from the SQLite
 * database.
 * 
 */
final public class DbProvider {

    /**
     * Created from the first Context passed in and reused for every later call, whatever context
     * those calls pass.
     */
    private static DatabaseHelper mInstance;

    /**
     * Synchronized so that concurrent first calls cannot create two helpers for the same file.
     */
    private static synchronized DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }

    public static SQLiteDatabase getDatabase(Context context) {
        // getWritableDatabase opens the file on first use, creating it through onCreate or
        // migrating it through onUpgrade.
        SQLiteDatabase myDatabase = getInstance(context)
                .getWritableDatabase();
        return myDatabase;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "data";

        // When the DATABASE_VERSION changes, all data is dropped on upgrade.
        private static final int DATABASE_VERSION = 2;

        /**
         * mid must be unique and non-null, so inserting a notification whose mid is already stored
         * fails.
         */
        private static final String SQL_NOTIFS_CREATE = "create table if not exists notifs (_id integer primary key autoincrement, actionData text, actionLabel text, actionType text, content text,date text, subject text, ruleLat text, ruleLon text, mid text unique not null,expirationDate text);";

        private static final String SQL_STATS_CREATE = "create table if not exists stats (_id integer primary key autoincrement, action text not null, value text, timestamp text);";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_NOTIFS_CREATE);
            db.execSQL(SQL_STATS_CREATE);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            Logger.logUpgrade();
            // Dropping both tables discards all stored notifications and stats; onCreate then
            // rebuilds them empty.
            db.execSQL("DROP TABLE IF EXISTS notifs");
            db.execSQL("DROP TABLE IF EXISTS stats");
            onCreate(db);
        }
    }
}
