/*
 * Replacement, written for this suite, of the page-object framework's init marker (outside code
 * that no registry serves): the method runs once the page object's fields are injected.
 */
package com.atlassian.pageobjects.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Init
{
}
