/*
 * Browser tests for how a Kanban board's plan mode (backlog plus selected-for-development column)
 * shows, filters, expands and ranks sub-tasks. Before each test, setup converts the board, creates
 * three sub-tasks through the backdoor, opens plan mode and clears flags and the banner. Most
 * tests drag issues through page objects, then build the expected order by applying the same move
 * to a snapshot of keys with moveInList. assertIssuesOrder checks that order both live and after a
 * reload. planModePage is shared state that refreshBacklogPage rebinds, and every helper reads it
 * fresh.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.WorkflowClient;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet.RapidViews;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan.KanPlanAcknowledgementBanner;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.EpicPanel;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueParentStub;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.KanbanSelectedForDevelopmentContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.Keys;

import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.PROJECT_ID;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.core.Is.is;

/**
 * Each test starts from the restored data set. The tests rely on PRO-13, PRO-14 and PRO-15 being
 * the three sub-tasks setup creates, in that order, and on issues created inside a test taking the
 * next keys from PRO-16 on.
 */
@Restore("active-sprint-data.zip")
@EnableAUIFlags
public class KanbanPlanModeSubtasksTest extends AbstractGreenHopperWebTest {
    /**
     * Side of the target an issue is placed on, used both for the drag in the UI and for
     * moveInList's expected order.
     */
    private enum Order {
        BELOW,
        ABOVE
    }

    /**
     * Used in setup to call autoConvertKanPlan for the project board before the page is opened.
     */
    @Inject
    private static KanbanPlanModeResourceClient kanbanPlanModeResourceClient;

    /**
     * Supplies the trace checkpoints that waitForRankingCompleteOperation waits on.
     */
    @Inject
    private TraceContext traceContext;

    /**
     * Rebinds KanbanPlanModePage after each reload in refreshBacklogPage.
     */
    @Inject
    private PageBinder pageBinder;

    /**
     * Creates issues, sub-tasks and epics and runs workflow transitions outside the UI.
     */
    @Inject
    private ClientUtils clientUtils;

    /**
     * Only testTransitioningHiddenIssues uses it, to convert the project's workflow.
     */
    @Inject
    private WorkflowClient workflowClient;

    @Inject
    private AUIFlags flags;

    /**
     * Replaced on every refreshBacklogPage call, so page objects fetched before a reload belong to
     * the old binding.
     */
    private KanbanPlanModePage planModePage;

    /**
     * PRO-6, parent of both sub-tasks created in setup; getIssueKey is static so this initializer
     * can call it.
     */
    private final String PARENT_KEY = getIssueKey(6);
    /**
     * These two setup keys are reassigned before every test, because each run creates new
     * sub-tasks.
     */
    private String SUBTASK_WITH_PARENT_1_KEY;
    private String SUBTASK_WITH_PARENT_2_KEY;
    /**
     * Parent of the sub-task stored in SUBTASK_WITHOUT_PARENT_2_KEY; the filtering test shows that
     * sub-task and PRO-11 under a PRO-9 stub.
     */
    private String PARENT_IN_OTHER_COLUMN_KEY = "PRO-9";
    private String PARENT_WITHOUT_SUBTASK_KEY = "PRO-3";
    /**
     * Sub-task from the restored data; the tests rank it and SUBTASK_WITHOUT_PARENT_2_KEY as
     * separate rows.
     */
    private String SUBTASK_WITHOUT_PARENT_1_KEY = "PRO-11";
    private String SUBTASK_WITHOUT_PARENT_2_KEY;

    /**
     * Builds a key in the test project, e.g. 6 gives "PRO-6".
     */
    private static String getIssueKey(final int number) {
        return "PRO-" + number;
    }

    @Before
    public void setup() {
        // Conversion and sub-task creation happen before the page is opened, so the first load
        // already contains the new sub-tasks.
        kanbanPlanModeResourceClient.autoConvertKanPlan(RapidViews.PROJECT.id);
        SUBTASK_WITH_PARENT_1_KEY = backdoor().issues().createSubtask("" + PROJECT_ID, PARENT_KEY, "Sub-task-1 with parent (another) in current column").key();
        SUBTASK_WITH_PARENT_2_KEY = backdoor().issues().createSubtask("" + PROJECT_ID, PARENT_KEY, "Sub-task-2 with parent in current column").key();
        SUBTASK_WITHOUT_PARENT_2_KEY = backdoor().issues().createSubtask("" + PROJECT_ID, PARENT_IN_OTHER_COLUMN_KEY, "Subtask without parent").key();

        // Only the project board is opened here; tests that need the scrum board open it
        // themselves.
        planModePage = prepareKanbanPlanMode(RapidViews.PROJECT.name, RapidViews.PROJECT.id);

        // Open flags are closed and the acknowledgement banner is dismissed, so every test starts
        // with only the board.
        flags.closeAllFlags();
        KanPlanAcknowledgementBanner kanPlanAcknowledgementBanner = planModePage.getKanplanAcknowledgementBanner();
        kanPlanAcknowledgementBanner.dismiss();
    }

