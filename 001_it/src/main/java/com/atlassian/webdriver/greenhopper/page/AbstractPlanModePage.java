package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.EpicPanel;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.VersionsPanel;
import com.atlassian.webdriver.greenhopper.util.DetailsViewHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * Plan mode of a board (the backlog), common to scrum and kanban boards.
 */
public abstract class AbstractPlanModePage extends RapidBoardPage
{
    /** An issue card of plan mode; its key is in data-issue-key. */
    protected static final By ISSUE = By.cssSelector(".js-issue[data-issue-key]");

    @Inject
    protected DetailsViewHelper detailsViewHelper;

    protected AbstractPlanModePage(Long rapidViewId)
    {
        super(rapidViewId);
    }

    @Override
    protected String getViewParameter()
    {
        return "planning";
    }

    @WaitUntil
    public void waitForPlanMode()
    {
        // Waits first for plan mode to show, then for the backlog inside it. Binding returns only
        // once both are on the page.
        Poller.waitUntilTrue(isAt());
        // The backlog only has to be present, not visible.
        Poller.waitUntilTrue(elementFinder.find(By.className("ghx-backlog")).timed().isPresent());
    }

    public TimedCondition isAt()
    {
        // Timed, so callers can wait for plan mode instead of reading it at once.
        return elementFinder.find(By.id(PLAN_MODE_ID)).timed().isVisible();
    }

    protected PageElement getPlanMode()
    {
        return elementFinder.find(By.id(PLAN_MODE_ID));
    }

    public Backlog getBacklog()
    {
        return pageBinder.bind(Backlog.class);
    }

    public EpicPanel getEpicsPanel()
    {
        return pageBinder.bind(EpicPanel.class);
    }

    public VersionsPanel getVersionsPanel()
    {
        return pageBinder.bind(VersionsPanel.class);
    }

    /** Every issue card of plan mode (sprints and backlog), in page order. */
    public List<BacklogIssue> getIssues()
    {
        final List<BacklogIssue> issues = new ArrayList<>();
        // Each entry is bound by its card's issue key. The list is in page order and is empty when
        // no cards show.
        for (PageElement issue : getPlanMode().findAll(ISSUE))
        {
            issues.add(getIssue(issue.getAttribute("data-issue-key")));
        }
        return issues;
    }

    public BacklogIssue getIssue(String issueKey)
    {
        return pageBinder.bind(BacklogIssue.class, issueKey);
    }

    /** Filters the issues of plan mode by the text, as typed into the search box. */
    public void typeIntoSearchFilter(String text)
    {
        final PageElement search = elementFinder.find(By.id("ghx-backlog-search-input"));
        Poller.waitUntilTrue(search.timed().isVisible());
        // Cleared first, so the text replaces any earlier search instead of adding to it.
        search.clear().type(text);
        doWait();
    }

    public boolean isDetailsView()
    {
        // Read at once, not waited for.
        return elementFinder.find(By.id(AbstractDetailsView.DETAIL_VIEW_ID)).isVisible();
    }

    /** The details view of the selected issue, opening it when closed. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractDetailsView> T getDetailsView()
    {
        // The unchecked cast trusts the caller's T; a mismatch shows up as a ClassCastException
        // where the result is used. The click on the selected card is what the helper uses to open
        // a closed view.
        return (T) detailsViewHelper.getDetailsView(() -> getPlanMode().find(By.cssSelector(".js-issue.ghx-selected")).click());
    }

    /** Selects the issue, then gives its details view. */
    public <T extends AbstractDetailsView> T getDetailsView(String issueKey)
    {
        // The issue is selected first, so the view opened is that issue's.
        getIssue(issueKey).select();
        return getDetailsView();
    }
}
