/*
 * Replacement, written for this suite, of the page-object framework's element finder (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import java.util.List;

import org.openqa.selenium.By;

public interface PageElementFinder
{
    /** A lazy element: the lookup happens when the element is used. */
    PageElement find(By by);

    PageElement find(By by, TimeoutType timeoutType);

    /** The elements present in the page now. */
    List<PageElement> findAll(By by);
}
