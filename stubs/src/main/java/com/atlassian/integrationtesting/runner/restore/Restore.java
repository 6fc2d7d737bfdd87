/*
 * Replacement, written for this suite, of the integration-testing runner's restore annotation
 * (outside code that no registry serves): names the data set the host restores before each test (on a method: before that test; on a class: before each of its tests).
 * The suite's rules read it and call RestoreDataResources.
 */
package com.atlassian.integrationtesting.runner.restore;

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
public @interface Restore
{
    /** The data sets' names, such as "test-data.zip", restored in order. */
    String[] value();
}
