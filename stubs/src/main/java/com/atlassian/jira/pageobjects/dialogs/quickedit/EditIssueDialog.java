/*
 * Replacement, written for this suite, of the host's edit-issue dialog (outside code that no
 * registry serves): #edit-issue-dialog.
 */
package com.atlassian.jira.pageobjects.dialogs.quickedit;

import java.util.Map;

public class EditIssueDialog extends AbstractIssueFieldsDialog
{
    public EditIssueDialog()
    {
        super("edit-issue-dialog");
    }

    public EditIssueDialog fill(String fieldId, String value)
    {
        fillField(fieldId, value);
        return this;
    }

    /** Fills each field, by id. */
    public EditIssueDialog setFields(Map<String, String> values)
    {
        values.forEach(this::fillField);
        return this;
    }

    public void submit()
    {
        submitAndWaitUntilClosed();
    }
}
