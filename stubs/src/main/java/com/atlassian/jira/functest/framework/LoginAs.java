/*
 * Replacement, written for this suite, of the func-test framework's annotation naming the user a
 * test class (or method) browses the host as (outside code that no registry serves).
 */
package com.atlassian.jira.functest.framework;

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
public @interface LoginAs
{
    String user();

    /** Empty: the admin's password from the environment for the admin, else the user name. */
    String password() default "";
}
