/*
 * Replacement, written for this suite, of the host's header drop-down menu (outside code that no
 * registry serves): a trigger that shows the drop-down's content.
 */
package com.atlassian.jira.pageobjects.components.menu;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

public class JiraAuiDropdownMenu
{
    @Inject
    protected PageElementFinder elementFinder;

    private final By triggerLocator;
    private final By dropdownLocator;

    public JiraAuiDropdownMenu(By triggerLocator, By dropdownLocator)
    {
        this.triggerLocator = triggerLocator;
        this.dropdownLocator = dropdownLocator;
    }

    protected PageElement getDropdown()
    {
        return elementFinder.find(dropdownLocator);
    }

    public JiraAuiDropdownMenu open()
    {
        if (!getDropdown().isVisible())
        {
            elementFinder.find(triggerLocator).click();
        }
        Poller.waitUntilTrue("Menu did not open", getDropdown().timed().isVisible());
        return this;
    }
}
