/*
 * Replacement, written for this suite, of the page-object framework's timed query (outside code
 * that no registry serves): a value read again and again until it is as expected or time runs out.
 * Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements.query;

public interface TimedQuery<T>
{
    /** The value right now, without waiting. */
    T now();

    /** Polls until the value is as expected or the timeout (ms) passes; returns the last value. */
    T by(long timeoutInMillis);

    T byDefaultTimeout();

    long defaultTimeout();

    /** Milliseconds between two reads. */
    long interval();
}
