package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The backlog of plan mode: the issues in no sprint.
 */
public class Backlog extends AbstractIssueContainer
{
    @Override
    protected String containerSelector()
    {
        // The everything-else container holds the issues in no sprint.
        return ".ghx-backlog-container.ghx-everything-else";
    }

    @WaitUntil
    public void waitUntilRendered()
    {
        // Rendered means the container exists and the backlog no longer has its loading class.
        waitUntil(() -> container().isPresent() && !find("#ghx-backlog.ghx-loading").isPresent());
    }

    /** Waits until the backlog has rendered and returns it. */
    public Backlog ready()
    {
        waitUntilRendered();
        return this;
    }

    public int getIssueCount()
    {
        return issueCount();
    }

    /** The issues of the backlog and the active sprints, not of sprints still to start. */
    public List<BacklogIssue> getIssuesNotInFutureSprints()
    {
        // Searches the whole page, not this container, so active sprint containers are reached
        // too. Rows of future sprints match neither selector.
        return bindAll(elementFinder.findAll(By.cssSelector(
                ".ghx-backlog-container.ghx-everything-else .js-issue[data-issue-key], "
                        + ".ghx-backlog-container.ghx-sprint-active .js-issue[data-issue-key]")));
    }

    public BacklogIssue getIssueById(int issueId)
    {
        final PageElement row = container().find(By.cssSelector(".js-issue[data-issue-id='" + issueId + "']"));
        // Waits for the row before reading its key, since the issue binds by that key.
        waitUntil(row::isPresent);
        return pageBinder.bind(BacklogIssue.class, row.getAttribute("data-issue-key"));
    }

    public BacklogIssue getUnresolvedIssueInPosition(int position)
    {
        // Position counts unresolved rows only, starting at 0. Out of range throws
        // IndexOutOfBoundsException.
        return getUnresolvedIssues().get(position);
    }

    public InlineIssueCreate getInlineIssueCreate()
    {
        return pageBinder.bind(InlineIssueCreate.class);
    }

    /** The button that opens the summary of the work assigned in the backlog. */
    public PageElement getSummaryOfAssignedWorkButton()
    {
        return header().find(By.className("js-assigned-work-summary"));
    }
}
