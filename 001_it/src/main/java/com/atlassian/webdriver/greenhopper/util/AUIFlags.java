package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

/**
 * The AUI flags (pop-up messages) shown in the page's corner.
 */
public class AUIFlags
{
    private static final By FLAG = By.cssSelector("#aui-flag-container .aui-flag");

    @Inject
    private PageElementFinder elementFinder;

    /** Closes every flag shown, and waits until they have gone. */
    public void closeAll()
    {
        for (PageElement flag : elementFinder.findAll(FLAG))
        {
            if (flag.isVisible())
            {
                flag.find(By.className("aui-close-button")).click();
            }
        }
        TimedMatchers.waitUntil("no flag shows", () -> elementFinder.findAll(FLAG).stream().noneMatch(PageElement::isVisible),
                Matchers.is(true));
    }
}
