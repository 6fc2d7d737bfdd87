/*
 * Replacement, written for this suite, of the page-object framework's page (outside code that no
 * registry serves): a page object with its own address.
 */
package com.atlassian.pageobjects;

public interface Page
{
    /** The page's address, relative to the product's base URL (starting with "/"), or absolute. */
    String getUrl();
}
