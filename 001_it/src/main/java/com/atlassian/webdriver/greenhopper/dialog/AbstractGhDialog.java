/*
 * Base for the board's dialogs: a subclass gives the dialog's id or locator, and the injected
 * finder, binder and driver serve its lookups. The dialog element is found again on each use, and
 * inner elements are searched only within it. The helpers wait before they act: a field must be
 * visible before it is cleared and typed into, and the main button must be enabled before it is
 * clicked.
 */
package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * A modal dialog of the board, found by its id; bound once it shows.
 */
public abstract class AbstractGhDialog
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected AtlassianWebDriver driver;

    private final By locator;

    protected AbstractGhDialog(String dialogId)
    {
        this(By.id(dialogId));
    }

    protected AbstractGhDialog(By locator)
    {
        this.locator = locator;
    }

    protected PageElement getDialog()
    {
        return elementFinder.find(locator);
    }

    /** An element inside the dialog. */
    protected PageElement find(By by)
    {
        return getDialog().find(by);
    }

    @WaitUntil
    public void waitForDialog()
    {
        Poller.waitUntilTrue(getDialog().timed().isVisible());
    }

    /** Clicks the dialog's main button. */
    protected void clickSubmit()
    {
        final PageElement submit = find(By.cssSelector(".aui-button-primary, .button-panel-button:not(.aui-button-link)"));
        Poller.waitUntilTrue(submit.timed().isEnabled());
        submit.click();
    }

    public void waitUntilClosed()
    {
        Poller.waitUntilFalse(getDialog().timed().isVisible());
    }

    /** Types into a text field of the dialog, replacing its value. */
    protected void setField(By field, String value)
    {
        final PageElement input = find(field);
        Poller.waitUntilTrue(input.timed().isVisible());
        input.clear().type(value);
    }
}
