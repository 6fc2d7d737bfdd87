/*
 * Web tests of Scrum and Kanban boards whose filter spans all projects, "ORDER BY Rang ASC",
 * rather than one project. prepare builds REST clients from the environment data and creates a
 * Scrum board that most tests open in plan mode, and tearDown deletes it. The tests rank backlog
 * issues, run a sprint from creation to completion, and drag issues into an epic and a version
 * made over REST. The Kanban test creates and removes its own board to release a version, and
 * doSprintWork does the card move needed between starting and completing a sprint.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.VersionsClient;
import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Epic;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Sprint;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Version;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.VersionsPanel;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.dialog.ReleaseIssuesDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class NonSpecificProjectFilterTest extends AbstractGreenHopperWebTest
{

    // test data
    private ClientUtils clientUtils;
    /**
     * Set in prepare from the environment data, not by injection.
     */
    private RapidViewClient rapidViewClient;
    private VersionsClient versionsClient;
    /**
     * Id of the Scrum board made in prepare, and the board that tearDown removes.
     */
    private Long boardId;

    /**
     * Used only to wait for and dismiss the release success message.
     */
    @Inject
    private GlobalMessageHandler globalMessageHandler;

    @Inject
    private AUIFlags flags;

    @Override
    public void prepare()
    {
        // The parent's setup runs first, so the environment data is ready for the clients.
        super.prepare();
        // set up data required by all tests
        clientUtils = new ClientUtils(getEnvironmentData());
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        versionsClient = new VersionsClient(getEnvironmentData());
        // create a board that uses a filter over all projects
        boardId = rapidViewClient.createScrumBoardWithFilter("ORDER BY Rang ASC", "admin");
    }

    /**
     * Deletes only the board stored in the boardId field.
     */
    @Override
    @After
    public void tearDown()
    {
        // delete the board
        rapidViewClient.deleteView(boardId);
    }

    @Test
    public void testRankingIssues()
    {
        // Opens the shared Scrum board's plan mode.
        final ScrumPlanModePage planMode = prepareScrumPlanMode("scrum-board", boardId);

        List<BacklogIssue> issues = planMode.getBacklog().getIssues();

        // test send to top of backlog
        BacklogIssue issue = issues.get(issues.size() - 1);
        // The key is read before the move, so the issue can be found at its new position
        // afterwards.
        String issueKey = issue.getKey();
        issue.select().activateContextMenu().getSendToTopOfBacklogAction().click();
        // Waits until the moved issue is selected again before the list is re-read.
        issue.ensureIsSelected();

        issues = planMode.getBacklog().getIssues();
        // The list is fetched again, because the earlier list reflects the order before the move.
        Assert.assertEquals("Expected issue[key=" + issueKey + "] byOffset be at the top of the backlog", issues.get(0).getKey(), issueKey);

        // test send to bottom of backlog
        issue = issues.get(0);
        issueKey = issue.getKey();
        issue.select().activateContextMenu().getSendToBottomOfBacklogAction().click();
        issue.ensureIsSelected();

        issues = planMode.getBacklog().getIssues();
        // After being sent to the bottom, the issue must be the last one in the freshly read list.
        Assert.assertEquals("Expected issue[key=" + issueKey + "] byOffset be at the bottom of the backlog", issues.get(issues.size() - 1).getKey(), issueKey);
    }

    @Test
    @EnableAUIFlags
    public void testStartingAndCompletingSprint()
    {
        final ScrumPlanModePage planMode = prepareScrumPlanMode("scrum-board", boardId);
        // Closes flags from page load so they do not cover the sprint controls.
        flags.closeAllFlags();

        // create a sprint from the UI
        final Sprint newSprint = planMode.createNewSprint();

        // move 3 issues to the sprint
        newSprint.addIssuesByRightClick(3, planMode.getBacklog());
        // Exactly the three issues moved by right-click should be counted in the future sprint.
        Assert.assertThat("Issues should have been added to sprint",
                planMode.getFutureSprint(newSprint.getId()).issueCount(), CoreMatchers.is(3));

        // go to the work mode
        final WorkMode workMode = newSprint.start();

        // transition an issue

        doSprintWork(workMode);

        // The sprint can only be completed after it has been started and one issue moved.
        workMode.completeSprint(newSprint.getId());

        // After completion the page is expected to switch to report mode, which is polled for.
        Poller.waitUntilTrue("Should be on report mode", pageTypeDetector.isReportMode());
    }

    @Test
    @EnableAUIFlags
    public void testAddingIssuesIntoEpic()
    {
        // The epic is created over REST in the "FULL" project before the page loads, so it already
        // appears in the epics panel.
        final IssueCreateResponse epicCreateResponse = clientUtils.createEpic("FULL", "Test Epic", DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "Test Epic");
        final ScrumPlanModePage planMode = prepareScrumPlanMode("scrum-board", boardId);
        flags.closeAllFlags();


        // Opens the epics panel and then looks up the new epic by its key.
        final Epic epic = planMode.getEpicsPanel().toggleEpicColumn().getEpicByKey(epicCreateResponse.key());

        epic.expand();

        // A new epic starts with no issues, so the later count of "1" comes only from the drag.
        Assert.assertThat("Epic should not contain any issues", epic.getIssueCount(), CoreMatchers.is(0));

        // Try to drag issue on epic
        epic.addIssueByDragging(planMode.getBacklogColumn(), planMode.getBacklog().getFirstUnresolvedIssue());

        // The count is compared as the string "1" and polled until the drop is reflected.
        Poller.waitUntilEquals("Issue should have been added to epic", "1", epic.getTimedIssueCount());

    }

    @Test
    @EnableAUIFlags
    public void testAddingIssuesIntoVersion()
    {
        final VersionModel model = new  VersionModel();
        // The version is placed in the full project, which the board's all-projects filter covers.
        model.projectId = DefaultDataSet.Projects.FULL_PROJECT_ID;
        model.name = "Test Version";

        Response<VersionModel> response = versionsClient.postVersion(model);
        // The server-assigned id taken from the response body is later used to find the version in
        // the panel.
        final Long versionId = response.body.id;

        final ScrumPlanModePage planMode = prepareScrumPlanMode("scrum-board", boardId);
        flags.closeAllFlags();

        final VersionsPanel versionsPanel = planMode.getVersionsPanel();

        // The panel is expanded before the version is looked up by id.
        versionsPanel.expand();

        final Version version = versionsPanel.getVersionById(versionId);

        version.expand();

        Assert.assertThat("Version should not contain any issues", version.getIssueCount(), CoreMatchers.is(0));

        // Try to drag issue on version
        version.addIssueByDragging(planMode.getBacklogColumn(), planMode.getBacklog().getFirstUnresolvedIssue());

        // Polled as text until the dragged issue is counted in the version.
        Poller.waitUntilEquals("Issue should have been added to version", "1", version.getTimedIssueCount());
    }

    @Test
    @EnableAUIFlags
    public void testReleasingNewVersionFromKanban()
    {
        // A separate Kanban board with the same filter. This local boardId hides the field, so
        // tearDown still deletes the Scrum board, and this method deletes its own board at the
        // end.
        final Long boardId = rapidViewClient.createKanbanBoardWithFilter("ORDER BY Rang ASC", "admin");
        final WorkMode workMode = prepareWorkMode("kanban-board", boardId);

        // Transition an unresolved issue
        String issueKey = workMode.getPool().getFirstUnresolvedNonSubtask().getKey();
        // Moves the issue over REST with transition "5", the same id doSprintWork passes when
        // dragging. It is done outside the page, so the board is bound afresh below.
        clientUtils.transitionIssue(issueKey, "5");

        final RapidBoardPage board = navigator.bind(RapidBoardPage.class);
        flags.closeAllFlags();
        final ReleaseIssuesDialog dialog = board.openReleaseDialog();

        // The current time in milliseconds makes each run's release name different, for example
        // "Release Test 1 " followed by that number.
        Long netTime = System.currentTimeMillis();
        
        dialog.typeReleaseName("Release Test 1 " + netTime.toString());
        dialog.clickSubmitButton();

        // Waits for the success message and dismisses it before the Kanban board is deleted.
        globalMessageHandler.waitForSuccessMessageAndDismiss("Should have seen release success message", "Versions created and released successfully");
        rapidViewClient.deleteView(boardId);
    }

    /**
     * Drags the first issue of the pool into the third column (index 2) of the first swimlane with
     * transition "5". This gives the sprint some progress before it is completed.
     */
    private void doSprintWork(WorkMode workMode)
    {
        final Pool pool = workMode.getPool();
        final WorkIssue issue = pool.getIssueAtIndex(0);
        final IssueColumn targetIssueColumn = pool.getSwimlanes().get(0).getIssueColumns().get(2);

        targetIssueColumn.dragAndDropIssueToResolveOrClose(issue, "5");
    }

}
