/*
 * Page object for a scrum board in plan mode. It reads the sprints from the plan-mode markup and
 * drives issue selection, sprint creation and deletion, and the dialogs bound from the page. Each
 * sprint is found by the SPRINT locator, bound as a SprintContainer by its data-sprint-id, and
 * counted as active or planned by its active lozenge; plannedSprintIds and the counting methods
 * build on that split. Creating a sprint takes a snapshot of the planned ids first, then polls
 * until an id outside the snapshot appears, so the snapshot must come before the click. The class
 * has no fields of its own beyond the static locators, so every list is read afresh from the page.
 */
package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.EpicPanel;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Sprint;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintActions;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.dialog.AddIssuesToActiveSprintDialog;
import com.atlassian.webdriver.greenhopper.dialog.CreateSprintDialog;
import com.atlassian.webdriver.greenhopper.dialog.RemoveIssuesFromSprintDialog;
import com.atlassian.webdriver.greenhopper.util.TimedMatchers;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * Plan mode of a scrum board: the sprints (active and planned) above the backlog.
 */
public class ScrumPlanModePage extends AbstractPlanModePage
{
    /**
     * Matches only sprint containers that carry a data-sprint-id, so sprints() can read an id from
     * each match; sprintLocator narrows the same selector to one id.
     */
    private static final By SPRINT = By.cssSelector(".ghx-backlog-container.js-sprint-container[data-sprint-id]");
    private static final By CREATE_SPRINT = By.cssSelector(".js-add-sprint");
    private static final By SYNCED_SPRINT_STATUS_DIALOG = By.id("ghx-synced-sprint-status-dialog");

    public ScrumPlanModePage()
    {
        this(null);
    }

    public ScrumPlanModePage(Long rapidViewId)
    {
        super(rapidViewId);
    }

    public EpicPanel getEpicPanel()
    {
        return getEpicsPanel();
    }

    /** The backlog's column, where issues are dropped to leave their sprint. */
    public PageElement getBacklogColumn()
    {
        return elementFinder.find(By.id("ghx-backlog-column"));
    }

    public BacklogIssue selectIssue(String issueKey)
    {
        return getIssue(issueKey).select();
    }

    /** Selects the issue; with addToSelection it joins the issues selected already (Ctrl-click). */
    public BacklogIssue selectIssue(String issueKey, boolean addToSelection)
    {
        final BacklogIssue issue = getIssue(issueKey);
        return addToSelection ? issue.selectWithKeyPressed(Keys.CONTROL) : issue.select();
    }

    public void closeDetailsViewIfOpen()
    {
        if (isDetailsView())
        {
            elementFinder.find(By.cssSelector("#ghx-detail-view .js-detailclose")).click();
            // Waits for the view to disappear, so the next step does not act while it still shows.
            Poller.waitUntilFalse(elementFinder.find(By.id("ghx-detail-view")).timed().isVisible());
        }
    }

    public List<SprintContainer> getActiveSprints()
    {
        return sprints(true);
    }

    /** The future sprints, in the order shown. */
    public List<SprintContainer> getPlannedSprints()
    {
        return sprints(false);
    }

    public SprintContainer getActiveSprint(Long sprintId)
    {
        // Binds by id alone; whether the sprint is really active is not checked here.
        return pageBinder.bind(SprintContainer.class, sprintId);
    }

    public SprintContainer getActiveSprint(String sprintId)
    {
        // Long.valueOf throws NumberFormatException for an id that is not a number.
        return getActiveSprint(Long.valueOf(sprintId));
    }

    public Sprint getFutureSprint(Long sprintId)
    {
        return pageBinder.bind(Sprint.class, sprintId);
    }

    public int getNumberFutureSprints()
    {
        // Counts at the moment of the call, binding a container for every sprint shown; it does
        // not wait for sprints still loading.
        return plannedSprintIds().size();
    }

    public int futureSprintsCount()
    {
        return getNumberFutureSprints();
    }

    public PageElement getCreateSprintButton()
    {
        return elementFinder.find(CREATE_SPRINT);
    }

    /** The start sprint button of the first planned sprint. */
    public PageElement getSprintButton()
    {
        final List<Long> planned = plannedSprintIds();
        // With no planned sprint, this falls back to the first start button found in any sprint
        // container on the page.
        return planned.isEmpty() ? elementFinder.find(By.cssSelector(".js-sprint-container .js-sprint-start"))
                : elementFinder.find(sprintLocator(planned.get(0))).find(By.className("js-sprint-start"));
    }

    public CreateSprintDialog showCreateSprintDialog()
    {
        getCreateSprintButton().click();
        return pageBinder.bind(CreateSprintDialog.class);
    }

