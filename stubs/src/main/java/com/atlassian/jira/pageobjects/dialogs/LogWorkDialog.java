/*
 * Replacement, written for this suite, of the host's log-work dialog (outside code that no
 * registry serves): #log-work-dialog with the field #log-work-time-logged.
 */
package com.atlassian.jira.pageobjects.dialogs;

import org.openqa.selenium.By;

public class LogWorkDialog extends JiraDialog
{
    public LogWorkDialog()
    {
        super("log-work-dialog");
    }

    public LogWorkDialog setTimeSpent(String timeSpent)
    {
        find(By.id("log-work-time-logged")).clear().type(timeSpent);
        return this;
    }

    public void submit()
    {
        submitAndWaitUntilClosed();
    }
}
