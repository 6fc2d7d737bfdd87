/*
 * Replacement, written for this suite, of the page-object framework's injection context (outside
 * code that no registry serves): fills @Inject fields (javax.inject or Guice) from the product.
 */
package com.atlassian.pageobjects.inject;

public interface InjectionContext
{
    <T> T getInstance(Class<T> type);

    /** Fills the static @Inject fields of the class and its superclasses. */
    void injectStatic(Class<?> targetClass);

    /** Fills the instance @Inject fields and methods of the object. */
    void injectMembers(Object target);
}
