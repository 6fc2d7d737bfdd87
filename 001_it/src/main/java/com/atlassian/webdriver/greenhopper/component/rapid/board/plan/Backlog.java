package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

import java.util.List;
import java.util.stream.Collectors;

import static org.hamcrest.MatcherAssert.assertThat;

/**
 * The backlog of plan mode: the issues in no sprint.
 */
public class Backlog extends AbstractIssueContainer
{
    @Override
    protected String containerSelector()
    {
        return ".ghx-backlog-container.ghx-everything-else";
    }

    @WaitUntil
    public void waitUntilRendered()
    {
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

    /** The issue with this key, in the backlog or in any sprint of plan mode. */
    public BacklogIssue getIssue(String issueKey)
    {
        final BacklogIssue issue = pageBinder.bind(BacklogIssue.class, issueKey);
        waitUntil(issue::isPresent);
        return issue;
    }

    /** The issues that the search and filters leave shown, in the backlog and every sprint. */
    public List<BacklogIssue> getFilteredIssues()
    {
        return bindAll(elementFinder.findAll(By.cssSelector("#ghx-backlog .js-issue[data-issue-key]")).stream()
                .filter(PageElement::isVisible).collect(Collectors.toList()));
    }

    /** The issues of the backlog and the active sprints, not of sprints still to start. */
    public List<BacklogIssue> getIssuesNotInFutureSprints()
    {
        return bindAll(elementFinder.findAll(By.cssSelector(
                ".ghx-backlog-container.ghx-everything-else .js-issue[data-issue-key], "
                        + ".ghx-backlog-container.ghx-sprint-active .js-issue[data-issue-key]")));
    }

    public BacklogIssue getIssueById(int issueId)
    {
        final PageElement row = container().find(By.cssSelector(".js-issue[data-issue-id='" + issueId + "']"));
        waitUntil(row::isPresent);
        return pageBinder.bind(BacklogIssue.class, row.getAttribute("data-issue-key"));
    }

    public BacklogIssue getUnresolvedIssueInPosition(int position)
    {
        return getUnresolvedIssues().get(position);
    }

    public void assertIssueWithKeyInBacklog(String issueKey)
    {
        assertThat(getIssues().stream().map(BacklogIssue::getKey).collect(Collectors.toList()), Matchers.hasItem(issueKey));
    }

    public EpicPanel getEpicsPanel()
    {
        return pageBinder.bind(EpicPanel.class);
    }

    public KanbanSelectedForDevelopmentContainer getKanbanSelectedForDevelopmentContainer()
    {
        return pageBinder.bind(KanbanSelectedForDevelopmentContainer.class);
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
