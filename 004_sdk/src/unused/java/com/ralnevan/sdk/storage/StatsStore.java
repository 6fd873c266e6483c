/*
 * Writes metric events as rows of the stats table obtained from DbProvider and reads them back as
 * MetricRecord objects. Timestamps go through RalnevanApiHelper.formatDate on write and parseDate
 * on read, so the two formats must match. clearStats empties the table.
 */
package com.ralnevan.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevan.sdk.alarm.RalnevanApiHelper;
import com.ralnevan.sdk.metrics.MetricRecord;
import com.ralnevan.sdk.net.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Saves the generated stats in the local SQLite database. It also allows to
 * load all currently stored stats.
 * 
 */
final public class StatsStore {

    private Context mContext;

    /**
     * The context is kept and passed to DbProvider on every call.
     */
    public StatsStore(final Context context) {
        mContext = context;
    }

    
    /**
     * Adds a new stat to the SQLite database, stored with the given timestamp.
     *
     */
    public final void addStat(final String action, final String value, final Date timeStamp) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put("action", action);
        initialValues.put("value", value);
        // Stored as text, in the form loadStats parses back.
        initialValues.put("timestamp", RalnevanApiHelper.formatDate(timeStamp));
        SQLiteDatabase db = DbProvider.getDatabase(mContext);
        // insert reports a row that cannot be written as -1 instead of throwing.
        db.insert("stats", null, initialValues);
    }

    /*
     * Truncate/Delete the whole stats table
     */
    public final void clearStats() {
        try {
            SQLiteDatabase db = DbProvider.getDatabase(mContext);
            // A null where clause deletes every row; an SQLException is logged and swallowed.
            db.delete("stats", null, null);
        } catch (SQLException e) {
            Logger.logStorageError();
        }

    }

    /**
     * Loads all currently stored stats from the SQLite database.
     */
    public static ArrayList loadStats(Context context) {
        Cursor cursor = null;
        SQLiteDatabase db = DbProvider.getDatabase(context);
        // There is no ORDER BY, so rows come back in whatever order SQLite returns.
        String orderBy = null;
        if ((cursor = db.query("stats", new String[] { "_id", "action", "value", "timestamp" }, null, null,
                null, null, orderBy)) != null) {
            cursor.moveToFirst();
        }

        // A raw list of MetricRecord, empty when the table has no rows.
        final ArrayList stats = new ArrayList();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                MetricRecord stat = new MetricRecord();
                stat.setAction(cursor.getString(cursor
                        .getColumnIndex("action")));
                stat.setValue(cursor.getString(cursor
                        .getColumnIndex("value")));
                try {
                    // If the stored text cannot be parsed, the exception is swallowed and the
                    // record is still added with its timestamp unset.
                    stat.setTimestamp(RalnevanApiHelper.parseDate(cursor.getString(cursor.getColumnIndex("timestamp"))).getTime());
                } catch (Exception e) {
                }
                stats.add(stat);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return stats;
    }
}
