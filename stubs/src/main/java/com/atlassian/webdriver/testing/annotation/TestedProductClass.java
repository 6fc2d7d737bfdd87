/*
 * Replacement, written for this suite, of the page-object framework's tested-product annotation
 * (outside code that no registry serves): the product class ProductContextRunner builds; it
 * needs a public no-argument constructor.
 */
package com.atlassian.webdriver.testing.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface TestedProductClass
{
    Class<?> value();
}
