/*
 * Replacement, written for this suite, of the page-object framework's binder (outside code that
 * no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects;

public interface PageBinder
{
    /**
     * Creates the page object, fills its injected fields and runs its init and wait-until methods.
     * A null args array means no constructor arguments.
     */
    <P> P bind(Class<P> pageClass, Object... args);

    /** As bind, but opens the page's URL (see {@link Page}) before waiting for it. */
    <P> P navigateToAndBind(Class<P> pageClass, Object... args);

    /** A binding done later, on demand. */
    <P> DelayedBinder<P> delayedBind(Class<P> pageClass, Object... args);
}
