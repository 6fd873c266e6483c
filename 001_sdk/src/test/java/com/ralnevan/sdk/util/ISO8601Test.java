package com.ralnevan.sdk.util;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** Dates travel as ISO 8601 text with a zone offset and whole seconds. */
public class ISO8601Test {

    @Test
    public void roundTripKeepsTheInstantToTheSecond() throws ParseException {
        Date date = new Date(1300000000000L);
        String text = ISO8601.toString(date);
        assertEquals(date, ISO8601.toDate(text));
        assertEquals(date.getTime(), ISO8601.toCalendar(text).getTimeInMillis());

        assertEquals(1312322794000L, ISO8601.toDate("2011-08-02T17:06:34-0500").getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        assertEquals(text, ISO8601.toString(calendar));
    }

    @Test(expected = ParseException.class)
    public void textWithoutZoneIsRefused() throws ParseException {
        ISO8601.toDate("2011-08-02T17:06:34");
    }
}
