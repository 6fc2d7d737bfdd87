/*
 * Replacement, written for this suite, of the host's create-issue dialog (outside code that no
 * registry serves): #create-issue-dialog (#create-subtask-dialog for a sub-task), with the
 * "create another" check box #qf-create-another.
 */
package com.atlassian.jira.pageobjects.dialogs.quickedit;

import org.openqa.selenium.By;

public class CreateIssueDialog extends AbstractIssueFieldsDialog
{
    public enum Type
    {
        ISSUE("create-issue-dialog"),
        SUBTASK("create-subtask-dialog");

        private final String dialogId;

        Type(String dialogId)
        {
            this.dialogId = dialogId;
        }
    }

    public CreateIssueDialog(Type type)
    {
        super(type.dialogId);
    }

    public CreateIssueDialog selectIssueType(String issueType)
    {
        selectOption("issuetype", issueType);
        return this;
    }

    public CreateIssueDialog selectProject(String projectName)
    {
        selectOption("project", projectName);
        return this;
    }

    public CreateIssueDialog fill(String fieldId, String value)
    {
        fillField(fieldId, value);
        return this;
    }

    public CreateIssueDialog setField(String fieldId, String value)
    {
        fillField(fieldId, value);
        return this;
    }

    public CreateIssueDialog checkCreateMultiple()
    {
        find(By.id("qf-create-another")).select();
        return this;
    }

    /** Creates the issue, waits until the dialog closes and binds the page shown then. */
    public <P> P submit(Class<P> nextPage, Object... args)
    {
        submitAndWaitUntilClosed();
        return binder.bind(nextPage, args);
    }
}
