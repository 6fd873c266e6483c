package com.ralnevan.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.logging.HttpResponse;
import com.ralnevan.sdk.wi.AlarmListener;
import com.ralnevan.sdk.wi.WakefulIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Base SDK Settings class.
 * 
 * 
 */
public class SdkCore implements AlarmListener {

	/**
	 * Every setting shares this one private preferences file; renaming it orphans all stored
	 * values.
	 */
	private static final String PREF_UID = "RALNEVAN_SDK_DATA";

	/**
	 * Gets the Prefs Editor.
	 * 
	 * @param context
	 *            the context.
	 * @return the Prefs Editor.
	 */
	private static SharedPreferences.Editor getPrefsEditor(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_UID,
				Context.MODE_PRIVATE);
		return prefs.edit();
	}

	/**
	 * Get setting by name.
	 * 
	 * @param context
	 *            the context.
	 * @param name
	 *            name of the setting.
	 * @param defValue
	 *            default value of the setting, return if the setting wasn't
	 *            defined.
	 * @return the setting value, or default value if doesn't exist.
	 */
	public static int getIntPref(Context context, final String name,
			final int defValue) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_UID,
				Context.MODE_PRIVATE);

		return prefs.getInt(name, defValue);
	}

	/**
	 * Set setting by name.
	 * 
	 * @param context
	 *            the context.
	 * @param name
	 *            the setting name.
	 * @param value
	 *            the setting value.
	 */
	public static void setIntPref(final Context context, final String name,
			final int value) {
		// commit() writes synchronously, so each setter blocks its thread until the value is on
		// disk.
		getPrefsEditor(context).putInt(name, value).commit();
	}

	/**
	 * Get setting by name.
	 * 
	 * @param context
	 *            the context.
	 * @param name
	 *            name of the setting.
	 * @param defValue
	 *            default value of the setting, return if the setting wasn't
	 *            defined.
	 * @return the setting value, or default value if doesn't exist.
	 */
	public static String getStringPref(Context context, String name,
			String defValue) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_UID,
				Context.MODE_PRIVATE);

		return prefs.getString(name, defValue);
	}

	/**
	 * Set setting by name.
	 * 
	 * @param context
	 *            the context.
	 * @param name
	 *            the setting name.
	 * @param value
	 *            the setting value.
	 */
	public static void setStringPref(Context context, String name, String value) {
		getPrefsEditor(context).putString(name, value).commit();
	}

	/**
	 * Get setting by name.
	 * 
	 * @param context
	 *            the context.
	 * @param name
	 *            name of the setting.
	 * @param defValue
	 *            default value of the setting, return if the setting wasn't
	 *            defined.
	 * @return the setting value, or default value if doesn't exist.
	 */
	public static boolean getBooleanPref(Context context, String name,
			boolean defValue) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_UID,
				Context.MODE_PRIVATE);

		return prefs.getBoolean(name, defValue);
	}

	/**
	 * Set setting by name.
	 * 
	 * @param context
	 *            the context.
	 * @param name
	 *            the setting name.
	 * @param value
	 *            the setting value.
	 */
	public static void setBooleanPref(Context context, String name,
			boolean value) {
		getPrefsEditor(context).putBoolean(name, value).commit();
	}

	public static long getLongPref(Context context, String name, long defValue) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_UID,
				Context.MODE_PRIVATE);

		return prefs.getLong(name, defValue);

	}

	@Override
	public void scheduleAlarm(AlarmManager alarmManager,
			PendingIntent pIntent, boolean now, Context context) {
		// The interval in milliseconds is both the first delay and the repeat period.
		long interval = SdkSettings.getLocationInterval(context);

		// With now false and the default interval, the first alarm fires 900000 ms after this
		// call.
		long delay = now ? 0 : interval;
		// Elapsed realtime counts from boot, so wall-clock changes don't shift alarms, and WAKEUP
		// fires even while the device sleeps.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + delay, interval, pIntent);
	}

	@Override
	public void onEnable(Context context) {

	}

	@Override
	public void onAlarm(Context context, JSONObject json) {
		WakefulIntentService.sendWakefulWork(context, LocationIntentService.class, json);
	}

	@Override
	public void onDisable(Context context) {

	}

	@Override
	public long getMaxAge(Context context) {

		// Max age tracks the stored location interval, so changing LOCATION_INTERVAL changes both.
		return SdkSettings.getLocationInterval(context);
	}

	@Override
	public String getName() {
		// This is the runtime class name, so SdkSettings reports its own name rather than
		// SdkCore's.
		return this.getClass().getName();
	}

	/**
	 * Get content from url
	 * 
	 * @param value
	 *            destination url.
	 * @return the response.
	 * @throws IOException
	 */
	public static HttpResponse fetchUrl(String value) throws IOException {
		// Not a GET: sendRequest always enables output, so this sends a POST with an empty body.
		return postJson(value, null);
	}

	/**
	 * Posts JSON data.
	 * 
	 * @param urlString
	 *            destination url.
	 * @param jsonString
	 *            json string.
	 * @return the response.
	 * @throws IOException
	 */
	public static HttpResponse postJson(String urlString, String jsonString) throws IOException {

		return sendRequest(urlString, jsonString, "json", 120000, 120000);
	}

	/**
	 * Sends a request to the specified url.
	 * 
	 * @param urlString
	 *            destination url.
	 * @param data
	 *            data content.
	 * @param type
	 *            the content type.
	 * @param timeout
	 *            unused; a timeout of 120000 ms is always applied.
	 * @param fixedLengthStreamingTime
	 *            unused.
	 * @return the HTTP response.
	 * @throws IOException
	 */
	public static HttpResponse sendRequest(String urlString, String data,
			String type, int timeout, int fixedLengthStreamingTime) throws IOException {

		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();

		connection.setReadTimeout(120000);
		connection.setConnectTimeout(120000);
		// Enabling output makes HttpURLConnection send POST, even when data is null.
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept-Charset", "UTF-16");
		connection.setRequestProperty("Content-Type", "application/" + type);

		OutputStream output = null;
		try {
			output = connection.getOutputStream();

			if (data != null) {
				// Java's "UTF-16" encoding writes a byte-order mark first, so "{}" goes out as 6
				// bytes and the server must accept that.
				output.write(data.getBytes("UTF-16"));
			}
		} finally {
			// The body stream is closed before the response is read; reading the response
			// completes the request.
			closeQuietly(output);
		}

		// Only http and https connections pass this cast; any other URL scheme throws
		// ClassCastException.
		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		// For a status of 400 or above this throws IOException, so error responses never reach the
		// HttpResponse.
		httpConnection.getInputStream();

		HttpResponse response = new HttpResponse();
		response.setResponseCode(httpConnection.getResponseCode());

		httpConnection.getHeaderFields().entrySet();
		response.setServerResponseMessage(readResponseBody(httpConnection));
		response.setResponseMessage(httpConnection.getResponseMessage());

		return response;
	}

	private static String readResponseBody(HttpURLConnection conn)
			throws IOException {
		StringBuffer buffer = new StringBuffer();
		String line;
		// Decodes with the platform default charset. readLine drops line breaks, so a multi-line
		// body comes back joined into one line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				conn.getInputStream()));
		try {
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Releasing any resources associated with the stream.
	 * 
	 * @param closeable
	 *            stream or buffer.
	 */
	private static void closeQuietly(OutputStream closeable) {
		// A failing close is swallowed so it cannot hide an exception thrown from the caller's try
		// block.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {

		}
	}

	/**
	 * Formats a date in standard format.
	 */
	public static String formatDate(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; Z writes
		// the offset without a colon, e.g. -0500.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		return df.format(date);
	}

	/**
	 * Parses a standard date format into a Calendar object.
	 * 
	 * @throws ParseException
	 */
	public static Calendar parseDate(String value) throws ParseException {
		// Reads the pattern formatDate writes; an unmatched string throws ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date date = sdf.parse(value);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}
