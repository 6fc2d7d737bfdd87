/*
 * Models one section of the details view by its element id and lets callers wait for it to be
 * shown or to be scrolled into or out of the viewport. Each check finds the element again.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * A section of the details view (details, comments, attachments, ...), found by its element id.
 */
public class DetailsViewSection extends AbstractComponent
{
    protected final String sectionId;

    public DetailsViewSection(String sectionId)
    {
        this.sectionId = sectionId;
    }

    protected By by()
    {
        return By.id(sectionId);
    }

    protected PageElement section()
    {
        return elementFinder.find(by());
    }

    public boolean isDisplayed()
    {
        // Presence is checked first, so a section missing from the page gives false.
        return section().isPresent() && section().isVisible();
    }

    public void waitUntilVisible()
    {
        waitUntil(this::isDisplayed);
    }

    public void ensureInTheViewPort()
    {
        waitUntil(() -> isInViewPort(by()));
    }

    public void ensureNotInTheViewPort()
    {
        // A section that is no longer displayed also counts as out of the viewport, so the wait
        // ends as well once the section disappears.
        waitUntil(() -> !isDisplayed() || !isInViewPort(by()));
    }
}
