package com.atlassian.webdriver.greenhopper.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Feature flags (dark feature keys) switched on for the site before the test, and reset after it.
 * On a class: for each of its tests.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface EnableFeatureFlag
{
    // An empty list sets nothing up. Through @Inherited, a subclass of an annotated class gets its
    // flags.
    String[] value() default {};
}
