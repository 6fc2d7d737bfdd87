/*
 * Replacement, written for this suite, of the page-object framework's window-size annotation
 * (outside code that no registry serves): the browser window size of a test class.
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
public @interface WindowSize
{
    int width();

    int height();
}
