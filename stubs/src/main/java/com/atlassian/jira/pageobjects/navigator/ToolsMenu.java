/*
 * Replacement, written for this suite, of the host's issue navigator tools menu (outside code that
 * no registry serves): the trigger #bulkedit-trigger opens #bulkedit-dropdown, whose #bulkedit_all
 * starts a bulk change of all the results.
 */
package com.atlassian.jira.pageobjects.navigator;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

public class ToolsMenu
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;

    public ToolsMenu open()
    {
        if (!elementFinder.find(By.id("bulkedit-dropdown")).isVisible())
        {
            elementFinder.find(By.id("bulkedit-trigger")).click();
        }
        Poller.waitUntilTrue(elementFinder.find(By.id("bulkedit-dropdown")).timed().isVisible());
        return this;
    }

    public BulkEdit bulkChange()
    {
        elementFinder.find(By.id("bulkedit_all")).click();
        return pageBinder.bind(BulkEdit.class);
    }
}
