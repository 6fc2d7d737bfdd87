/*
 * Describes an issue card of the pool by its issue key. The selector() override scopes the card
 * lookup inside ghx-pool. The other queries read classes and data attributes of that card element.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.AbstractIssue;

import org.openqa.selenium.By;

/**
 * An issue card in the work mode pool.
 */
public class WorkIssue extends AbstractIssue<WorkIssue>
{
    public WorkIssue(String issueKey)
    {
        super(issueKey);
    }

    @Override
    protected String selector()
    {
        return "#ghx-pool .ghx-issue[data-issue-key=" + cssValue(issueKey) + "]";
    }

    public boolean isVisible()
    {
        final PageElement element = element();
        // Presence is checked first, so this reports false when no card is found at all.
        return element.isPresent() && element.isVisible();
    }

    public boolean isResolved()
    {
        return element().hasClass("ghx-done");
    }

    public boolean isUnresolved()
    {
        return !isResolved();
    }

    public boolean isSubTask()
    {
        return element().hasClass("ghx-issue-subtask");
    }

    /** The id of the parent issue of a sub-task card. */
    public int getParentId()
    {
        // A card without data-parent-id, or with a non-numeric value, makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(element().getAttribute("data-parent-id"));
    }

    public boolean hasEpicField()
    {
        return epicField().isPresent();
    }

    public String getEpicKey()
    {
        return epicField().getAttribute("data-epickey");
    }

    private PageElement epicField()
    {
        // Looks only inside the card's highlighted fields. hasEpicField and getEpicKey share this
        // lookup.
        return element().find(By.cssSelector(".ghx-highlighted-fields [data-epickey]"));
    }
}
