/*
 * Replacement, written for this suite, of the host's bulk-change step that chooses the operation
 * (outside code that no registry serves): #bulkedit-choose-operation with the radio buttons
 * #bulk-edit-operation and #bulk-move-operation.
 */
package com.atlassian.jira.pageobjects.navigator;

import org.openqa.selenium.By;

public class ChooseOperation extends AbstractBulkStep
{
    @Override
    protected String stepId()
    {
        return "bulkedit-choose-operation";
    }

    /** Picks the edit operation and goes on to its field step. */
    public void editIssues()
    {
        elementFinder.find(By.id("bulk-edit-operation")).select();
        elementFinder.find(By.id("next")).click();
    }

    public MoveDetails moveIssues()
    {
        elementFinder.find(By.id("bulk-move-operation")).select();
        return next(MoveDetails.class);
    }
}
