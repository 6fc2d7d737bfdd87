package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The epics panel at the side of plan mode, opened and closed from its toggle.
 */
public class EpicPanel extends AbstractComponent
{
    private PageElement column()
    {
        return elementFinder.find(By.id("ghx-epic-column"));
    }

    private PageElement toggle()
    {
        return elementFinder.find(By.cssSelector(".js-epic-toggle, #ghx-classification-menu [data-column='epic']"));
    }

    /** True while plan mode offers the panel. */
    public TimedCondition isVisible()
    {
        // True if either the toggle or the column shows, so an open panel counts even without a
        // visible toggle.
        return condition(() -> toggle().isVisible() || column().isVisible());
    }

    public TimedCondition isOpen()
    {
        return condition(() -> column().isPresent() && column().isVisible());
    }

    public EpicPanel toggleEpicColumn()
    {
        // Reads the state now so the wait ends once it flips either way.
        final boolean open = isOpen().now();
        toggle().click();
        waitUntil(() -> isOpen().now() != open);
        return this;
    }

    /** Opens the panel if it is closed. */
    public EpicPanel expand()
    {
        // No click when already open, so repeated calls leave the panel open.
        return isOpen().now() ? this : toggleEpicColumn();
    }

    public Epic getEpicByKey(String epicKey)
    {
        final Epic epic = pageBinder.bind(Epic.class, epicKey);
        // Waits for the epic's entry to be present before returning it.
        waitUntil(() -> epic.element().isPresent());
        return epic;
    }
}
