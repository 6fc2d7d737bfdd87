/*
 * Replacement, written for this suite, of the page-object framework's delayed binder (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects;

public interface DelayedBinder<P>
{
    /** Binds now: injects, inits, waits until the page is there and checks its state. */
    P bind();

    /** The bound page object, binding it first when not yet done. */
    P get();

    /** Tries to bind and says whether the page was there in time. */
    boolean canBind();
}
