package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.pageobjects.elements.query.AbstractTimedQuery;
import com.atlassian.pageobjects.elements.query.Poller;

import java.util.function.Supplier;

import org.hamcrest.Matcher;

/**
 * Waits on values read from the page by any supplier, not only by timed elements.
 */
public final class TimedMatchers
{
    /**
     * 10 s in milliseconds. With a read every 100 ms, that is about 100 reads before failing.
     */
    private static final long DEFAULT_TIMEOUT = 10000;
    private static final long INTERVAL = 100;

    private TimedMatchers()
    {
    }

    /** Reads the supplier until its value matches; fails with the message when time runs out. */
    public static <T> T waitUntil(String message, final Supplier<T> supplier, Matcher<? super T> matcher)
    {
        return Poller.waitUntil(message, new AbstractTimedQuery<T>(DEFAULT_TIMEOUT, INTERVAL)
        {
            @Override
            protected T currentValue()
            {
                // Each poll calls the supplier again, so it must read the page anew every time.
                return supplier.get();
            }

            @Override
            public String toString()
            {
                // The message also serves as the query's text when a wait fails.
                return message;
            }
        }, matcher);
    }
}
