/*
 * Formats and parses dates in one fixed pattern, with seconds precision and a numeric zone offset.
 * Each call creates its own SimpleDateFormat, so the methods share no formatter state across
 * threads.
 */
package com.ralnevan.sdk.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts between dates and the ISO 8601 text the server exchanges, such as
 * "2011-08-02T17:06:34-0500".
 */
public final class ISO8601 {

    /**
     * Z writes the offset without a colon, as in -0500, and parsing expects the same form.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private ISO8601() {
    }

    public static String toString(Date date) {
        DateFormat formatter = new SimpleDateFormat(FORMAT);
        return formatter.format(date);
    }

    public static String toString(Calendar calendar) {
        return toString(calendar.getTime());
    }

    /**
     * Text that does not match the pattern throws ParseException, which callers must handle.
     */
    public static Date toDate(String text) throws ParseException {
        DateFormat formatter = new SimpleDateFormat(FORMAT);
        return formatter.parse(text);
    }

    public static Calendar toCalendar(String text) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(toDate(text));
        return calendar;
    }
}
