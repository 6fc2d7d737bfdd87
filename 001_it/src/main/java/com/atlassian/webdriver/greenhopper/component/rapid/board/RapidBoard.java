/*
 * Reports which mode a board shows, gathers the visible error texts and flips plan mode's compact
 * card setting. The mode checks are timed conditions whose lambdas find the mode element again on
 * every poll.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * A board in whichever mode it shows.
 */
public class RapidBoard extends AbstractComponent
{
    private TimedCondition mode(String elementId)
    {
        return condition(() -> {
            final PageElement mode = elementFinder.find(By.id(elementId));
            // A mode counts only when its element is both present and visible, so a hidden element
            // of another mode left in the page gives false.
            return mode.isPresent() && mode.isVisible();
        });
    }

    public TimedCondition isInPlanMode()
    {
        return mode("ghx-plan");
    }

    public TimedCondition isInWorkMode()
    {
        return mode("ghx-work");
    }

    public TimedCondition isInReportMode()
    {
        return mode("ghx-report");
    }

    /** The texts of the error messages the board shows, or null when there is none. */
    public String getErrors()
    {
        // Only visible errors are kept, and their trimmed texts are joined with newlines; two
        // messages "A" and "B" give "A\nB".
        final String errors = elementFinder.findAll(By.cssSelector("#ghx-errors .aui-message-error, .ghx-exception-wrapper")).stream()
                .filter(PageElement::isVisible).map(e -> e.getText().trim()).collect(Collectors.joining("\n"));
        // An empty join becomes null, so callers test for null rather than for an empty string.
        return errors.isEmpty() ? null : errors;
    }

    /** Toggles the compact card mode of plan mode. */
    public void clickCompactToggleButton()
    {
        final PageElement plan = elementFinder.find(By.id("ghx-plan"));
        // The class is read before the click so the wait can detect a change in either direction,
        // into or out of compact mode.
        final boolean compact = plan.hasClass("ghx-plan-compact");
        elementFinder.find(By.className("js-compact-toggle")).click();
        waitUntil(() -> plan.hasClass("ghx-plan-compact") != compact);
    }
}
