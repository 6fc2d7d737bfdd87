/*
 * Page object of the remove-from-sprint confirmation: exposes the primary button for checks, and
 * confirms by submitting and then calling waitUntilClosed.
 */
package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * Confirms that issues leave an active sprint.
 */
public class RemoveIssuesFromSprintDialog extends AbstractGhDialog
{
    public RemoveIssuesFromSprintDialog()
    {
        super("ghx-dialog-remove-from-sprint");
    }

    public PageElement getRemoveButton()
    {
        return find(By.cssSelector(".aui-button-primary"));
    }

    public void confirm()
    {
        clickSubmit();
        waitUntilClosed();
    }
}
