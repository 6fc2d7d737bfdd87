/*
 * Replacement, written for this suite, of the page-object framework's helpers for products with
 * injection (outside code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects.util;

import com.atlassian.pageobjects.inject.ConfigurableInjectionContext;

public final class InjectingTestedProducts
{
    private InjectingTestedProducts()
    {
    }

    public static ConfigurableInjectionContext asConfigurableInjectionContext(Object product)
    {
        if (!(product instanceof ConfigurableInjectionContext))
        {
            throw new IllegalArgumentException(product + " has no configurable injection context");
        }
        return (ConfigurableInjectionContext) product;
    }
}
