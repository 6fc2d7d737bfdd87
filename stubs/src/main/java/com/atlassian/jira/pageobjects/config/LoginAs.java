/*
 * Replacement, written for this suite, of the host page objects' log-in annotation (outside code
 * that no registry serves): the user the browser logs in as before the test; the project's
 * web-test rules act on it.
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
public @interface LoginAs
{
    /** The user name; its password is the same unless given. */
    String user() default "";

    String password() default "";

    /** Log in as the administrator. */
    boolean admin() default false;
}
