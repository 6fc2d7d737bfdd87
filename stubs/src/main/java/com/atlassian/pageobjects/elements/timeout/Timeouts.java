/*
 * Replacement, written for this suite, of the page-object framework's timeouts (outside code that
 * no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements.timeout;

public interface Timeouts
{
    /** The timeout of the given kind, in milliseconds. */
    long timeoutFor(TimeoutType timeoutType);
}
