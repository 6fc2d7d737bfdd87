/*
 * Replacement, written for this suite, of the page-object framework's poller (outside code that
 * no registry serves): waits until a timed query matches, and fails the test with the last value
 * when it does not in time. Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements.query;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.StringDescription;

public final class Poller
{
    private Poller()
    {
    }

    /** How long a wait lasts; null timeout means the query's default. */
    public static final class WaitTimeout
    {
        private final Long timeoutInMillis;

        private WaitTimeout(Long timeoutInMillis)
        {
            this.timeoutInMillis = timeoutInMillis;
        }

        long timeoutFor(TimedQuery<?> query)
        {
            return timeoutInMillis != null ? timeoutInMillis : query.defaultTimeout();
        }
    }

    public static WaitTimeout by(long timeoutInMillis)
    {
        return new WaitTimeout(timeoutInMillis);
    }

    public static WaitTimeout byDefaultTimeout()
    {
        return new WaitTimeout(null);
    }

    public static void waitUntilTrue(TimedQuery<Boolean> condition)
    {
        waitUntil(null, condition, Matchers.is(true), byDefaultTimeout());
    }

    public static void waitUntilTrue(String message, TimedQuery<Boolean> condition)
    {
        waitUntil(message, condition, Matchers.is(true), byDefaultTimeout());
    }

    public static void waitUntilFalse(TimedQuery<Boolean> condition)
    {
        waitUntil(null, condition, Matchers.is(false), byDefaultTimeout());
    }

    public static void waitUntilFalse(String message, TimedQuery<Boolean> condition)
    {
        waitUntil(message, condition, Matchers.is(false), byDefaultTimeout());
    }

    public static <T> void waitUntilEquals(T expected, TimedQuery<T> query)
    {
        waitUntil(null, query, Matchers.equalTo(expected), byDefaultTimeout());
    }

    public static <T> void waitUntilEquals(String message, T expected, TimedQuery<T> query)
    {
        waitUntil(message, query, Matchers.equalTo(expected), byDefaultTimeout());
    }

    public static <T> T waitUntil(TimedQuery<T> query, Matcher<? super T> matcher)
    {
        return waitUntil(null, query, matcher, byDefaultTimeout());
    }

    public static <T> T waitUntil(String message, TimedQuery<T> query, Matcher<? super T> matcher)
    {
        return waitUntil(message, query, matcher, byDefaultTimeout());
    }

    public static <T> T waitUntil(TimedQuery<T> query, Matcher<? super T> matcher, WaitTimeout timeout)
    {
        return waitUntil(null, query, matcher, timeout);
    }

    public static <T> T waitUntil(String message, TimedQuery<T> query, Matcher<? super T> matcher, WaitTimeout timeout)
    {
        final long wait = timeout.timeoutFor(query);
        final long deadline = System.currentTimeMillis() + wait;
        T value = query.now();
        while (!matcher.matches(value))
        {
            if (System.currentTimeMillis() >= deadline)
            {
                final Description description = new StringDescription();
                if (message != null)
                {
                    description.appendText(message).appendText("\n");
                }
                description.appendText("Query ").appendText(String.valueOf(query))
                        .appendText("\nExpected (within ").appendValue(wait).appendText(" ms): ").appendDescriptionOf(matcher)
                        .appendText("\nbut: ");
                matcher.describeMismatch(value, description);
                throw new AssertionError(description.toString());
            }
            try
            {
                Thread.sleep(Math.min(query.interval(), Math.max(1, deadline - System.currentTimeMillis())));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted while waiting for " + query, e);
            }
            value = query.now();
        }
        return value;
    }
}
