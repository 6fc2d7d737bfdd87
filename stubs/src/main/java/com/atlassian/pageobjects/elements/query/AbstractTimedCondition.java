/*
 * Replacement, written for this suite, of the page-object framework's base of timed conditions
 * (outside code that no registry serves): subclasses read the current truth value.
 */
package com.atlassian.pageobjects.elements.query;

public abstract class AbstractTimedCondition extends AbstractTimedQuery<Boolean> implements TimedCondition
{
    protected AbstractTimedCondition(long defaultTimeout, long interval)
    {
        super(defaultTimeout, interval);
    }

    @Override
    protected boolean shouldReturn(Boolean currentValue)
    {
        return Boolean.TRUE.equals(currentValue);
    }
}
