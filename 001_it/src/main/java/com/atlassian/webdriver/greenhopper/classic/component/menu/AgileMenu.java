package com.atlassian.webdriver.greenhopper.classic.component.menu;

import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * The boards menu of the host's header.
 */
public class AgileMenu
{
    @Inject
    private PageElementFinder elementFinder;

    /** The menu's trigger in the header. */
    public TimedCondition isTriggerVisible()
    {
        // This polls until the trigger shows or the timeout ends.
        return elementFinder.find(By.id("greenhopper_menu")).timed().isVisible();
    }

    /** The header tab shown when no project is chosen. */
    public boolean isAgileTabNoProjectVisible()
    {
        // Unlike isTriggerVisible, this checks once at call time and does not wait.
        return elementFinder.find(By.id("ghx-agile-no-project")).isVisible();
    }
}
