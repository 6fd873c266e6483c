/*
 * Keeps metric events in the "stats" table of the database that DatabaseManager provides. addStat
 * inserts one row per event with a text timestamp, getStats reads every row back as a MetricEvent,
 * and clearStats deletes them all. ApiClient.formatDate and ApiClient.parseDate must stay inverse,
 * or timestamps are lost on the way back.
 */
package com.ralnevan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevan.sdk.alarm.ApiClient;
import com.ralnevan.sdk.metrics.MetricEvent;
import com.ralnevan.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Date;

public final class StatsStore {
	private Context context;
	
	public StatsStore(Context context) {
		this.context = context;
	}

	public final void addStat(String action, String value, Date timestamp) {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("value", value);
        // Stored as text; getStats depends on ApiClient.parseDate accepting exactly this format.
        values.put("timestamp", ApiClient.formatDate(timestamp));
        SQLiteDatabase database = DatabaseManager.getDatabase(context);
        database.insert("stats", null, values);
	}
	
	public final void clearStats() {
		try {
	        SQLiteDatabase database = DatabaseManager.getDatabase(context);
	        // A null where-clause deletes every row in the table.
	        database.delete("stats", null, null);
		} catch (SQLException e) {
            Logger.sqlError();
		}
	}
	
	public static ArrayList getStats(Context context) {
        SQLiteDatabase database = DatabaseManager.getDatabase(context);
        // Columns are read by position below, 1 action, 2 value, 3 timestamp, so reordering this
        // array changes which field each is read into. No ORDER BY is given, so row order is not
        // specified.
        Cursor cursor = database.query("stats", new String[] {"_id", "action", "value", "timestamp"}, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        ArrayList list = new ArrayList();
        if (cursor.getCount() > 0) {
        	cursor.moveToFirst();
        	while (cursor.isAfterLast() == false) {
	        	MetricEvent stat = new MetricEvent();
	        	stat.setAction(cursor.getString(1));
	        	stat.setValue(cursor.getString(2));
	        	try {
	        		// getTime() turns the parsed Date into milliseconds since the epoch.
	        		stat.setTimestamp(ApiClient.parseDate(cursor.getString(3)).getTime());
	        	} catch (Exception e) {
	        		// the timestamp stays unset when it can't be parsed
	        	}
	        	// Each row becomes one MetricEvent, so an empty table gives an empty list.
	        	list.add(stat);
	            cursor.moveToNext();
        	}
        }
        cursor.close();
        return list;
	}	
}
