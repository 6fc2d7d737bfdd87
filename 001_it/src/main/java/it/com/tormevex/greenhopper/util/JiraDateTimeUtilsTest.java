/*
 * Unit-tests the date-time helper's parse, format, addDay and removeDay using strings in the
 * dd/MMM/yy h:mm aa form. One sample time has a two-digit hour and one has a one-digit hour.
 * Expected epoch values are computed once before the tests with a local SimpleDateFormat. The
 * helper and this reference must therefore agree under the JVM's default locale and time zone.
 */
package it.com.tormevex.greenhopper.util;

import com.atlassian.functest.greenhopper.rest.util.JiraDateTimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JiraDateTimeUtilsTest {

    private static long DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * The two-digit and one-digit hour pairs check that the hour is neither padded nor cut; 12:22
     * PM is noon plus 22 minutes, and 2:22 PM is 14:22.
     */
    private static String DATE_WITH_DOUBLE_DIGIT_HOURS = "30/Mar/12 12:22 PM";
    /**
     * Expected results keep the time of day and move only the day, from 30 to 31 here and to 29
     * below.
     */
    private static String DATE_WITH_DOUBLE_DIGIT_HOURS_DAY_ADDED = "31/Mar/12 12:22 PM";
    private static String DATE_WITH_DOUBLE_DIGIT_HOURS_DAY_REMOVED = "29/Mar/12 12:22 PM";

    private static String DATE_WITH_SINGLE_DIGIT_HOURS = "30/Mar/12 2:22 PM";
    private static String DATE_WITH_SINGLE_DIGIT_HOURS_DAY_ADDED = "31/Mar/12 2:22 PM";
    private static String DATE_WITH_SINGLE_DIGIT_HOURS_DAY_REMOVED = "29/Mar/12 2:22 PM";

    /**
     * Set in setupClass, so they hold 0 until that runs; the parse and format tests read them.
     */
    private static long DATE_WITH_DOUBLE_DIGIT_MILLIS;
    private static long DATE_WITH_SINGLE_DIGIT_MILLIS;

    @BeforeClass
    public static void setupClass() {
        DATE_WITH_DOUBLE_DIGIT_MILLIS = getTime(DATE_WITH_DOUBLE_DIGIT_HOURS);
        DATE_WITH_SINGLE_DIGIT_MILLIS = getTime(DATE_WITH_SINGLE_DIGIT_HOURS);
    }

    @Test
    public void testParse() {
        assertEquals(DATE_WITH_DOUBLE_DIGIT_MILLIS, JiraDateTimeUtils.parse(DATE_WITH_DOUBLE_DIGIT_HOURS).getTime());
        assertEquals(DATE_WITH_SINGLE_DIGIT_MILLIS, JiraDateTimeUtils.parse(DATE_WITH_SINGLE_DIGIT_HOURS).getTime());
    }

    @Test
    public void testFormat() {
        // Round trip: formatting the parsed millis must give back the exact input string, so "2:22
        // PM" must not come out as "02:22 PM".
        assertEquals(DATE_WITH_DOUBLE_DIGIT_HOURS, JiraDateTimeUtils.format(new Date(DATE_WITH_DOUBLE_DIGIT_MILLIS)));
        assertEquals(DATE_WITH_SINGLE_DIGIT_HOURS, JiraDateTimeUtils.format(new Date(DATE_WITH_SINGLE_DIGIT_MILLIS)));
    }

    @Test
    public void testAddDay() {
        assertEquals(DATE_WITH_DOUBLE_DIGIT_HOURS_DAY_ADDED, JiraDateTimeUtils.addDay(DATE_WITH_DOUBLE_DIGIT_HOURS));
        assertEquals(DATE_WITH_SINGLE_DIGIT_HOURS_DAY_ADDED, JiraDateTimeUtils.addDay(DATE_WITH_SINGLE_DIGIT_HOURS));
    }

    @Test
    public void testRemoveDay() {
        assertEquals(DATE_WITH_DOUBLE_DIGIT_HOURS_DAY_REMOVED, JiraDateTimeUtils.removeDay(DATE_WITH_DOUBLE_DIGIT_HOURS));
        assertEquals(DATE_WITH_SINGLE_DIGIT_HOURS_DAY_REMOVED, JiraDateTimeUtils.removeDay(DATE_WITH_SINGLE_DIGIT_HOURS));
    }

    private static long getTime(String formattedDateTime) {
        // Pattern letter h is the 1 to 12 hour without padding, which fits both sample strings; a
        // ParseException is rethrown unchecked, so a malformed constant fails class setup.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yy h:mm aa");
        try {
            return format.parse(formattedDateTime).getTime();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
