package com.atlassian.webdriver.greenhopper.dialog.jira;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

/**
 * A dialog of the host's issue operations (loaded into the page, found by its id), as the board
 * opens it.
 */
public abstract class AbstractJiraDialog
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected AtlassianWebDriver driver;

    private final String dialogId;

    protected AbstractJiraDialog(String dialogId)
    {
        this.dialogId = dialogId;
    }

    protected PageElement getDialog()
    {
        return elementFinder.find(By.id(dialogId));
    }

    protected PageElement find(By by)
    {
        return getDialog().find(by);
    }

    @WaitUntil
    public void waitForDialog()
    {
        Poller.waitUntilTrue(isOpen());
    }

    /** Shown, with its content loaded. */
    public TimedCondition isOpen()
    {
        return Conditions.and(getDialog().timed().isVisible(), getDialog().timed().hasClass("jira-dialog-content-ready"));
    }

    public TimedCondition isClosed()
    {
        return Conditions.forMatcher(getDialog().timed().isVisible(), Matchers.is(false));
    }

    public String getTitle()
    {
        return find(By.cssSelector(".jira-dialog-heading h2")).getText().trim();
    }

    protected void clickSubmit()
    {
        final PageElement submit = find(By.cssSelector("input[type='submit'], button[type='submit']"));
        Poller.waitUntilTrue(submit.timed().isEnabled());
        submit.click();
    }

    public void cancel()
    {
        find(By.cssSelector("a.cancel, button.cancel")).click();
        Poller.waitUntilTrue(isClosed());
    }

    /** Types into a field of the dialog, replacing its value. */
    protected void setField(By field, String value)
    {
        final PageElement input = find(field);
        Poller.waitUntilTrue(input.timed().isVisible());
        input.clear().type(value);
    }

    /** Types into a single-select picker and takes the suggestion of that text. */
    protected void pick(By field, String value)
    {
        final PageElement input = find(field);
        Poller.waitUntilTrue(input.timed().isVisible());
        input.clear().type(value);
        final PageElement suggestion = elementFinder.find(By.cssSelector(".ajs-layer.active .aui-list-item.active, .ajs-layer.active li.active"));
        Poller.waitUntilTrue(suggestion.timed().isVisible());
        suggestion.click();
    }
}
