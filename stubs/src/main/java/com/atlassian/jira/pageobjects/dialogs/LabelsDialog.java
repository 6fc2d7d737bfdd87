/*
 * Replacement, written for this suite, of the host's labels dialog (outside code that no registry
 * serves): #edit-labels-dialog.
 */
package com.atlassian.jira.pageobjects.dialogs;

public class LabelsDialog extends JiraDialog
{
    public LabelsDialog()
    {
        super("edit-labels-dialog");
    }

    public void submit()
    {
        submitAndWaitUntilClosed();
    }
}
