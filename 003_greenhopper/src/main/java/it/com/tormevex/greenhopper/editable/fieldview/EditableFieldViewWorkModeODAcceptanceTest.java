/*
 * Browser test of creating a sub-task from the editable detail view on a board in work mode, run
 * as an admin. prepare switches the shared board to no swimlanes over REST, opens it, and picks
 * the first issue in the pool. The test opens that issue's details, creates a sub-task through the
 * dialog, and checks that the view moves to the new sub-task and that the pool lists it under the
 * right parent. It then reopens the parent and checks its sub-task list.
 */
package it.com.tormevex.greenhopper.editable.fieldview;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.SubTasksSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.SwimlaneStrategy;
import com.atlassian.webdriver.greenhopper.dialog.jira.SubTaskDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.google.inject.Inject;

import java.util.List;

import org.hamcrest.collection.IsCollectionWithSize;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;

/**
 * Test for the editable detail issue dialog in Work Mode.
 */
@Category(OnDemandAcceptanceTest.class)
@Ignore("JDEV-38214")
public class EditableFieldViewWorkModeODAcceptanceTest extends AbstractInlineEditableFieldODAcceptanceTest
{
    private WorkMode workMode;
    private RapidBoardPage board;
    private WorkIssue workIssue;

    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    /**
     * This replaces the base prepare without calling it. The swimlane strategy is set before
     * navigating, so the page loads with it applied and index 0 is taken from a pool without
     * swimlane grouping.
     */
    @Override
    @Before
    @LoginAs(admin = true)
    public void prepare()
    {
        // Show the board without swimlanes
        rapidViewConfigClient.putSwimlaneStrategy(
                createdProjectAndBoard.rapidView.id, SwimlaneStrategy.NO_SWIMLANES);

        board = navigator.gotoRapidBoard(createdProjectAndBoard.rapidView.id.longValue());
        workMode = board.getWorkMode();
        workIssue = board.getPool().getIssueAtIndex(0);
    }

    @Test
    public void testSubTasksSection()
    {
        workIssue.select();
        // The key and id are saved before the sub-task is created, because the view then moves to
        // the new issue and the parent must be found again by key.
        final String parentKey = workIssue.getKey();
        final int parentId = workIssue.getId();
        final EditableDetailsView detailsView = workMode.getDetailsView();
        assertNotNull(detailsView);

        SubTasksSection subTasksSection = detailsView.goToSubTasksSection();
        subTasksSection.ensureInTheViewPort();

        String subtaskSummary = "This is a sub-task!";
        List<SubTasksSection.SubTask> subTasks = subTasksSection.getSubTasks();

        assertThat("Issue starts with no subtasks", subTasks, IsCollectionWithSize.hasSize(0));

        subTasksSection.selectCreateSubTask();
        SubTaskDialog subTaskDialog = board.getJiraDialogs().getSubTaskDialog();

        subTaskDialog.setSummary("This is a sub-task!");
        subTaskDialog.submit();

        // Waits until the view no longer shows the parent key, meaning it has switched to the
        // created sub-task.
        Poller.waitUntilFalse("Selected issue changed", detailsView.waitForIssueKey(parentKey));

        assertThat("Summary is 'This is a sub-task!'", detailsView.getSummaryField().getDisplayedText(),
                is(subtaskSummary));
        // Looks up the shown issue in the pool to check that it is a sub-task whose parent id
        // matches the one saved earlier.
        final WorkIssue currentIssue = board.getPool().getIssueByKey(detailsView.getIssueKey());

        assertThat("Current issue is a subtask", currentIssue.isSubTask(), is(true));
        assertThat("Subtask has correct parent", currentIssue.getParentId(), is(parentId));

        // Reopens the parent's details; the earlier detailsView object is reused to read its
        // sub-task section.
        workMode.getDetailsView(parentKey);
        subTasksSection = detailsView.goToSubTasksSection();
        subTasksSection.ensureInTheViewPort();
        subTasks = subTasksSection.getSubTasks();

        assertThat("Issue has one subtask", subTasks, IsCollectionWithSize.hasSize(1));
        assertThat("Issue has newly created subtask with correct summary", subTasks.get(0).getIssueSummary(), is(subtaskSummary));
    }
}
