package com.atlassian.webdriver.greenhopper.dialog.jira;

import org.openqa.selenium.By;

/**
 * The host's edit issue dialog, as opened from the board.
 */
public class QuickEditDialog extends AbstractJiraDialog
{
    public QuickEditDialog()
    {
        super("edit-issue-dialog");
    }

    public QuickEditDialog setSummary(String summary)
    {
        // Replaces the current summary; the issue is saved only on submit.
        setField(By.id("summary"), summary);
        return this;
    }

    public void submit()
    {
        submitAndWaitUntilClosed();
    }
}