    @Test
    public void subtaskShouldBeAbleToRankUnderParent() {
        // Sub-task 1 is dropped below its sibling, so both stay under PRO-6: [PRO-6, 13, 14]
        // becomes [PRO-6, 14, 13].
        moveIssueAndAssertOrder(SUBTASK_WITH_PARENT_1_KEY, SUBTASK_WITH_PARENT_2_KEY, SUBTASK_WITH_PARENT_2_KEY, Order.BELOW);
    }

    @Test
    public void subtaskWithoutParentShouldBeAbleToRankUnderParent() {
        // Ranking PRO-15 above PRO-11 is expected to put it directly above PRO-11.
        moveIssueAndAssertOrder(SUBTASK_WITHOUT_PARENT_2_KEY, SUBTASK_WITHOUT_PARENT_1_KEY, SUBTASK_WITHOUT_PARENT_1_KEY, Order.ABOVE);
    }

    @Test
    public void cantMoveIssueBelowSubtaskParent() {
        // PRO-2 is dropped below PRO-6, but the expected place is after PRO-6's last sub-task, so
        // it lands below SUBTASK_WITH_PARENT_2_KEY and not between parent and children.
        moveIssueAndAssertOrder(getIssueKey(2), PARENT_KEY, SUBTASK_WITH_PARENT_2_KEY, Order.BELOW);
    }

    @Test
    public void moveIssuesInBoard() {
        // Three drags in a row, each checked live and after a reload before the next one runs.
        moveIssueAndAssertOrder(getIssueKey(3), SUBTASK_WITHOUT_PARENT_1_KEY, SUBTASK_WITHOUT_PARENT_2_KEY, Order.BELOW);
        moveIssueAndAssertOrder(getIssueKey(2), SUBTASK_WITHOUT_PARENT_1_KEY, SUBTASK_WITHOUT_PARENT_1_KEY, Order.ABOVE);
        moveIssueAndAssertOrder(getIssueKey(5), SUBTASK_WITH_PARENT_2_KEY, SUBTASK_WITH_PARENT_2_KEY, Order.BELOW);
    }

    @Test
    public void cantMoveSubtaskInBacklog() {
        Backlog backlog = planModePage.getBacklog();
        List<String> issueOrder = getIssueKeys(backlog);

        BacklogIssue issue = backlog.getIssueByKey(SUBTASK_WITH_PARENT_1_KEY);
        // The sub-task is dragged above a sub-task of another parent; the expected order is the
        // unchanged snapshot.
        issue.reRankAbove(backlog.getIssueByKey(SUBTASK_WITHOUT_PARENT_2_KEY));

        assertIssuesOrder(issueOrder);
    }

    @Test
    public void moveIssueWithSubtasks() {
        Backlog backlog = planModePage.getBacklog();
        List<String> issueOrder = getIssueKeys(backlog);

        BacklogIssue issue = backlog.getIssueByKey(PARENT_KEY);
        issue.reRankAbove(backlog.getIssueByKey(getIssueKey(2)));

        // Moving the parent carries its sub-tasks: the expected list puts PRO-6 above PRO-2, then
        // sub-task 1 directly below it and sub-task 2 below that.
        List<String> newIssueOrder = moveAbove(issueOrder, PARENT_KEY, getIssueKey(2));
        newIssueOrder = moveBelow(newIssueOrder, SUBTASK_WITH_PARENT_1_KEY, PARENT_KEY);
        newIssueOrder = moveBelow(newIssueOrder, SUBTASK_WITH_PARENT_2_KEY, SUBTASK_WITH_PARENT_1_KEY);

        assertIssuesOrder(newIssueOrder);
    }

