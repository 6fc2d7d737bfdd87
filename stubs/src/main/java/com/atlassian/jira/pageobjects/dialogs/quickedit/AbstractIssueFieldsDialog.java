/*
 * Replacement, written for this suite, of the host's issue create/edit dialog base (outside code
 * that no registry serves): fields are found inside the dialog by their id (summary, description,
 * customfield_N, ...); issue type and project are the selects #issuetype and #project.
 */
package com.atlassian.jira.pageobjects.dialogs.quickedit;

import com.atlassian.jira.pageobjects.dialogs.JiraDialog;

import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

public abstract class AbstractIssueFieldsDialog extends JiraDialog
{
    protected AbstractIssueFieldsDialog(String dialogId)
    {
        super(dialogId);
    }

    /** Replaces the value of the field with this id. */
    protected void fillField(String fieldId, String value)
    {
        find(By.id(fieldId)).clear().type(value);
    }

    protected void selectOption(String selectId, String visibleText)
    {
        new Select(find(By.id(selectId)).asWebElement()).selectByVisibleText(visibleText);
    }

    /** Binds the field's page object to its container inside the dialog. */
    public <T> T getCustomField(Class<T> fieldClass, String containerId)
    {
        return binder.bind(fieldClass, getDialogElement(), containerId);
    }
}
