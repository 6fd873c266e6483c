/*
 * The level methods and the two-argument event method ignore their input, so only logToFile
 * produces output. logToFile stamps the time on the calling thread and queues the actual write on
 * a single-thread executor, so entries land in submission order. The static writer and
 * pending-line counter are touched only inside that queued task, so they need no further locking.
 * The writer is opened lazily in append mode and kept open. It is flushed only after eleven
 * entries have been counted since the last flush.
 */
package com.ralnevan.sdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logger facade. The level methods do nothing in this build; logToFile appends entries to a file on external storage.
 * 
 * Logging levels
 * <ol>
 * <li>VERBOSE</li>
 * <li>DEBUG</li>
 * <li>INFO</li>
 * <li>WARN</li>
 * <li>ERROR</li>
 * </ol>
 */
public class Logger {

	/** This tag is mentioned as PREFIX before every message **/
	public static final String TAG = "RalnevanSDK 2.2.1.1 : ";

	/** Level code used by logToFile for event entries */
	static final int EVENT = 222;

	public static void v(final String tag, final String msg) {
	}

	public static void v(final String tag, final String msg, final Throwable tr) {
	}

	public static void d(final String tag, final String msg) {
	}

	public static void d(final String tag, final String msg, final Throwable tr) {
	}

	public static void i(final String tag, final String msg) {
	}

	public static void i(final String tag, final String msg, final Throwable tr) {
	}

	public static void w(final String tag, final String msg) {
	}

	public static void w(final String tag, final String msg, final Throwable tr) {
	}

	public static void e(final String tag, final String msg) {
	}

	public static void e(final String tag, final String msg, final Throwable tr) {
	}

	private static BufferedWriter fileLogger = null;
	private static int pendingBufferLines = 0;
	/**
	 * One worker thread means queued writes never overlap.
	 */
	private static ExecutorService secondaryThreadQueue = Executors.newSingleThreadExecutor();

	/**
	 * Log file name, appended to the external storage directory.
	 */
	public final static String LOGGING_FILE = "/ralnevan-android-sdk.log";

	public static void logToFile(final int level, final String classname, final String msg) {

		// Taken before queuing, so a backlog on the worker does not shift the time shown for the
		// non-event levels.
		final Date date = new Date();
		final String formattedTime = DateFormat.getDateTimeInstance().format(date);

		secondaryThreadQueue.submit(new Runnable() {

			@Override
			public void run() {
				try {
					// With external storage unmounted the entry is dropped and not counted.
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

						if (Logger.fileLogger == null) {
							Logger.fileLogger = new BufferedWriter(new FileWriter(new File(Environment.getExternalStorageDirectory() + LOGGING_FILE),
									true));
						}
						// Counted even for an unrecognized level, which writes nothing in the
						// default branch.
						++Logger.pendingBufferLines;

						// The first five cases use the android.util.Log level constants; EVENT is
						// this class's own code.
						switch (level) {
						case Log.VERBOSE:
							Logger.fileLogger.write(formattedTime + " VERBOSE / " + classname + " " + msg);
							Logger.fileLogger.newLine();
							break;
						case Log.DEBUG:
							Logger.fileLogger.write(formattedTime + " DEBUG   / " + classname + " " + msg);
							Logger.fileLogger.newLine();
							break;
						case Log.INFO:
							Logger.fileLogger.write(formattedTime + " INFO    / " + classname + " " + msg);
							Logger.fileLogger.newLine();
							break;
						case Log.WARN:
							Logger.fileLogger.write(formattedTime + " WARN    / " + classname + " " + msg);
							Logger.fileLogger.newLine();
							break;
						case Log.ERROR:
							Logger.fileLogger.write(formattedTime + " ERROR   / " + classname + " " + msg);
							Logger.fileLogger.newLine();
							break;
						case EVENT:
							// Event lines ignore the captured time and use the time of writing, in
							// a comma-separated layout.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							Logger.fileLogger.write("event, " + sdf.format(new Date()) + " , " + classname + " , " + msg);
							Logger.fileLogger.newLine();
							break;

						default:
							break;
						}

						// The counter reaches 11 on the eleventh entry, which resets it and
						// flushes, so up to ten entries can sit unwritten in the buffer.
						if (Logger.pendingBufferLines > 10) {
							Logger.pendingBufferLines = 0;
							Logger.fileLogger.flush();
						}

					}
				} catch (IOException e) {
					e.printStackTrace();
					// The writer is left as it was, so later entries try the same writer again.
					Log.e("Error", "~~~~~ while saving to file !" + e.getMessage());
				}
			}
		});
	}

	public static void event(LogEvent logEvent, String component, String detail) {
		// With component "reg" and detail "ok" this passes reg, "ok" on; quotes inside the detail
		// are not escaped.
		event(logEvent, component + ", \"" + detail + "\"");
	}

	public static void event(LogEvent logEvent, String dataComponents) {
	}

	public enum LogEvent {
		RALNEVAN_REG, RALNEVAN_REG_UPDATE, RALNEVAN_LOC_UPDATE, RALNEVAN_SEND_METRICS, RALNEVAN_ADD_METRICS, APP_FIRST_OPEN, DEVICE_BOOT_COMPLETE, C2DM_REG, C2DM_ERROR, C2DM_MSG
	}
}
