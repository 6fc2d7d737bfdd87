package com.atlassian.webdriver.greenhopper.component;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;

/**
 * A drop-down of the page header, given by its trigger and its content.
 */
public class GHDropdown extends AbstractComponent
{
    private final By trigger;
    private final By content;

    public GHDropdown(By trigger, By content)
    {
        this.trigger = trigger;
        this.content = content;
    }

    /** Opens the drop-down if needed and tells whether it holds the option. */
    public TimedCondition hasOption(By option)
    {
        // Each poll clicks the trigger while the content is hidden. A click that throws just
        // counts as false until the timeout.
        return condition(() -> {
            final PageElement dropdown = elementFinder.find(content);
            if (!dropdown.isVisible())
            {
                elementFinder.find(trigger).click();
            }
            // Visibility is read again after the click, so an open that has not finished yet fails
            // this poll and is retried.
            return dropdown.isVisible() && dropdown.find(option).isPresent();
        });
    }
}
