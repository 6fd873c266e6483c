/*
 * Writes eleven lines through Logger.logToFile, then reads the log file on mounted external
 * storage until all eleven appear, and checks the level and tag layout of the first and last
 * lines.
 */
package com.ralnevan.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** logToFile appends its lines to the log file on external storage. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void linesEndUpInTheLogFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LOGGING_FILE is appended as is to the storage directory's path.
        File file = new File(Environment.getExternalStorageDirectory() + Logger.LOGGING_FILE);

        // The writer flushes on every eleventh line.
        for (int i = 0; i < 10; i++) {
            Logger.logToFile(Log.INFO, "LoggerTest", "line " + i);
        }
        Logger.logToFile(Log.ERROR, "LoggerTest", "last");

        List<String> lines = null;
        // Polls every 50 ms for up to 100 tries, about 5 seconds, since the lines reach the file
        // some time after the calls return.
        for (int wait = 0; wait < 100 && (lines == null || lines.size() < 11); wait++) {
            Thread.sleep(50);
            lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : null;
        }
        assertEquals(11, lines.size());
        // Levels are padded to a fixed width before the " / " that precedes tag and message, as in
        // "INFO    " and "ERROR   ".
        assertTrue(lines.get(0), lines.get(0).endsWith(" INFO    / LoggerTest line 0"));
        assertTrue(lines.get(10), lines.get(10).endsWith(" ERROR   / LoggerTest last"));
    }
}
