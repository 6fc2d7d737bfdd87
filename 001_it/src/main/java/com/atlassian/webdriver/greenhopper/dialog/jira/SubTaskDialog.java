/*
 * Page object of the create-sub-task dialog: setSummary waits for the summary field, replaces its
 * text and returns the dialog for chaining before submit.
 */
package com.atlassian.webdriver.greenhopper.dialog.jira;

import org.openqa.selenium.By;

/**
 * The host's create sub-task dialog for the selected issue.
 */
public class SubTaskDialog extends AbstractJiraDialog
{
    public SubTaskDialog()
    {
        super("create-subtask-dialog");
    }

    public SubTaskDialog setSummary(String summary)
    {
        setField(By.id("summary"), summary);
        return this;
    }

    public void submit()
    {
        submitAndWaitUntilClosed();
    }
}
