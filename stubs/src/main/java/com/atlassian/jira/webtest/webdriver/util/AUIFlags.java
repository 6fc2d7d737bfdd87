/*
 * Replacement, written for this suite, of the host test framework's flags helper (outside code
 * that no registry serves): closes the .aui-flag elements shown, by their .aui-close-button.
 */
package com.atlassian.jira.webtest.webdriver.util;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

public class AUIFlags
{
    @Inject
    protected PageElementFinder elementFinder;

    /** Closes every visible flag and waits until it is gone. */
    public void closeAllFlags()
    {
        for (PageElement flag : elementFinder.findAll(By.className("aui-flag")))
        {
            if (flag.isVisible())
            {
                flag.find(By.className("aui-close-button")).click();
                Poller.waitUntilFalse(flag.timed().isVisible());
            }
        }
    }
}
