/*
 * Replacement, written for this suite, of the page-object framework's page element (outside code
 * that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements;

public interface PageElement
{
    boolean isVisible();
}
