/*
 * Sets options on the estimation tab under ghx-config-estimation. The two public time tracking
 * methods share one helper; it clicks the timetracking radio with the given value and waits until
 * that radio is selected. The statistic method scans the select's options for the trimmed text
 * Story Points. waitUntilVisible has no WaitUntil annotation here, so it runs only when a caller
 * invokes it.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The estimation tab of the board configuration: the estimate statistic and time tracking.
 */
public class CardEstimatePane extends AbstractComponent
{
    private PageElement pane()
    {
        return elementFinder.find(By.id("ghx-config-estimation"));
    }

    public void waitUntilVisible()
    {
        waitUntil(() -> pane().isVisible());
    }

    private void chooseTimeTracking(String value)
    {
        final PageElement radio = pane().find(By.cssSelector("input[name='timetracking'][value=" + cssValue(value) + "]"));
        radio.click();
        // Waits on the radio found before the click, so the wait checks that exact input.
        waitUntil(radio::isSelected);
    }

    public void enableTimetracking()
    {
        chooseTimeTracking("remainingEstimate");
    }

    public void disableTimeTracking()
    {
        chooseTimeTracking("none");
    }

    /** Picks story points as the estimate statistic. */
    public void selectStoryPointForEstimateStatistic()
    {
        final PageElement select = pane().find(By.id("ghx-estimation-statistic"));
        for (PageElement option : select.findAll(By.tagName("option")))
        {
            if (option.getText().trim().equals("Story Points"))
            {
                option.select();
                // The value is read from the option so the wait compares the select's value, not
                // the option label.
                final String value = option.getAttribute("value");
                waitUntil(() -> value.equals(select.getValue()));
                return;
            }
        }
        // Reached only when no option's trimmed text equals Story Points.
        throw new IllegalStateException("No story points estimate statistic");
    }
}
