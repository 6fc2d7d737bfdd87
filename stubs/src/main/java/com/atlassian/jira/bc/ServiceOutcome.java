/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/** Outcome of a host service call: a value, or the errors that kept it from being made. */
public class ServiceOutcome<T>
{
    private final ErrorCollection errorCollection;
    private final T returnedValue;

    public ServiceOutcome(ErrorCollection errorCollection, T returnedValue)
    {
        this.errorCollection = errorCollection;
        this.returnedValue = returnedValue;
    }

    public static <T> ServiceOutcome<T> ok(T value)
    {
        return new ServiceOutcome<>(new SimpleErrorCollection(), value);
    }

    public boolean isValid()
    {
        return !errorCollection.hasAnyErrors();
    }

    public ErrorCollection getErrorCollection()
    {
        return errorCollection;
    }

    public T getReturnedValue()
    {
        return returnedValue;
    }

    public T get()
    {
        return returnedValue;
    }
}
