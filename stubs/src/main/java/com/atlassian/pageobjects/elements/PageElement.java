/*
 * Replacement, written for this suite, of the page-object framework's page element (outside code
 * that no registry serves): a lazy element, looked up by its locator inside the page or its
 * parent each time it is used. Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public interface PageElement
{
    /** Present in the page now (no waiting). */
    boolean isPresent();

    /** Present and shown now (no waiting). */
    boolean isVisible();

    boolean isEnabled();

    boolean isSelected();

    boolean hasClass(String className);

    Set<String> getCssClasses();

    String getText();

    String getTagName();

    /** The value of the form field. */
    String getValue();

    String getAttribute(String name);

    PageElement click();

    /** Types the keys into the element. */
    PageElement type(CharSequence... keys);

    PageElement clear();

    /** Selects the option, check box or radio button, if not yet selected. */
    PageElement select();

    /** A lazy element inside this one. */
    PageElement find(By locator);

    PageElement find(By locator, TimeoutType timeoutType);

    /** The elements inside this one that are present now. */
    List<PageElement> findAll(By locator);

    /** Queries on this element that poll until their expected value or timeout. */
    TimedElement timed();

    PageElementJavascript javascript();

    /** The element located now; waits for it up to the timeout. */
    WebElement asWebElement();
}
