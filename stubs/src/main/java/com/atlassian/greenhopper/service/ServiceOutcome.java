/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service;

import com.atlassian.greenhopper.model.validation.ErrorCollection;

/** Outcome of a boards service call: a value, or the errors that kept it from being made. */
public class ServiceOutcome<T>
{
    private final ErrorCollection errors;
    private final T value;

    public ServiceOutcome(ErrorCollection errors, T value)
    {
        this.errors = errors;
        this.value = value;
    }

    public boolean isValid()
    {
        return !errors.hasErrors();
    }

    public boolean isInvalid()
    {
        return errors.hasErrors();
    }

    public ErrorCollection getErrors()
    {
        return errors;
    }

    public T getValue()
    {
        return value;
    }

    public T get()
    {
        return value;
    }
}