    @Test
    public void parentBreadcrumbShouldBeDisplayedForSubtask() {
        Backlog backlog = planModePage.getBacklog();
        BacklogIssue subtask = backlog.getIssueByKey(SUBTASK_WITH_PARENT_1_KEY);

        AbstractDetailsView subtaskDetails = subtask.openDetailsView();

        // For a sub-task the breadcrumb is expected to run project, "...", parent key, own key;
        // for the parent the two middle parts are empty.
        Poller.waitUntilTrue(subtaskDetails.getBreadcrumbs().getBreadcrumbCondition("Project", "...", PARENT_KEY, SUBTASK_WITH_PARENT_1_KEY));

        BacklogIssue parent = backlog.getIssueByKey(PARENT_KEY);

        AbstractDetailsView parentDetails = parent.openDetailsView();

        Poller.waitUntilTrue(parentDetails.getBreadcrumbs().getBreadcrumbCondition("Project", "", "", PARENT_KEY));
    }

    @Test
    public void subtasksAreNotVisibleOnScrumBoard() {
        // This local page shadows the field and points at the scrum board, not the Kanban one.
        ScrumPlanModePage planModePage = prepareScrumPlanMode(RapidViews.SCRUM.name, RapidViews.SCRUM.id);
        List<String> issueKeys = getIssueKeys(planModePage);

        assertThat(issueKeys, not(hasItems(SUBTASK_WITH_PARENT_1_KEY, SUBTASK_WITH_PARENT_2_KEY, SUBTASK_WITHOUT_PARENT_1_KEY, SUBTASK_WITHOUT_PARENT_2_KEY)));
    }

    @Test
    public void testSubtasksFiltering() {
        planModePage.typeIntoSearchFilter("another");
        // Rows are checked in board order; PRO-13 is the setup sub-task whose summary contains
        // "another".
        assertThat(getIssueKeys(), contains(getIssueKey(2), getIssueKey(6), getIssueKey(13)));

        planModePage.typeIntoSearchFilter("subtask");
        assertThat(getIssueKeys(), contains(getIssueKey(11), getIssueKey(15)));
        // PRO-9 is not in the filtered rows, yet it shows as a parent stub because its sub-tasks
        // PRO-11 and PRO-15 match.
        assertIssueParentStubVisible(getIssueKey(9));

        planModePage.typeIntoSearchFilter("current column");
        assertThat(getIssueKeys(), contains(getIssueKey(13), getIssueKey(14)));
        // Both of PRO-6's setup sub-tasks match "current column", so PRO-6 shows as a stub above
        // them.
        assertIssueParentStubVisible(getIssueKey(6));

        // Ranking inside the filtered view swaps the two sub-tasks, and the PRO-6 stub stays.
        getIssue(13).reRankBelow(getIssue(14));

        assertThat(getIssueKeys(), contains(getIssueKey(14), getIssueKey(13)));
        assertIssueParentStubVisible(getIssueKey(6));
        assertIssueStubInvisible(getIssueKey(9));

        // Typing a single space is how these tests clear the text filter.
        planModePage.typeIntoSearchFilter(" ");
        // PRO-6 is collapsed, so with "another" only PRO-2 and PRO-6 remain and its matching
        // sub-task PRO-13 is hidden.
        getIssue(6).clickOnExpander();
        planModePage.typeIntoSearchFilter("another");

        assertThat(getIssueKeys(), contains(getIssueKey(2), getIssueKey(6)));

        planModePage.typeIntoSearchFilter("current column");
        // Under the "current column" filter the sub-tasks still show below the PRO-6 stub in their
        // new order, although PRO-6 was collapsed.
        assertThat(getIssueKeys(), contains(getIssueKey(14), getIssueKey(13)));
        assertIssueParentStubVisible(getIssueKey(6));

        // restore the board to its initial filter and expander state
        planModePage.typeIntoSearchFilter(" ");
        getIssue(6).clickOnExpander();
    }

