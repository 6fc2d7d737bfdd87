/*
 * Replacement, written for this suite, of the page-object framework's base of timed queries
 * (outside code that no registry serves). Subclasses read the current value; a query is as
 * expected once its value is not null.
 */
package com.atlassian.pageobjects.elements.query;

public abstract class AbstractTimedQuery<T> implements TimedQuery<T>
{
    private final long defaultTimeout;
    private final long interval;

    protected AbstractTimedQuery(long defaultTimeout, long interval)
    {
        this.defaultTimeout = defaultTimeout;
        this.interval = Math.max(1, interval);
    }

    protected abstract T currentValue();

    protected boolean shouldReturn(T currentValue)
    {
        return currentValue != null;
    }

    @Override
    public T now()
    {
        return currentValue();
    }

    @Override
    public T by(long timeoutInMillis)
    {
        final long deadline = System.currentTimeMillis() + timeoutInMillis;
        T value = currentValue();
        while (!shouldReturn(value) && System.currentTimeMillis() < deadline)
        {
            try
            {
                Thread.sleep(Math.min(interval, Math.max(1, deadline - System.currentTimeMillis())));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return value;
            }
            value = currentValue();
        }
        return value;
    }

    @Override
    public T byDefaultTimeout()
    {
        return by(defaultTimeout);
    }

    @Override
    public long defaultTimeout()
    {
        return defaultTimeout;
    }

    @Override
    public long interval()
    {
        return interval;
    }
}
