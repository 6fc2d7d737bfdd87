package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The stub row plan mode shows for the parent of sub-tasks when the parent itself is elsewhere,
 * with the sub-tasks under it.
 */
public class IssueParentStub extends AbstractComponent
{
    private final String parentKey;

    public IssueParentStub(String parentKey)
    {
        this.parentKey = parentKey;
    }

    private PageElement stub()
    {
        // The stub is looked up on each call, not stored, so every query sees the current backlog.
        return find("#ghx-backlog .ghx-parent-stub[data-issue-key=" + cssValue(parentKey) + "]");
    }

    public TimedCondition isVisible()
    {
        return condition(() -> stub().isVisible());
    }

    public String getKey()
    {
        return stub().getAttribute("data-issue-key");
    }

    public String getSummary()
    {
        return stub().find(By.className("ghx-summary")).getText().trim();
    }

    /** The sub-task rows that follow the stub. */
    public List<BacklogIssue> getSubtasks()
    {
        // Sub-tasks are matched by their data-parent-key, not by their position under the stub.
        // Each row is bound by its own issue key.
        return elementFinder.findAll(By.cssSelector("#ghx-backlog .js-issue[data-parent-key=" + cssValue(parentKey) + "]")).stream()
                .map(e -> pageBinder.bind(BacklogIssue.class, e.getAttribute("data-issue-key")))
                .collect(Collectors.toList());
    }
}