    @Test
    public void testSubtasksIndicator() {
        // These become PRO-16 and PRO-17, the two parents whose hidden-sub-task indicators are
        // checked below.
        backdoor().issues().createIssue("PRO", "Issue-ABC");
        backdoor().issues().createIssue("PRO", "Issue-ABC");

        // Sub-tasks in creation order: PRO-18 "Issue-CD" and PRO-19 "Issue-BCD" under PRO-16,
        // PRO-20 and PRO-21 with the same summaries under PRO-17.
        backdoor().issues().createSubtask("" + PROJECT_ID, getIssueKey(16), "Issue-CD");
        backdoor().issues().createSubtask("" + PROJECT_ID, getIssueKey(16), "Issue-BCD");
        backdoor().issues().createSubtask("" + PROJECT_ID, getIssueKey(17), "Issue-CD");
        backdoor().issues().createSubtask("" + PROJECT_ID, getIssueKey(17), "Issue-BCD");

        //leave only existing filters, but filter out one of the subtasks of issue 16
        backdoor().issues().assignIssue(getIssueKey(19), "");
        backdoor().issues().assignIssue(getIssueKey(21), "");
        // Transition id "4" is applied to PRO-17; in this test its indicator is never expected to
        // show.
        clientUtils.transitionIssue(getIssueKey(17), "4");

        refreshBacklogPage();

        // With no text filter every sub-task is shown, so neither indicator is shown.
        assertBothSubtasksIndicatorsHidden();

        planModePage.typeIntoSearchFilter("Issue-");
        assertBothSubtasksIndicatorsHidden();

        // "BC" matches PRO-19 but not PRO-18, so PRO-16 reports exactly one hidden sub-task.
        planModePage.typeIntoSearchFilter("BC");
        planModePage.getHiddenSubtasksIndicator(getIssueKey(16)).assertSomeSubtasksHidden(1);
        planModePage.getHiddenSubtasksIndicator(getIssueKey(17)).assertNotVisible();

        // "AB" matches only the parents' summaries, so all of PRO-16's sub-tasks are hidden.
        planModePage.typeIntoSearchFilter("AB");
        planModePage.getHiddenSubtasksIndicator(getIssueKey(16)).assertAllSubtasksHidden();
        planModePage.getHiddenSubtasksIndicator(getIssueKey(17)).assertNotVisible();

        // "CD" matches all four sub-tasks, so nothing is hidden.
        planModePage.typeIntoSearchFilter("CD");
        assertBothSubtasksIndicatorsHidden();

        // With "Only My Issues" on, the unassigned PRO-19 drops out, so even an empty text filter
        // leaves one hidden sub-task under PRO-16.
        planModePage.getPlanControls().getQuickFilterByName("Only My Issues").toggle();

        planModePage.typeIntoSearchFilter(" ");
        planModePage.getHiddenSubtasksIndicator(getIssueKey(16)).assertSomeSubtasksHidden(1);
        planModePage.getHiddenSubtasksIndicator(getIssueKey(17)).assertNotVisible();

        // "BC" now excludes PRO-18 by text and PRO-19 by assignee, so all of PRO-16's sub-tasks
        // are hidden.
        planModePage.typeIntoSearchFilter("BC");
        planModePage.getHiddenSubtasksIndicator(getIssueKey(16)).assertAllSubtasksHidden();
        planModePage.getHiddenSubtasksIndicator(getIssueKey(17)).assertNotVisible();

        // Clicking the expander hides the indicator, and a second click brings back the all-hidden
        // state.
        getIssue(16).clickOnExpander();
        assertBothSubtasksIndicatorsHidden();

        getIssue(16).clickOnExpander();
        planModePage.getHiddenSubtasksIndicator(getIssueKey(16)).assertAllSubtasksHidden();
        planModePage.getHiddenSubtasksIndicator(getIssueKey(17)).assertNotVisible();
    }

    /**
     * Indicators for PRO-16 and PRO-17 are both expected to be absent.
     */
    private void assertBothSubtasksIndicatorsHidden() {
        planModePage.getHiddenSubtasksIndicator(getIssueKey(16)).assertNotVisible();
        planModePage.getHiddenSubtasksIndicator(getIssueKey(17)).assertNotVisible();
    }

