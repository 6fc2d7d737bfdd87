/*
 * Replacement, written for this suite, of the host page objects' timed-query factory (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.pageobjects.framework.util;

import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.function.Supplier;

import javax.inject.Inject;

public class TimedQueryFactory
{
    private final Timeouts timeouts;

    @Inject
    public TimedQueryFactory(Timeouts timeouts)
    {
        this.timeouts = timeouts;
    }

    /** A query that reads the supplier on each poll, with the default timeout. */
    public <T> TimedQuery<T> forSupplier(Supplier<T> supplier)
    {
        return Queries.forSupplier(timeouts, supplier, TimeoutType.DEFAULT);
    }
}
