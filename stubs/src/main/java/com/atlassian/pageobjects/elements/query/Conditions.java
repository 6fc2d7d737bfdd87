/*
 * Replacement, written for this suite, of the page-object framework's condition factories
 * (outside code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements.query;

import java.util.Arrays;
import java.util.List;

import org.hamcrest.Matcher;

public final class Conditions
{
    private Conditions()
    {
    }

    /** True while the query's current value matches. */
    public static <T> TimedCondition forMatcher(final TimedQuery<T> query, final Matcher<? super T> matcher)
    {
        return new AbstractTimedCondition(query.defaultTimeout(), query.interval())
        {
            @Override
            protected Boolean currentValue()
            {
                return matcher.matches(query.now());
            }

            @Override
            public String toString()
            {
                return query + " matching " + matcher;
            }
        };
    }

    @SafeVarargs
    public static TimedCondition and(TimedQuery<Boolean>... conditions)
    {
        final List<TimedQuery<Boolean>> all = Arrays.asList(conditions);
        return new AbstractTimedCondition(maxTimeout(all), minInterval(all))
        {
            @Override
            protected Boolean currentValue()
            {
                return all.stream().allMatch(c -> Boolean.TRUE.equals(c.now()));
            }
        };
    }

    @SafeVarargs
    public static TimedCondition or(TimedQuery<Boolean>... conditions)
    {
        final List<TimedQuery<Boolean>> all = Arrays.asList(conditions);
        return new AbstractTimedCondition(maxTimeout(all), minInterval(all))
        {
            @Override
            protected Boolean currentValue()
            {
                return all.stream().anyMatch(c -> Boolean.TRUE.equals(c.now()));
            }
        };
    }

    private static long maxTimeout(List<TimedQuery<Boolean>> conditions)
    {
        return conditions.stream().mapToLong(TimedQuery::defaultTimeout).max().orElse(0);
    }

    private static long minInterval(List<TimedQuery<Boolean>> conditions)
    {
        return conditions.stream().mapToLong(TimedQuery::interval).min().orElse(100);
    }
}
