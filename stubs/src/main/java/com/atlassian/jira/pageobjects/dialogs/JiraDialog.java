/*
 * Replacement, written for this suite, of the host's dialog page object (outside code that no
 * registry serves): the dialog element with the given id, its title in an h2, its submit button
 * (input or button of type submit) and its .cancel link; binding waits until it is open.
 */
package com.atlassian.jira.pageobjects.dialogs;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import javax.inject.Inject;

import org.openqa.selenium.By;

public class JiraDialog
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder binder;

    private final String dialogId;

    public JiraDialog(String dialogId)
    {
        this.dialogId = dialogId;
    }

    public PageElement getDialogElement()
    {
        return elementFinder.find(By.id(dialogId), TimeoutType.DIALOG_LOAD);
    }

    public PageElement find(By locator)
    {
        return getDialogElement().find(locator);
    }

    public TimedCondition isOpen()
    {
        return getDialogElement().timed().isVisible();
    }

    @WaitUntil
    public void waitUntilOpen()
    {
        Poller.waitUntilTrue("Dialog " + dialogId + " did not open", isOpen());
    }

    public String getTitle()
    {
        return find(By.tagName("h2")).getText();
    }

    /** Submits the dialog and waits until it has closed. */
    protected void submitAndWaitUntilClosed()
    {
        find(By.cssSelector("input[type=submit], button[type=submit]")).click();
        waitUntilClosed();
    }

    protected void cancelAndWaitUntilClosed()
    {
        find(By.className("cancel")).click();
        waitUntilClosed();
    }

    protected void waitUntilClosed()
    {
        Poller.waitUntilFalse("Dialog " + dialogId + " did not close", isOpen());
    }
}
