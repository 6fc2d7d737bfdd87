/*
 * Replacement, written for this suite, of the host test framework's blanket helper (outside code
 * that no registry serves): the .aui-blanket shown behind an open dialog.
 */
package com.atlassian.jira.webtest.webdriver.util;

import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

public class AUIBlanket
{
    @Inject
    protected PageElementFinder elementFinder;

    public void waitUntilClosed()
    {
        Poller.waitUntilFalse("The blanket is still shown", elementFinder.find(By.className("aui-blanket")).timed().isVisible());
    }
}