    /** Creates a sprint through the create sprint dialog, keeping the proposed name. */
    public Sprint createNewSprint()
    {
        // Taken before the dialog opens, so the sprint about to be created is not in the snapshot.
        final List<Long> before = plannedSprintIds();
        showCreateSprintDialog().createSprint();
        return waitForNewSprint(before);
    }

    /** Creates a sprint where the button makes it at once, with no dialog. */
    public Sprint createNewSprintWithoutDialog()
    {
        // The snapshot must come before the click; a sprint made at once would otherwise count as
        // old, and the wait would time out.
        final List<Long> before = plannedSprintIds();
        getCreateSprintButton().click();
        return waitForNewSprint(before);
    }

    public void deleteAllFutureSprints()
    {
        // Iterates over ids read once up front, not over the live page; each deletion waits until
        // its container is gone before the next sprint's actions open.
        for (Long sprintId : plannedSprintIds())
        {
            pageBinder.bind(SprintActions.class, sprintId).open().deleteSprint().clickConfirm();
            Poller.waitUntilFalse(elementFinder.find(sprintLocator(sprintId)).timed().isPresent());
        }
    }

    /** Closes the message about the board's migration when it shows. */
    public void dismissMigration()
    {
        final PageElement dismiss = elementFinder.find(By.cssSelector("#ghx-migration-message .js-dismiss, .ghx-migration-dialog .js-dismiss"));
        if (dismiss.isVisible())
        {
            dismiss.click();
            Poller.waitUntilFalse(dismiss.timed().isVisible());
        }
    }

    public AddIssuesToActiveSprintDialog getAddIssuesToActiveSprintDialog()
    {
        return pageBinder.bind(AddIssuesToActiveSprintDialog.class);
    }

    public RemoveIssuesFromSprintDialog getRemoveIssuesFromSprintDialog()
    {
        return pageBinder.bind(RemoveIssuesFromSprintDialog.class);
    }

    public PageElement getAuiSidebarTierOne()
    {
        return elementFinder.find(By.cssSelector(".aui-sidebar .aui-sidebar-group-tier-one"));
    }

    public PageElement getBoardToolsContent()
    {
        return elementFinder.find(By.id("board-tools-section-content"));
    }

    public PageElement getJsEpicToggle()
    {
        return elementFinder.find(By.className("js-epic-toggle"));
    }

    public boolean isSyncedSprintStatusDialogVisible()
    {
        return elementFinder.find(SYNCED_SPRINT_STATUS_DIALOG).timed().isVisible().byDefaultTimeout();
    }

    public String getSyncedSprintStatusDialogMessage()
    {
        return elementFinder.find(SYNCED_SPRINT_STATUS_DIALOG).getText().trim();
    }

    /** The sprints shown that are active (or not active: the future ones). */
    private List<SprintContainer> sprints(boolean active)
    {
        final List<SprintContainer> sprints = new ArrayList<>();
        // Only sprints inside the plan-mode root are searched.
        for (PageElement element : getPlanMode().findAll(SPRINT))
        {
            // The attribute is always there, because SPRINT requires it.
            final SprintContainer sprint = pageBinder.bind(SprintContainer.class, Long.valueOf(element.getAttribute("data-sprint-id")));
            // A sprint without the active lozenge counts as planned. For example, with sprints 3
            // (active), 4 and 5 shown, sprints(false) gives 4 and 5 in page order.
            if (sprint.isActiveLozengePresent() == active)
            {
                sprints.add(sprint);
            }
        }
        return sprints;
    }

    private List<Long> plannedSprintIds()
    {
        final List<Long> ids = new ArrayList<>();
        for (SprintContainer sprint : getPlannedSprints())
        {
            ids.add(sprint.getId());
        }
        return ids;
    }

    private Sprint waitForNewSprint(List<Long> before)
    {
        // Polls every 100 ms for up to 10 s, the values set in TimedMatchers, until the fresh id
        // list minus the snapshot is not empty; otherwise it fails with this message.
        final List<Long> created = TimedMatchers.waitUntil("a new planned sprint shows", () -> {
            final List<Long> ids = plannedSprintIds();
            // removeAll works on the fresh list and leaves the snapshot untouched; for example, a
            // snapshot of [12, 15] and a fresh list of [12, 15, 18] leave [18].
            ids.removeAll(before);
            return ids;
        }, Matchers.not(Matchers.empty()));
        // When several new ids appear, the first in page order is taken.
        return getFutureSprint(created.get(0));
    }

    private static By sprintLocator(Long sprintId)
    {
        // Must keep the same classes as SPRINT, so that a sprint found by one locator is also
        // found by the other.
        return By.cssSelector(".ghx-backlog-container.js-sprint-container[data-sprint-id='" + sprintId + "']");
    }
}
