/*
 * Replacement, written for this suite, of the page-object framework's configurable injection
 * context (outside code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects.inject;

public interface ConfigurableInjectionContext extends InjectionContext
{
    InjectionConfiguration configure();

    interface InjectionConfiguration
    {
        /** From now on, injections of the type get this instance. */
        <T> InjectionConfiguration addSingleton(Class<T> type, T instance);

        /** Applies the configuration to the context. */
        void finish();
    }
}
