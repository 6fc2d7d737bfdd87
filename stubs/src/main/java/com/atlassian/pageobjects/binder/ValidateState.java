/*
 * Replacement, written for this suite, of the page-object framework's state-check marker (outside code
 * that no registry serves): the method checks the page once it is there.
 */
package com.atlassian.pageobjects.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidateState
{
}
