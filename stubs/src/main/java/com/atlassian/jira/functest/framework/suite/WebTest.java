/*
 * Replacement, written for this suite, of the func-test framework's annotation that puts a test
 * class in categories (outside code that no registry serves).
 */
package com.atlassian.jira.functest.framework.suite;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface WebTest
{
    Category[] value();
}
