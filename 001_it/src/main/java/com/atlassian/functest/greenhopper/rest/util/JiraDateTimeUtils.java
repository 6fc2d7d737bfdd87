/*
 * Converts between Date and the host's date-time text, and shifts such text by a day by parsing
 * it, adding on a Calendar and formatting it again.
 */
package com.atlassian.functest.greenhopper.rest.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads and writes dates in the host's "dd/MMM/yy h:mm a" form, as its sprint resources take them.
 */
public final class JiraDateTimeUtils
{
    public static final String DATE_TIME_FORMAT = "dd/MMM/yy h:mm a";

    private JiraDateTimeUtils()
    {
    }

    public static Date parse(String dateTime)
    {
        try
        {
            // A new SimpleDateFormat per call, since that class is not thread-safe; it uses the
            // JVM's default locale and time zone, so month names must match that locale.
            return new SimpleDateFormat(DATE_TIME_FORMAT).parse(dateTime);
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Not a date in the form " + DATE_TIME_FORMAT + ": " + dateTime, e);
        }
    }

    public static String format(Date date)
    {
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
    }

    public static String addDay(String dateTime)
    {
        return addDays(dateTime, 1);
    }

    public static String removeDay(String dateTime)
    {
        return addDays(dateTime, -1);
    }

    private static String addDays(String dateTime, int days)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(dateTime));
        // Adding to DAY_OF_MONTH rolls over the end of a month or year, and the time of day is
        // kept.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return format(calendar.getTime());
    }
}
