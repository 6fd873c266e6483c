/*
 * Stores and reads metric rows through the SDK's content provider, using its metrics URI rather
 * than opening the database directly. Each row holds an action, a value and a timestamp kept as
 * ISO 8601 text. getAllMetrics turns the rows back into Metric objects. The URI is built once, in
 * the constructor, from the host app's package name.
 */
package com.ralnevan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.ralnevan.sdk.metrics.Metric;
import com.ralnevan.sdk.util.ISO8601;

import java.util.ArrayList;
import java.util.Date;

/**
 * DataAccess Class used to access the the metrics queue.
 *
 */
public class MetricsDataAccess {
	private Context context;
	private final Uri metricContentUri;
	public MetricsDataAccess(Context context) {
		this.context=context;
		Provider.ContentUriData contentUriData = new Provider.ContentUriData(context);
        metricContentUri = contentUriData.getMetricsContentURI();
    }
	
	public void addMetric(String action, String value, Date timeStamp){
		ContentValues contentValues = new ContentValues();
        contentValues.put("action", action);
        contentValues.put("value", value);
        // The date is stored as text, so getAllMetrics has to parse it back with ISO8601.toDate.
        contentValues.put("timestamp", ISO8601.toString(timeStamp));
        context.getContentResolver().insert(metricContentUri, contentValues);       
	}
	public void deleteMetric(long id){
		// Only the row whose _ID equals id is removed. The count the provider returns is only
		// logged.
		int deleted = context.getContentResolver().delete(metricContentUri, BaseColumns._ID+"="+id, null);
		Log.i("", "number of the deleted rows"+deleted);
	}
	
	public void removeAllMetrics(){
		// A null selection makes the provider delete every row in stats.
		context.getContentResolver().delete(metricContentUri, null, null);
	}
	
	public ArrayList<Metric> getAllMetrics( ){
		Cursor mCursor = context.getContentResolver().query(metricContentUri,new String[] {BaseColumns._ID, "action",
				"value", "timestamp" },
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		ArrayList<Metric> metrics = new ArrayList<Metric>();
		if ((mCursor.getCount() > 0)) {
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) { 
				Metric metric = new Metric();
				// Column indexes follow the projection order: 0 is _ID, 1 action, 2 value and 3
				// timestamp. The _ID is read but not copied into the Metric.
				metric.setAction(mCursor.getString(1));
				metric.setValue(mCursor.getString(2));
				// If the timestamp text fails to parse, the exception is swallowed and the metric
				// is still added, without a timestamp set by this call.
				try {
					metric
							.setTimeStamp(ISO8601.toDate(mCursor
									.getString(3)));
				} catch (Exception e) {
				}
				metrics.add(metric);
				mCursor.moveToNext();
			} 
		}
		mCursor.close();
		return metrics;
	}
}
