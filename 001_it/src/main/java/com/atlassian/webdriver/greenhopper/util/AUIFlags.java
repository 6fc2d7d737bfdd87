package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * The AUI flags (pop-up messages) shown in the page's corner.
 */
public class AUIFlags
{
    private static final By OPEN_FLAG = By.cssSelector("#aui-flag-container .aui-flag[aria-hidden='false']");

    @Inject
    private PageElementFinder elementFinder;

    /** Closes every flag shown, and waits until they have gone. */
    public void closeAll()
    {
        for (PageElement flag : elementFinder.findAll(OPEN_FLAG))
        {
            final PageElement close = flag.find(By.cssSelector(".aui-close-button, .icon-close"));
            if (close.isPresent() && close.isVisible())
            {
                close.click();
            }
        }
        Poller.waitUntilFalse(elementFinder.find(OPEN_FLAG).timed().isPresent());
    }
}
