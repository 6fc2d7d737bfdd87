/*
 * Replacement, written for this suite, of the host page objects' test-set-up annotation (outside
 * code that no registry serves): turns on the host's AUI flags for the test; the project's web-test rules act on it.
 */
package com.atlassian.jira.pageobjects.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Inherited
public @interface EnableAUIFlags
{
}
