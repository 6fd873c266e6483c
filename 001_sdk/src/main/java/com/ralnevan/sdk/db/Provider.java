/*
 * A ContentProvider that routes URIs under the authority <package name>.RALNEVAN_PROVIDER to three
 * SQLite tables: metrics to stats, tags to TagQueue and registrations to RegistrationQueue.
 * onCreate must run first. It builds ContentUriData, then the matcher, which needs that authority,
 * then the DBAdapter helper. Every delete, insert and update notifies observers. Query registers
 * its cursor for those notifications. A URI that doesn't match throws
 * UnsupportedOperationException.
 */
package com.ralnevan.sdk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ralnevan.sdk.util.Logger;

import java.util.Arrays;

/**
 * Content Provider class used as a model for access and queue actions.
 * 
 */
public class Provider extends ContentProvider {

	/**
	 * Each operation asks this helper for a readable or writable database at call time.
	 */
	private DBAdapter.DatabaseHelper dbHelper;
	private static final int METRICS = 100;
	private static final int METRICS_ID = 101;
	private static final int TAG_TASKS = 200;
	private static final int REGISTRATION_TASKS = 300;
	private ContentUriData uriData;
	/**
	 * This field is static, so every instance shares it, and each setupUriMatcher call replaces
	 * it.
	 */
	private static UriMatcher MATCHER;
	private static final String TAG = "Provider";

	/**
	 * Sets up the URI matcher for this content provider.
	 */
	void setupUriMatcher() {
		// This relies on uriData, so it must be called after uriData is assigned, as onCreate
		// does.
		MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		MATCHER.addURI(uriData.getAuthority(), "metrics", METRICS);
		// A numeric segment matches here, so metrics/7 gives METRICS_ID. Only getType has a case
		// for this code; delete, insert, query and update throw for it.
		MATCHER.addURI(uriData.getAuthority(), "metrics/#", METRICS_ID);
		MATCHER.addURI(uriData.getAuthority(), "tags", TAG_TASKS);
		MATCHER.addURI(uriData.getAuthority(), "registrations",
				REGISTRATION_TASKS);
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String queueTable = "";

		// The caller's selection goes straight to SQLite, so a null selection deletes every row of
		// the chosen table.
		switch (MATCHER.match(uri)) {
		case METRICS:
			queueTable = "stats";
			break;
		case TAG_TASKS:
			queueTable = "TagQueue";
			break;
		case REGISTRATION_TASKS:
			queueTable = "RegistrationQueue";
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(queueTable, selection, selectionArgs);
		// Observers of this exact URI are notified, which includes cursors that query registered
		// on it.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case METRICS:
			// "dir" types describe a whole table and "item" a single row.
			return "vnd.ralnevan.cursor.dir/stats";
		case METRICS_ID:
			return "vnd.ralnevan.cursor.item/stats";
		case TAG_TASKS:
			return "vnd.ralnevan.cursor.dir/tags";
		case REGISTRATION_TASKS:
			return "vnd.ralnevan.cursor.dir/registrations";
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Logger.d(TAG, "insert(uri=" + uri + ", values="
				+ initialValues.toString() + ")");
		int uriType = MATCHER.match(uri);
		Uri baseUri;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = 0;
		switch (uriType) {
		case METRICS:
			// SQLiteDatabase.insert returns -1 on failure, so the id > 0 check below separates
			// success from failure.
			id = db.insert("stats", null, initialValues);
			baseUri = uriData.getMetricsContentURI();
			break;
		case TAG_TASKS:
			id = db.insert("TagQueue", null, initialValues);
			baseUri = uriData.getTagTasksContentURI();
			break;
		case REGISTRATION_TASKS:
			id = db.insert("RegistrationQueue", null,
					initialValues);
			baseUri = uriData.getRegistrationTasksContentURI();
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		if (id > 0) {
			Uri myUri = ContentUris.withAppendedId(baseUri, id);
			getContext().getContentResolver().notifyChange(myUri, null);
			return myUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		uriData = new ContentUriData(getContext());
		setupUriMatcher();
		dbHelper = new DBAdapter.DatabaseHelper(getContext());
		// A constructor result is never null, so this returns true unless the helper constructor
		// throws.
		return dbHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Logger.d(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (MATCHER.match(uri)) {
		case METRICS:
			qb.setTables("stats");
			break;
		case TAG_TASKS:
			qb.setTables("TagQueue");
			break;
		case REGISTRATION_TASKS:
			qb.setTables("RegistrationQueue");
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// groupBy and having are passed as null. The caller's sortOrder is not forwarded, so rows
		// come back in SQLite's default order.
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, null);
		// Make sure that potential listeners are getting notified
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Logger.d(TAG, "update(uri=" + uri + ", values="
				+ values.toString() + ")");
		String queueTable = "";

		switch (MATCHER.match(uri)) {
		case METRICS:
			queueTable = "stats";
			break;
		case TAG_TASKS:
			queueTable = "TagQueue";
			break;
		case REGISTRATION_TASKS:
			queueTable = "RegistrationQueue";
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The return value is the number of rows changed. Observers are notified even when it is
		// zero.
		int count = db.update(queueTable, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	public static class ContentUriData {
		private static final String authoritySuffix = ".RALNEVAN_PROVIDER";
		private final String authority;

		public ContentUriData(Context context) {
			this.authority = context.getPackageName() + authoritySuffix;
		}

		String getAuthority() {
			return authority;
		}

		public Uri getTagTasksContentURI() {
			return Uri.parse("content://" + authority
					+ "/tags");
		}

		public Uri getRegistrationTasksContentURI() {
			return Uri.parse("content://" + authority
					+ "/registrations");
		}

		/**
		 * This method is package-private, so only classes in the db package, such as
		 * MetricsDataAccess and Provider, can build the metrics URI.
		 */
		Uri getMetricsContentURI() {
			return Uri.parse("content://" + authority
					+ "/metrics");
		}
	}
}
