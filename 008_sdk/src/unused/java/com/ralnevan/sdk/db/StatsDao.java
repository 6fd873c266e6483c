package com.ralnevan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevan.sdk.SdkCore;
import com.ralnevan.sdk.metrics.MetricEvent;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handler class for stats retrieving.
 * 
 * 
 */
public final class StatsDao {

	private Context context;

	/**
	 * Construction.
	 * 
	 * @param context
	 *            context.
	 */
	public StatsDao(Context context) {
		this.context = context;
	}

	/**
	 * Inserting statistics.
	 * 
	 * @param action
	 *            the metrics action.
	 * @param value
	 *            the metrics value.
	 * @param date
	 *            the metric date.
	 */
	public final void insertStat(String action, String value, Date date) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("action", action);
		initialValues.put("value", value);
		// Stored as text in formatDate's pattern so loadStats can parse it back.
		initialValues.put("timestamp", SdkCore.formatDate(date));
		SQLiteDatabase db = DbProvider.getWritableDatabase(context);

		db.insert("stats", null, initialValues);
	}

	/**
	 * Deleting all stored stats.
	 */
	public final void clearStats() {

		SQLiteDatabase db = DbProvider.getWritableDatabase(context);
		// Deletes every row at once; there is no per-row removal.
		db.delete("stats", null, null);
	}

	/**
	 * Loads all collected statistics.
	 * 
	 * @param context context.
	 * @return the statistic collection
	 */
	public static ArrayList loadStats(Context context) {
		SQLiteDatabase db = DbProvider.getWritableDatabase(context);
		// With no ORDER BY, rows come back in no guaranteed order.
		Cursor result = db.query("stats", new String[] { "_id", "action", "value",
				"timestamp" }, null, null, null, null, null);
		if (result != null) {
			result.moveToFirst();
		}

		// Holds MetricEvent objects; an empty table gives an empty list.
		ArrayList arrRes = new ArrayList();

		if (result.getCount() > 0) {
			result.moveToFirst();
			while (!result.isAfterLast()) {
				MetricEvent metric = new MetricEvent();
				metric.setAction(result.getString(1));
				metric.setValue(result.getString(2));
				// A row whose timestamp fails to parse is still added, with its timestamp left
				// unset.
				try {
					metric.setTimeStamp(SdkCore.parseDate(
							result.getString(3)).getTime());
				} catch (Exception e) {
				}
				arrRes.add(metric);
				result.moveToNext();
			}
		}

		result.close();
		return arrRes;
	}
}
