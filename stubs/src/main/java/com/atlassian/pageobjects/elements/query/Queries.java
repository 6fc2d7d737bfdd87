/*
 * Replacement, written for this suite, of the page-object framework's query factories (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.function.Supplier;

public final class Queries
{
    private Queries()
    {
    }

    /** A query that reads the supplier on each poll, with the timeout of the given kind. */
    public static <T> TimedQuery<T> forSupplier(Timeouts timeouts, final Supplier<T> supplier, TimeoutType timeoutType)
    {
        return new AbstractTimedQuery<T>(timeouts.timeoutFor(timeoutType), timeouts.timeoutFor(TimeoutType.EVALUATION_INTERVAL))
        {
            @Override
            protected T currentValue()
            {
                return supplier.get();
            }
        };
    }
}
