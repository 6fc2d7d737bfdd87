package com.atlassian.webdriver.greenhopper.dialog.jira;

import com.atlassian.jira.pageobjects.dialogs.JiraDialog;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

/**
 * A dialog of the host's issue operations (found by its id), as the board opens it.
 */
public abstract class AbstractJiraDialog extends JiraDialog
{
    @Inject
    protected AtlassianWebDriver driver;

    protected AbstractJiraDialog(String dialogId)
    {
        super(dialogId);
    }

    protected PageElement getDialog()
    {
        return getDialogElement();
    }

    /**
     * True once the dialog is no longer open. It is timed so callers can wait on it.
     */
    public TimedCondition isClosed()
    {
        return Conditions.forMatcher(isOpen(), Matchers.is(false));
    }

    @Override
    public String getTitle()
    {
        // Trimmed, so title comparisons ignore surrounding whitespace.
        return super.getTitle().trim();
    }

    public void cancel()
    {
        cancelAndWaitUntilClosed();
    }

    /** Types into a field of the dialog, replacing its value. */
    protected void setField(By field, String value)
    {
        final PageElement input = find(field);
        // Waits until the field shows, so typing does not start before the field can take input.
        Poller.waitUntilTrue(input.timed().isVisible());
        // Cleared first, so the value replaces the current text instead of being appended to it.
        input.clear().type(value);
    }

    /** Types into a single-select picker and takes the suggestion of that text. */
    protected void pick(By field, String value)
    {
        setField(field, value);
        // Looked up across the whole page, not in the dialog, and only in the active layer. The
        // highlighted item is taken, whatever its text.
        final PageElement suggestion = elementFinder.find(By.cssSelector(".ajs-layer.active .aui-list-item.active, .ajs-layer.active li.active"));
        // Suggestions appear only after typing, so this waits for one to show.
        Poller.waitUntilTrue(suggestion.timed().isVisible());
        suggestion.click();
    }
}
