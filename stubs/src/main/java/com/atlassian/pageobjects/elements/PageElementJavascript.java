/*
 * Replacement, written for this suite, of the page-object framework's script access to an element
 * (outside code that no registry serves).
 */
package com.atlassian.pageobjects.elements;

public interface PageElementJavascript
{
    /** Runs the script in the page; the element is arguments[0], the given args follow. */
    Object execute(String script, Object... args);
}
