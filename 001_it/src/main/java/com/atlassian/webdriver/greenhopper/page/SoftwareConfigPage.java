package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;

/**
 * The administration page of the boards plug-in's global settings.
 */
public class SoftwareConfigPage extends AbstractJiraPage
{
    private static final By PANEL = By.id("gh-software-config");

    @Override
    public String getUrl()
    {
        return "/secure/admin/GHConfiguration.jspa";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(PANEL).timed().isVisible();
    }

    public PageElement getPanelContent()
    {
        return elementFinder.find(PANEL);
    }

    /** Switches the sticky sprint headers of plan mode off, and waits until that is saved. */
    public SoftwareConfigPage disableStickySprintHeaders()
    {
        return setStickySprintHeaders(false);
    }

    /** Switches the sticky sprint headers of plan mode on, and waits until that is saved. */
    public SoftwareConfigPage enableStickySprintHeaders()
    {
        return setStickySprintHeaders(true);
    }

    private SoftwareConfigPage setStickySprintHeaders(boolean enabled)
    {
        final PageElement checkbox = elementFinder.find(By.id("gh-sticky-sprint-headers"));
        Poller.waitUntilTrue(checkbox.timed().isEnabled());
        if (checkbox.isSelected() != enabled)
        {
            checkbox.click();
            Poller.waitUntilEquals(enabled, checkbox.timed().isSelected());
            Poller.waitUntilTrue(checkbox.timed().isEnabled());
        }
        return this;
    }
}
