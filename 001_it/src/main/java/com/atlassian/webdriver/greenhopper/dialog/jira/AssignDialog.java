package com.atlassian.webdriver.greenhopper.dialog.jira;

import org.openqa.selenium.By;

/**
 * The assign dialog opened by the assign shortcut.
 */
public class AssignDialog extends AbstractJiraDialog
{
    public AssignDialog()
    {
        super("assign-dialog");
    }

    /** Assigns to the logged-in user ("Assign to me"). */
    public AssignDialog changeAssignee()
    {
        find(By.id("assign-to-me-trigger")).click();
        return this;
    }

    public void submit()
    {
        submitAndWaitUntilClosed();
    }
}