    @Test
    public void testSubtaskExpander() {
        // Creates PRO-16 and PRO-17 as sub-tasks of PRO-1; the summary argument happens to equal
        // the parent key.
        clientUtils.createSubTask(getIssueKey(1), "PRO-1");
        clientUtils.createSubTask(getIssueKey(1), "PRO-1");

        // PRO-1 moves to selected for development while its sub-tasks stay in the backlog.
        getIssue(1).addToKanbanSelectedForDevelopmentColumn(planModePage.getKanbanSelectedForDevelopmentContainer());
        refreshBacklogPage();

        // no subtasks of PRO-1 are visible so the expander is invisible
        Poller.waitUntilFalse(getIssue(1).getExpander().timed().isPresent());

        // Moving one sub-task into the same column as its parent is what makes the expander
        // appear.
        getIssue(16).addToKanbanSelectedForDevelopmentColumn(planModePage.getKanbanSelectedForDevelopmentContainer());

        // after moving the first subtask to kanban selected for development the expander becomes visible
        Poller.waitUntilTrue(getIssue(1).getExpander().timed().isVisible());
        getIssue(1).clickOnExpander();

        // The move is wrapped so the checks run only after the ranking-complete trace fires.
        waitForRankingCompleteOperation(() -> getIssue(17).addToKanbanSelectedForDevelopmentColumn(planModePage.getKanbanSelectedForDevelopmentContainer()));

        // only subtasks that were hidden are expanded
        assertThat(getIssue(1).isExpanded(), is(true));
        assertThat(getIssueKeys(), hasItems(getIssueKey(16), getIssueKey(17)));
        // PRO-6 is expected expanded here, with both of its sub-tasks listed.
        assertThat(getIssue(6).isExpanded(), is(true));
        assertThat(getIssueKeys(), hasItems(getIssueKey(6), getIssueKey(13), getIssueKey(14)));

        getIssue(6).clickOnExpander();
        assertThat(getIssue(6).isExpanded(), is(false));
        assertThat(getIssueKeys(), not(hasItems(getIssueKey(13), getIssueKey(14))));

        // The parent moves alone to selected for development; its collapsed state must survive the
        // move.
        waitForRankingCompleteOperation(() -> getIssue(6).addToKanbanSelectedForDevelopmentColumn(planModePage.getKanbanSelectedForDevelopmentContainer()));

        // expander state is not changed when its parent is moved
        assertThat(getIssue(6).isExpanded(), is(false));
        assertThat(getIssueKeys(), not(hasItems(getIssueKey(13), getIssueKey(14))));

        getIssue(6).clickOnExpander();

        // only subtasks that were already visible are expanded
        assertThat(getIssueKeys(planModePage.getBacklog()), not(hasItems(getIssueKey(13), getIssueKey(14))));

        assertThat(getIssueKeys(planModePage.getKanbanSelectedForDevelopmentContainer()), hasItems(getIssueKey(6), getIssueKey(13), getIssueKey(14)));
        assertThat(filterVisibleIssues(planModePage.getKanbanSelectedForDevelopmentContainer().getSelectedIssues()),
                contains(getIssueKey(6), getIssueKey(13), getIssueKey(14)));
    }

    @Test
    public void testTransitioningHiddenIssues() {
        workflowClient.postConvertWorkflow("PRO");

        // 2 -> 3; 13 -> 14 tasks
        backdoor().issues().assignIssue(getIssueKey(13), "");
        backdoor().issues().assignIssue(getIssueKey(14), "");

        // 6 -> 2 tasks
        backdoor().issues().assignIssue(getIssueKey(6), "admin");
        backdoor().issues().assignIssue(getIssueKey(2), "admin");

        // 1 -> 3 subtasks
        clientUtils.createSubTask(getIssueKey(3), "SUB-PRO-3");

        // main board -> 2 subtasks
        clientUtils.createSubTask(getIssueKey(1), "SUB-PRO-1");
        refreshBacklogPage();

        // Snapshot of the full visible order before any moves, used as the base for every expected
        // list.
        List<String> issueKeys = getIssueKeys();

        // testing no parent -> no parent
        getIssue(2).select();
        getIssue(5).shiftSelect();

        planModePage.typeIntoSearchFilter("another");
        getIssue(2).addToKanbanSelectedForDevelopmentColumn(planModePage.getKanbanSelectedForDevelopmentContainer());
        issueKeys = moveAbove(issueKeys, getIssueKey(2), getIssueKey(3));

        planModePage.typeIntoSearchFilter(" ");
        assertIssuesOrder(issueKeys);
        issueKeys = getIssueKeys();

        // testing parent -> no parent
        getIssue(6).clickOnExpander();
        planModePage.typeIntoSearchFilter(" ");

        // With "Only My Issues" on, only issues assigned to admin show, e.g. PRO-6 and PRO-2, so
        // PRO-6 is reranked while its unassigned sub-tasks are hidden.
        planModePage.getPlanControls().getQuickFilterByName("Only My Issues").toggle();
        getIssue(6).reRankAbove(getIssue(2));
        planModePage.getPlanControls().getQuickFilterByName("Only My Issues").toggle();
        getIssue(6).clickOnExpander();
        // Expected after clearing the filter: PRO-6 above PRO-2, followed by PRO-14 and then
        // PRO-13.
        issueKeys = moveAbove(issueKeys, getIssueKey(6), getIssueKey(2));
        issueKeys = moveBelow(issueKeys, getIssueKey(14), getIssueKey(6));
        issueKeys = moveBelow(issueKeys, getIssueKey(13), getIssueKey(14));
        assertIssuesOrder(issueKeys);
        issueKeys = getIssueKeys();

        // no parent -> parent
        planModePage.typeIntoSearchFilter("important");
        getIssue(3).clickOnExpander();

        // PRO-3 goes to the selected column while filtered; expected it lands below PRO-2 with its
        // sub-task PRO-16 directly after it.
        getIssue(3).addToKanbanSelectedForDevelopmentColumn(planModePage.getKanbanSelectedForDevelopmentContainer());
        planModePage.typeIntoSearchFilter(" ");
        getIssue(3).clickOnExpander();

        issueKeys = moveBelow(issueKeys, getIssueKey(3), getIssueKey(2));
        issueKeys = moveBelow(issueKeys, getIssueKey(16), getIssueKey(3));
        assertIssuesOrder(issueKeys);
        issueKeys = getIssueKeys();

        // parent -> parent
        getIssue(1).select();
        getIssue(17).shiftSelect();

        planModePage.typeIntoSearchFilter("bug");
        // Range PRO-1..PRO-17 is selected, then filtered by "bug"; the expected result moves only
        // PRO-1, to directly above PRO-2.
        getIssue(1).addToKanbanSelectedForDevelopmentColumn(planModePage.getKanbanSelectedForDevelopmentContainer());

        planModePage.typeIntoSearchFilter(" ");
        issueKeys = moveAbove(issueKeys, getIssueKey(1), getIssueKey(2));
        assertIssuesOrder(issueKeys);
    }

