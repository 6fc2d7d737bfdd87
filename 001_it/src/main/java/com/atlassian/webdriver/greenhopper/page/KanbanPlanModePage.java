/*
 * Page object for a kanban board's plan mode, building on the plan mode superclass for the issue
 * list (getPlanMode, ISSUE and getIssue). Most methods bind one component of the page through
 * pageBinder, passing a parent key where the component belongs to one issue.
 * HiddenSubtasksIndicator looks up a parent's hidden sub-task count by the parent's data-issue-key
 * each time it is asked, so its assertions follow the page as it changes.
 */
package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.DelayedBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan.KanPlanAcknowledgementBanner;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueParentStub;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.KanbanSelectedForDevelopmentContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.PlanControls;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.openqa.selenium.By;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * Plan mode (the backlog) of a kanban board: the selected-for-development column above the backlog.
 */
public class KanbanPlanModePage extends AbstractPlanModePage
{
    public KanbanPlanModePage()
    {
        // Passes a null board id to the superclass.
        this(null);
    }

    public KanbanPlanModePage(Long rapidViewId)
    {
        super(rapidViewId);
    }

    /** The issues shown now: those the search, quick filters, epics and versions leave visible. */
    public List<BacklogIssue> getFilteredIssues()
    {
        final List<BacklogIssue> issues = new ArrayList<>();
        for (PageElement issue : getPlanMode().findAll(ISSUE))
        {
            // Found issues that are not visible are skipped and page order is kept, e.g. three
            // cards with the middle one hidden give the first and the third.
            if (issue.isVisible())
            {
                // Each visible card is bound again by its data-issue-key through getIssue, rather
                // than the found element being wrapped.
                issues.add(getIssue(issue.getAttribute("data-issue-key")));
            }
        }
        return issues;
    }

    public KanbanSelectedForDevelopmentContainer getKanbanSelectedForDevelopmentContainer()
    {
        return pageBinder.bind(KanbanSelectedForDevelopmentContainer.class);
    }

    public KanPlanAcknowledgementBanner getKanplanAcknowledgementBanner()
    {
        return pageBinder.bind(KanPlanAcknowledgementBanner.class);
    }

    public IssueParentStub getIssueParentStub(String parentKey)
    {
        return pageBinder.bind(IssueParentStub.class, parentKey);
    }

    /** The parent stub, bound only when asked: canBind() tells whether it shows. */
    public DelayedBinder<IssueParentStub> getIssueParentStubDelayed(String parentKey)
    {
        return pageBinder.delayedBind(IssueParentStub.class, parentKey);
    }

    public HiddenSubtasksIndicator getHiddenSubtasksIndicator(String parentKey)
    {
        return pageBinder.bind(HiddenSubtasksIndicator.class, parentKey);
    }

    public PlanControls getPlanControls()
    {
        return pageBinder.bind(PlanControls.class);
    }

    /** Scrolls the backlog's scrolling container down by the pixels. */
    public void scrollBacklog(int pixels)
    {
        // Runs in the browser with the container as arguments[0] and the pixels as arguments[1],
        // so 200 moves scrollTop from 100 to 300; a negative value scrolls up.
        elementFinder.find(By.className("ghx-backlog-container")).javascript()
                .execute("arguments[0].scrollTop = arguments[0].scrollTop + arguments[1];", pixels);
    }

    /**
     * The note on a parent issue that some or all of its sub-tasks are hidden (by a search or a
     * filter, or by the parent's collapsed expander).
     */
    public static class HiddenSubtasksIndicator
    {
        @Inject
        private PageElementFinder elementFinder;

        private final String parentKey;

        public HiddenSubtasksIndicator(String parentKey)
        {
            this.parentKey = parentKey;
        }

        private PageElement getIndicator()
        {
            // Looked up again on every call, so a card that was rendered anew is still found.
            return elementFinder.find(By.cssSelector(".js-issue[data-issue-key='" + parentKey + "'] .ghx-hidden-subtasks-count"));
        }

        public void assertNotVisible()
        {
            // Passes when the indicator is hidden or absent; the message names the parent if the
            // wait times out.
            Poller.waitUntilFalse("hidden sub-tasks indicator of " + parentKey, getIndicator().timed().isVisible());
        }

        public void assertAllSubtasksHidden()
        {
            Poller.waitUntilTrue(getIndicator().timed().isVisible());
            // Waits for visibility first, because hasClass reads the page once and does not poll.
            assertThat(getIndicator().hasClass("ghx-all-subtasks-hidden"), is(true));
        }

        public void assertSomeSubtasksHidden(int hiddenCount)
        {
            Poller.waitUntilTrue(getIndicator().timed().isVisible());
            assertThat(getIndicator().hasClass("ghx-all-subtasks-hidden"), is(false));
            // Compares the count as attribute text, e.g. 2 must match "2"; the value is polled
            // like the visibility above.
            Poller.waitUntilTrue(getIndicator().timed().hasAttribute("data-hidden-count", String.valueOf(hiddenCount)));
        }
    }
}
