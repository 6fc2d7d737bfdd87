package com.atlassian.webdriver.greenhopper.dialog.jira;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * The issue operations dialog opened by the "." shortcut: a search field over the operations of
 * the selected issue.
 */
public class DotDialog extends AbstractJiraDialog
{
    /**
     * Either selector, so the search field is found whichever of those markups it has.
     */
    private static final By FIELD = By.cssSelector("input.text, input[type='text']");

    public DotDialog()
    {
        super("issue-actions-dialog");
    }

    public TimedCondition isDialogVisible()
    {
        return getDialog().timed().isVisible();
    }

    /** Types the operation's name and runs the best match. */
    public void executeCommand(String command)
    {
        final PageElement field = find(FIELD);
        Poller.waitUntilTrue(field.timed().isVisible());
        field.type(command);
        // Enter runs the highlighted item, so this waits until one shows. Otherwise the keystroke
        // could arrive before the list is filled.
        Poller.waitUntilTrue(find(By.cssSelector(".aui-list-item.active")).timed().isVisible());
        field.type(Keys.ENTER);
    }

    /** As executeCommand, then waits until the page's modal blanket has gone. */
    public void executeCommandAndWaitUntilAuiBlanketIsGone(String command)
    {
        executeCommand(command);
        // Waits until no blanket is visible, so the caller's next clicks are not blocked by it.
        Poller.waitUntilFalse(elementFinder.find(By.className("aui-blanket")).timed().isVisible());
    }
}
