/*
 * Reads and uses the empty state of work mode: its heading, its action link, and timed checks of
 * visibility.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The empty state work mode shows when no sprint (or no issue after filtering) is there to show.
 */
public class NoActiveSprintsMessage extends AbstractComponent
{
    private PageElement message()
    {
        // Matches either form of empty-state markup inside #ghx-work. It is found again on every
        // call, so each method sees the current page.
        return elementFinder.find(By.cssSelector("#ghx-work .ghx-empty-state, #ghx-work .ghx-no-active-sprint-message"));
    }

    public String getHeadingContent()
    {
        return message().find(By.cssSelector("h1, h2, h3")).getText().trim();
    }

    public TimedCondition isActionLinkAvailable()
    {
        // Returns a timed condition, so the caller can wait for the link to appear instead of
        // reading its state once.
        return message().find(By.tagName("a")).timed().isVisible();
    }

    public void triggerClickOnActionLink()
    {
        message().find(By.tagName("a")).click();
    }

    public TimedCondition isEmptyStateMessageVisible()
    {
        return message().timed().isVisible();
    }
}
