/*
 * Replacement, written for this suite, of the host's bulk-operation progress page (outside code
 * that no registry serves): #bulkedit-progress, whose button #acknowledge shows once the operation
 * is done.
 */
package com.atlassian.jira.pageobjects.navigator;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;

public class BulkOperationProgress extends AbstractBulkStep
{
    @Override
    protected String stepId()
    {
        return "bulkedit-progress";
    }

    /** Waits until the operation is done, then acknowledges it. */
    public void acknowledge()
    {
        Poller.waitUntilTrue("Bulk operation not finished",
                elementFinder.find(By.id("acknowledge"), TimeoutType.PAGE_LOAD).timed().isVisible());
        elementFinder.find(By.id("acknowledge")).click();
    }
}
