/*
 * Replacement, written for this suite, of the page-object framework's product instance (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects;

public interface ProductInstance
{
    /** The base URL, context path included, without a trailing slash. */
    String getBaseUrl();
}