    @Test
    public void parentStubShouldBeVisible() {
        //If a parent issue is filtered out but there are any visible subtasks the parent appears on the board
        //with child issues underneath it.

        clientUtils.createSubTask(getIssueKey(7), "Parent should be in different column");
        clientUtils.createSubTask(getIssueKey(3), "Parent should be in different column");
        // Moves PRO-7 with transition id "4" so its new sub-task PRO-16 is separated from it.
        clientUtils.transitionIssue(getIssueKey(7), "4");
        refreshBacklogPage();

        //parent stubs are not visible without any quick filter
        planModePage.getPlanControls().getQuickFilterByName("Only My Issues").toggle();
        // Each stub must show exactly these sub-task keys in this order; PRO-3's sub-task PRO-17
        // does not produce a stub.
        assertIssueParentStubWithChildren(getIssueKey(7), ImmutableList.of(getIssueKey(16)));
        assertIssueParentStubWithChildren(getIssueKey(9), ImmutableList.of(getIssueKey(11), getIssueKey(15)));
        assertIssueParentStubWithChildren(getIssueKey(6), ImmutableList.of(getIssueKey(13), getIssueKey(14)));
        assertIssueStubInvisible(getIssueKey(3));
    }

    /**
     * Passes when the delayed stub page object for the key cannot be bound.
     */
    private void assertIssueStubInvisible(String issueKey) {
        assertThat(MessageFormat.format("{0} should be visible - stub should be invisible", issueKey),
                planModePage.getIssueParentStubDelayed(issueKey).canBind(), is(false));
    }

    @Test
    public void subtaskCanBeDroppedFromBacklogToSelectedForDevelopment() {
        Backlog backlog = planModePage.getBacklog();
        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();

        BacklogIssue subtask = backlog.getIssueByKey(SUBTASK_WITH_PARENT_1_KEY);
        // The sub-task is dragged alone from the backlog into the selected-for-development
        // container.
        subtask.addToSprint(selectedForDevelopmentContainer);

        assertThat(selectedForDevelopmentContainer.getIssueByKey(SUBTASK_WITH_PARENT_1_KEY), notNullValue());
    }

