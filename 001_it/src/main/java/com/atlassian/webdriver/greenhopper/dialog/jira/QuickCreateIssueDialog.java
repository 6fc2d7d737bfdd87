package com.atlassian.webdriver.greenhopper.dialog.jira;

import com.atlassian.jira.pageobjects.dialogs.quickedit.CreateIssueDialog;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

/**
 * The host's create issue dialog, as the board and its panels open it.
 */
public class QuickCreateIssueDialog extends CreateIssueDialog
{
    public QuickCreateIssueDialog()
    {
        super(Type.ISSUE);
    }

    public QuickCreateIssueDialog setIssueType(String issueType)
    {
        selectIssueType(issueType);
        return this;
    }

    public QuickCreateIssueDialog setSummary(String summary)
    {
        fillField("summary", summary);
        return this;
    }

    public QuickCreateIssueDialog setUnassigned()
    {
        selectOption("assignee", "Unassigned");
        return this;
    }

    public QuickCreateIssueDialog setCustomFieldValue(String fieldId, String value)
    {
        fillField(fieldId, value);
        return this;
    }

    /** The picker of a custom field of the form, by its container class. */
    public <T> T getCustomField(String containerClass, Class<T> fieldClass)
    {
        // Passes the arguments on to the inherited lookup, which takes the class first.
        return getCustomField(fieldClass, containerClass);
    }

    public TimedCondition isClosed()
    {
        // True once the dialog is no longer open; timed so callers can wait on it.
        return Conditions.forMatcher(isOpen(), Matchers.is(false));
    }

    /** Creates the issue; the dialog closes. */
    public void submit()
    {
        submit(false);
    }

    /** Creates the issue; with createAnother the dialog stays open, emptied, for the next one. */
    public void submit(boolean createAnother)
    {
        final PageElement another = find(By.id("qf-create-another"));
        // Clicked only when its state differs from the one wanted, since a click toggles it. When
        // the checkbox is absent, it is left alone.
        if (another.isPresent() && another.isSelected() != createAnother)
        {
            another.click();
        }
        if (createAnother)
        {
            // Submit is clicked directly, because the dialog stays open and waiting for it to
            // close would never end.
            find(By.cssSelector("input[type=submit], button[type=submit]")).click();
            // The emptied summary field shows that the issue was created and the form reset for
            // the next one.
            Poller.waitUntilEquals("", find(By.id("summary")).timed().getValue());
        }
        else
        {
            submitAndWaitUntilClosed();
        }
    }
}
