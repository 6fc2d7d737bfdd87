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
}
