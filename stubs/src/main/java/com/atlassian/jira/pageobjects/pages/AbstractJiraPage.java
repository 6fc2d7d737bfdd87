/*
 * Replacement, written for this suite, of the host page objects' page base (outside code that no
 * registry serves): a host page with its address; binding waits until isAt() holds.
 */
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;

import org.openqa.selenium.interactions.Actions;

public abstract class AbstractJiraPage implements Page
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected AtlassianWebDriver driver;

    /** True once the browser shows this page. */
    public abstract TimedCondition isAt();

    @WaitUntil
    public void doWait()
    {
        Poller.waitUntilTrue("Not at " + getClass().getSimpleName(), isAt());
    }

    /** Types the keys to the page, not into a field, as the host's keyboard shortcuts expect. */
    public void execKeyboardShortcut(CharSequence... keys)
    {
        driver.executeScript("if (document.activeElement) { document.activeElement.blur(); }");
        new Actions(driver.getDriver()).sendKeys(keys).perform();
    }
}