    @Test
    public void subtaskDroppedFromBacklogToSelectedForDevelopmentHasValidOrder() {
        // for this test we need issues in both columns
        clientUtils.transitionIssue(getIssueKey(5), "4");
        clientUtils.transitionIssue(getIssueKey(7), "4");
        refreshBacklogPage();

        List<String> issueOrder = getIssueKeys();

        Backlog backlog = planModePage.getBacklog();
        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();

        BacklogIssue subtask = backlog.getIssueByKey(SUBTASK_WITH_PARENT_1_KEY);
        waitForRankingCompleteOperation(() -> subtask.addToSprint(selectedForDevelopmentContainer));

        // Expected place of the dropped sub-task is directly below PRO-5 in the overall order.
        List<String> newOrder = moveBelow(issueOrder, SUBTASK_WITH_PARENT_1_KEY, getIssueKey(5));
        assertIssuesOrder(newOrder);
    }

    @Test
    public void subtaskCanBeDroppedAlongWithOtherIssuesFromBacklogToSelectedForDevelopment() throws InterruptedException {
        Backlog backlog = planModePage.getBacklog();
        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();

        BacklogIssue issue = backlog.getIssueByKey(PARENT_WITHOUT_SUBTASK_KEY);
        BacklogIssue subtask = backlog.getIssueByKey(SUBTASK_WITH_PARENT_1_KEY);

        // Both rows are Ctrl-selected, so dragging the sub-task is expected to carry the other
        // issue too.
        issue.selectWithKeyPressed(Keys.CONTROL);
        subtask.selectWithKeyPressed(Keys.CONTROL);
        subtask.addToSprint(selectedForDevelopmentContainer);

        assertThat(selectedForDevelopmentContainer.getIssueByKey(PARENT_WITHOUT_SUBTASK_KEY), notNullValue());
        assertThat(selectedForDevelopmentContainer.getIssueByKey(SUBTASK_WITH_PARENT_1_KEY), notNullValue());
    }

    @Test
    public void testEpicFilterShowsSubTasks() {
        // Builds an epic, a Bug parent linked to it, and a sub-task of that parent that is not
        // itself linked.
        IssueCreateResponse epic = clientUtils.createEpic("PRO", "epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "epic");
        IssueCreateResponse parent = clientUtils.createIssue("Bug", "PRO", "parent");
        IssueCreateResponse subTask = clientUtils.createSubTask(parent.key(), "sub-task");
        clientUtils.addIssueToEpic(parent.key(), ActiveSprintDataSet.EPIC_LINK_CUSTOM_FIELD_ID, epic.key());

        KanbanPlanModePage backlog = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.PROJECT.id).getKanbanPlanMode();

        EpicPanel panel = backlog.getEpicsPanel().toggleEpicColumn();
        // Selecting the epic should show the linked parent and its sub-task, in any order.
        panel.getEpicByKey(epic.key()).select();

        List<String> visibleIssues = backlog.getFilteredIssues().stream().map(BacklogIssue::getKey).collect(Collectors.toList());
        assertThat("Only issue with epic and its sub-task should be visible", visibleIssues, containsInAnyOrder(parent.key(), subTask.key()));

        // The sub-task must stay in the epic-filtered view after moving to another column than its
        // parent.
        backlog.getIssue(subTask.key()).addToKanbanSelectedForDevelopmentColumn(backlog.getKanbanSelectedForDevelopmentContainer());

        List<String> visibleIssuesAfterMoving = backlog.getFilteredIssues().stream().map(BacklogIssue::getKey).collect(Collectors.toList());
        assertThat("Sub-task of issue with epic should be visible even when they are in different columns",
                visibleIssuesAfterMoving,
                containsInAnyOrder(parent.key(), subTask.key()));
    }

    /**
     * Compares the stub's sub-task keys to the list in order, so extra, missing or reordered
     * children fail.
     */
    private void assertIssueParentStubWithChildren(final String parentKey, final List<String> subtasks) {
        IssueParentStub issueParentStub = assertIssueParentStubVisible(parentKey);

        List<String> subtasksNames = issueParentStub.getSubtasks().stream()
                .map(BacklogIssue::getKey)
                .collect(Collectors.toList());

        assertThat(MessageFormat.format("Subtasks of {0} should be visible", parentKey), subtasksNames, is(subtasks));
    }

    /**
     * Waits for the stub to show, then checks that its key and summary match the parent fetched
     * through the backdoor.
     */
    private IssueParentStub assertIssueParentStubVisible(final String parentKey) {
        IssueParentStub issueParentStub = planModePage.getIssueParentStub(parentKey);
        Poller.waitUntilTrue(MessageFormat.format("{0} stub should be visible", parentKey), issueParentStub.isVisible());
        assertThat(MessageFormat.format("{0} key should match", parentKey), issueParentStub.getKey(), is(parentKey));
        assertThat(MessageFormat.format("{0} summary should match", parentKey), issueParentStub.getSummary(),
                is(backdoor().issues().getIssue(parentKey).fields.summary));
        return issueParentStub;
    }

