package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * The inline "+ Create issue" row at the bottom of the backlog.
 */
public class InlineIssueCreate extends AbstractComponent
{
    private PageElement container()
    {
        return find(".ghx-backlog-container.ghx-everything-else .ghx-iic");
    }

    /** Opens the inline form if needed, types the summary and submits it. */
    public void createIssue(String summary)
    {
        final PageElement input = container().find(By.cssSelector("textarea, input.ghx-iic-summary"));
        // Opens the form only when the input is hidden.
        if (!input.isVisible())
        {
            container().find(By.className("js-iic-trigger")).click();
            waitUntil(input::isVisible);
        }
        // The return submits the summary typed just before it.
        input.type(summary, Keys.RETURN);
        // Waits until the input's value is null or empty.
        waitUntil(() -> input.getValue() == null || input.getValue().isEmpty());
    }
}
