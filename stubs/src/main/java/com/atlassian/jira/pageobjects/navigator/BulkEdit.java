/*
 * Replacement, written for this suite, of the host's bulk-change step that chooses the issues
 * (outside code that no registry serves): #bulkedit-choose-issues with the check box #bulkedit-select-all.
 */
package com.atlassian.jira.pageobjects.navigator;

import org.openqa.selenium.By;

public class BulkEdit extends AbstractBulkStep
{
    @Override
    protected String stepId()
    {
        return "bulkedit-choose-issues";
    }

    public BulkEdit selectAllIssues()
    {
        elementFinder.find(By.id("bulkedit-select-all")).select();
        return this;
    }

    public ChooseOperation chooseOperation()
    {
        return next(ChooseOperation.class);
    }
}
