/*
 * Replacement, written for this suite, of the host's bulk-move confirmation step (outside code
 * that no registry serves): #bulkedit-confirm with the button #confirm.
 */
package com.atlassian.jira.pageobjects.navigator;

import org.openqa.selenium.By;

public class MoveConfirmationPage extends AbstractBulkStep
{
    @Override
    protected String stepId()
    {
        return "bulkedit-confirm";
    }

    public BulkOperationProgress confirm()
    {
        elementFinder.find(By.id("confirm")).click();
        return pageBinder.bind(BulkOperationProgress.class);
    }
}
