/*
 * Reads and drives one issue list of plan mode, located by a selector the subclass supplies. Every
 * lookup starts again from container(), so rows are found afresh on each call. Only rows with an
 * issue key count, and issues are bound from that key. Collapse and expand do nothing when the
 * state already matches; otherwise they click the expander and wait for the container's class to
 * change.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * A list of issues of plan mode with its header: the backlog, a sprint, the kanban selected for
 * development column.
 */
public abstract class AbstractIssueContainer extends AbstractComponent
{
    /**
     * Subclasses return the CSS selector of their list element; every other lookup here hangs off
     * it.
     */
    protected abstract String containerSelector();

    protected PageElement container()
    {
        return find(containerSelector());
    }

    protected PageElement header()
    {
        return container().find(By.className("ghx-backlog-header"));
    }

    protected List<PageElement> rows()
    {
        // Rows without a data-issue-key are left out of every list and count.
        return container().findAll(By.cssSelector(".js-issue[data-issue-key]"));
    }

    protected List<BacklogIssue> bindAll(List<PageElement> rows)
    {
        // Binds by key alone, so each BacklogIssue finds its row again through its own selector
        // rather than through this element.
        return rows.stream().map(e -> pageBinder.bind(BacklogIssue.class, e.getAttribute("data-issue-key")))
                .collect(Collectors.toList());
    }

    public List<BacklogIssue> getIssues()
    {
        return bindAll(rows());
    }

    public BacklogIssue getIssueByKey(String issueKey)
    {
        final BacklogIssue issue = pageBinder.bind(BacklogIssue.class, issueKey);
        // The wait holds until a row with that key is inside this container; a row with the key
        // elsewhere on the board does not end it.
        waitUntil(() -> container().find(By.cssSelector(".js-issue[data-issue-key=" + cssValue(issueKey) + "]")).isPresent());
        return issue;
    }

    public int issueCount()
    {
        return rows().size();
    }

    public void waitUntilHasIssueCount(int count)
    {
        waitUntil(() -> issueCount() == count);
    }

    public boolean containsIssue(int issueId)
    {
        // Matches by numeric id rather than key; for example, containsIssue(10001) looks for
        // data-issue-id='10001'.
        return container().find(By.cssSelector(".js-issue[data-issue-id='" + issueId + "']")).isPresent();
    }

    public List<BacklogIssue> getUnresolvedIssues()
    {
        // Unresolved means the row lacks the ghx-done class; the page order is kept.
        return bindAll(rows().stream().filter(e -> !e.hasClass("ghx-done")).collect(Collectors.toList()));
    }

    public BacklogIssue getFirstUnresolvedIssue()
    {
        final List<BacklogIssue> unresolved = getUnresolvedIssues();
        // Returns null instead of throwing when the list is empty or every row is done.
        return unresolved.isEmpty() ? null : unresolved.get(0);
    }

    public List<BacklogIssue> getSelectedIssues()
    {
        return bindAll(rows().stream().filter(e -> e.hasClass("ghx-selected")).collect(Collectors.toList()));
    }

    public void scrollIssueIntoView(BacklogIssue issue)
    {
        issue.scrollIntoView();
    }

    public boolean isHeaderSticky()
    {
        // Stickiness may be marked on the header or on the container, so both are checked.
        return header().hasClass("ghx-sticky") || container().hasClass("ghx-sticky");
    }

    public boolean isHeaderVisible()
    {
        return header().isVisible();
    }

    public boolean isControlsVisible()
    {
        return header().find(By.cssSelector(".ghx-backlog-header-controls, .ghx-sprint-actions, .js-sprint-actions-trigger")).isVisible();
    }

    public boolean isCollapsed()
    {
        return container().hasClass("ghx-closed");
    }

    public boolean isExpanded()
    {
        return !isCollapsed();
    }

    public void collapse()
    {
        // The check keeps a second call from clicking again and expanding the list.
        if (!isCollapsed())
        {
            header().find(By.className("ghx-expander")).click();
            waitUntil(this::isCollapsed);
        }
    }

    public void expand()
    {
        // Clicks only when collapsed, so calling expand on an open list leaves it open.
        if (isCollapsed())
        {
            header().find(By.className("ghx-expander")).click();
            waitUntil(this::isExpanded);
        }
    }
}
