package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * An entry of the epics or versions panel of plan mode; issues dropped on it join the epic or
 * version.
 */
public abstract class AbstractPanelItem extends AbstractComponent
{
    protected abstract String selector();

    protected PageElement element()
    {
        return find(selector());
    }

    /** Opens the entry's details (issue count, ...) if they are closed. */
    public void expand()
    {
        if (!element().hasClass("ghx-open"))
        {
            element().find(By.className("ghx-expander")).click();
            waitUntil(() -> element().hasClass("ghx-open"));
        }
    }

    private String issueCountText()
    {
        final PageElement count = element().find(By.cssSelector(".ghx-issue-count, [data-fieldname='issueCount'] .ghx-value"));
        // A missing count reads as 0.
        return count.isPresent() ? count.getText().trim() : "0";
    }

    public int getIssueCount()
    {
        expand();
        // Strips every non-digit. For example "3 issues" gives 3 and "1,234" gives 1234. Text with
        // no digits parses as 0.
        return Integer.parseInt(issueCountText().replaceAll("[^0-9]", "").isEmpty() ? "0" : issueCountText().replaceAll("[^0-9]", ""));
    }

    public TimedQuery<String> getTimedIssueCount()
    {
        return query(() -> {
            // Expands on every poll, so a panel closed in the meantime is reopened.
            expand();
            // Unlike getIssueCount, this gives an empty string when the text holds no digits.
            return issueCountText().replaceAll("[^0-9]", "");
        });
    }

    public void select()
    {
        element().find(By.cssSelector(".ghx-name, .ghx-inner")).click();
        waitUntil(() -> element().hasClass("ghx-selected"));
    }

    /** Drags the issue row from the backlog column onto this entry. */
    public void addIssueByDragging(PageElement backlogColumn, BacklogIssue issue)
    {
        // backlogColumn is only waited on. The drag goes from the issue row to this entry.
        waitUntil(backlogColumn::isVisible);
        dragAndDrop(issue.by(), By.cssSelector(selector()));
    }
}
