package com.atlassian.webdriver.greenhopper.dialog.jira;

import org.openqa.selenium.By;

/**
 * The assign dialog, assigning to a user picked by name.
 */
public class AssignIssueDialog extends AbstractJiraDialog
{
    public AssignIssueDialog()
    {
        super("assign-dialog");
    }

    public AssignIssueDialog setAssignee(String username)
    {
        // The picker's highlighted suggestion is taken, so the username should single out one
        // user.
        pick(By.id("assignee-field"), username);
        return this;
    }

    public void submit()
    {
        submitAndWaitUntilClosed();
    }
}