    /**
     * Looks up by number on the current binding, e.g. 13 gives the row for PRO-13.
     */
    private BacklogIssue getIssue(int number) {
        return planModePage.getIssue(getIssueKey(number));
    }

    /**
     * where is the drop target in the UI, and actualWhere is the anchor for the expected list;
     * they differ when a drop is expected to snap past a parent's sub-tasks.
     */
    private void moveIssueAndAssertOrder(String what, String where, String actualWhere, Order order) {
        Backlog backlog = planModePage.getBacklog();
        List<String> issueOrder = getIssueKeys(backlog);

        BacklogIssue issue = backlog.getIssueByKey(what);
        List<String> newIssueOrder;
        if(order == Order.BELOW) {
            issue.reRankBelow(backlog.getIssueByKey(where));
            newIssueOrder = moveBelow(issueOrder, what, actualWhere);
        }
        else {
            issue.reRankAbove(backlog.getIssueByKey(where));
            newIssueOrder = moveAbove(issueOrder, what, actualWhere);
        }
        assertIssuesOrder(newIssueOrder);
    }

    /**
     * Checks the order on screen, then reloads and checks again, so a change that is only on
     * screen and not stored fails.
     */
    private void assertIssuesOrder(List<String> expectedIssueOrder) {
        assertThat(getIssueKeys(), is(expectedIssueOrder));
        refreshBacklogPage();
        List<String> issueOrder = getIssueKeys();
        assertThat(issueOrder, is(expectedIssueOrder));
    }

    private List<String> moveBelow(List<String> issues, String what, String where) {
        return moveInList(issues, what, where, Order.BELOW);
    }

    private List<String> moveAbove(List<String> issues, String what, String where) {
        return moveInList(issues, what, where, Order.ABOVE);
    }

    /**
     * Works on a copy, so the caller's list stays as it was. Example: [A,B,C,D], move A below C:
     * removing A gives [B,C,D], C sits at index 1, BELOW makes it 2, giving [B,C,A,D]. If where is
     * absent, indexOf gives -1; BELOW then inserts at the front and ABOVE throws
     * IndexOutOfBoundsException.
     */
    private List<String> moveInList(List<String> issues, String what, String where, Order order) {
        List<String> newList = new ArrayList<>(issues);
        newList.remove(what);
        int index = newList.indexOf(where);
        if(order == Order.BELOW)
            index++;
        newList.add(index, what);
        return newList;
    }

    /**
     * Reloads the browser page and rebinds planModePage; earlier page objects are not refreshed.
     */
    private void refreshBacklogPage() {
        webDriver.navigate().refresh();
        planModePage = pageBinder.bind(KanbanPlanModePage.class);
    }

    private List<String> getIssueKeys(Backlog backlog) {
        return filterVisibleIssues(backlog.getIssues());
    }

    private List<String> getIssueKeys(SprintContainer sprintContainer) {
        return filterVisibleIssues(sprintContainer.getIssues());
    }

    private List<String> getIssueKeys() {
        return filterVisibleIssues(planModePage.getIssues());
    }

    /**
     * Waits up to the default timeout for each row to be visible and drops rows that stay hidden,
     * such as those filtered out or collapsed, so each hidden row delays the call.
     */
    private List<String> filterVisibleIssues(List<BacklogIssue> issues) {
        return issues.stream()
                .filter(backlogIssue -> backlogIssue.isVisible().byDefaultTimeout())
                .map(BacklogIssue::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the Kanban helpers, keeps every row the scrum page returns without a visibility
     * check.
     */
    private List<String> getIssueKeys(ScrumPlanModePage scrumPlanModePage) {
        return scrumPlanModePage.getIssues().stream()
                .map(BacklogIssue::getKey)
                .collect(Collectors.toList());
    }

    /**
     * The checkpoint is taken before the action, so only a ranking-complete trace raised after it
     * can end the wait.
     */
    private void waitForRankingCompleteOperation(Runnable callable) {
        Tracer tracer = traceContext.checkpoint();
        callable.run();
        traceContext.waitFor(tracer, "jira.software.ranking.complete");
    }
}
