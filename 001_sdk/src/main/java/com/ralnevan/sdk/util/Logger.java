/*
 * Provides static logging helpers plus a file sink that appends formatted lines to a log file at
 * the root of external storage. logToFile takes the timestamp on the caller's thread, then hands
 * the write to a single-thread executor, so file writes run one at a time in submission order.
 * That background thread lazily opens a shared appending writer and keeps a line counter. The
 * buffer is flushed only once the counter passes ten.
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
 * Utility class for logging in Android.
 */
@SuppressWarnings("ALL")
public class Logger {
    public static final String TAG = "RalnevanSDK 2.2.3.3 : ";

    public enum LogEvent {
        RALNEVAN_REG,
        RALNEVAN_REG_UPDATE,
        RALNEVAN_LOC_UPDATE,
        RALNEVAN_SEND_METRICS,
        RALNEVAN_ADD_METRICS,
        APP_FIRST_OPEN,
        DEVICE_BOOT_COMPLETE,
        C2DM_REG,
        C2DM_ERROR,
        C2DM_MSG
    }

    final static int EVENT = 222; // some number > Log.ERROR

    public static final String LOGGING_FILE = "/ralnevan-android-sdk.log";

    /**
     * Assigned on the first write made while storage is mounted and reused after that; only tasks
     * on the executor thread touch it, so those tasks reach it one at a time.
     */
    private static BufferedWriter fileLogger = null;
    /**
     * Counts logToFile calls since the last flush; it reaches eleven on the eleventh call and is
     * then reset, so output is flushed every eleventh call.
     */
    private static int pendingBufferLines = 0;
    /**
     * Having one worker thread keeps file lines in the same order as the logToFile calls.
     */
    private static ExecutorService secondaryThreadQueue = Executors.newSingleThreadExecutor();

    /*
     * Logging entry points; they currently discard their messages.
     */
    public static void event(LogEvent event, String tagText, String msg) {
        // Joins the tag and the quoted message into one string before passing it to the
        // two-argument overload; for example, tag Reg and message ok become Reg, "ok".
        event(event, tagText + ", \"" + msg + "\"");
    }

    public static void event(LogEvent event, String msg) {
    }

    public static void e(String tagText, String msg) {
    }


    public static void e(String tagText, String msg, Throwable tr) {
    }

    public static void w(String tagText, String msg) {
    }


    public static void w(String tagText, String msg, Throwable tr) {
    }

    public static void i(String tagText, String msg) {
    }

    public static void i(String tagText, String msg, Throwable tr) {
    }

    public static void d(String tagText, String msg) {
    }


    public static void d(String tagText, String msg, Throwable tr) {
    }

    public static void v(String tagText, String msg) {
    }

    public static void v(String tagText, String msg, Throwable tr) {
    }


    /*
     * Save the log messages to a file.
     */
    public static void logToFile(final int category, final String tag, final String msg) {

        // Taken at call time rather than when the task runs, so queued lines keep the time they
        // were logged.
        final Date date = new Date();
        final String dateTime = DateFormat.getDateTimeInstance().format(date);

        secondaryThreadQueue.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String state = Environment.getExternalStorageState();
                    // When storage is not mounted, the message is dropped and the counter is left
                    // unchanged.
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        if (fileLogger == null) {
                            // The true argument appends to an existing file. If opening throws,
                            // the field stays null, so the next call tries again.
                            fileLogger = new BufferedWriter(new FileWriter(new File(Environment.getExternalStorageDirectory() + LOGGING_FILE), true));
                        }
                        // Counted before the switch, so a category that matches no case writes
                        // nothing but still moves toward a flush.
                        pendingBufferLines++;

                        switch (category) {
                            case Log.VERBOSE:
                                fileLogger.write(dateTime + " VERBOSE / " + tag + " " + msg);
                                fileLogger.newLine();
                                break;
                            case Log.DEBUG:
                                fileLogger.write(dateTime + " DEBUG   / " + tag + " " + msg);
                                fileLogger.newLine();
                                break;
                            case Log.INFO:
                                fileLogger.write(dateTime + " INFO    / " + tag + " " + msg);
                                fileLogger.newLine();
                                break;
                            case Log.WARN:
                                fileLogger.write(dateTime + " WARN    / " + tag + " " + msg);
                                fileLogger.newLine();
                                break;
                            case Log.ERROR:
                                fileLogger.write(dateTime + " ERROR   / " + tag + " " + msg);
                                fileLogger.newLine();
                                break;
                            case EVENT:
                                // Event lines use their own comma-separated layout and a new Date
                                // taken when the task runs.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                fileLogger.write("event, " + sdf.format(new Date()) + " , " + tag + " , " + msg);
                                fileLogger.newLine();
                                break;
                        }


                        if (pendingBufferLines > 10) {
                            pendingBufferLines = 0;
                            fileLogger.flush();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException from opening, writing or flushing is only reported to the
                    // platform log and is never rethrown to the caller.
                    Log.e("Error", "~~~~~ while saving to file !" + e.getMessage());
                }
            }
        });
    }
}
