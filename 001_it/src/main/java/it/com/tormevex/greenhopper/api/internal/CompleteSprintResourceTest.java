/*
 * Integration tests for editing and completing sprint 3 on the scrum rapid view. SprintClient
 * reads edit models and posts updates, CompleteSprintClient fetches the completion preview and
 * posts the completion, and ClientUtils transitions issues and creates sprints. Each test expects
 * the restored data set's starting state, where parent PRO-9 is finished but its sub-task PRO-11
 * is not, which blocks completion. Several tests change that state through transitions before
 * completing.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CompleteSprintViewModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.EditSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.UpdateSprintRequest;
import com.atlassian.functest.greenhopper.rest.util.JiraDateTimeUtils;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.hamcrest.collection.IsCollectionWithSize;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Restore("active-sprint-data.zip")
public class CompleteSprintResourceTest extends AbstractGreenHopperRestTest
{
    /**
     * The unfinished sub-task and the finished parent that the completion preview reports as
     * offending in the restored data.
     */
    private static final String offendingSubTaskKey = "PRO-11";
    private static final String offendingParentKey = "PRO-9";
    /**
     * Destination ids for incomplete issues in the completion preview: -1 is the backlog and -2 a
     * new sprint, which completion can also be asked to create.
     */
    public static final long BACKLOG_ID = -1;
    public static final long NEW_SPRINT_ID = -2;

    private SprintClient sprintClient;
    private CompleteSprintClient completeSprintClient;
    private ClientUtils clientUtils;

    /**
     * Overrides the base preparation so that all three clients are rebuilt from the environment
     * data before each test.
     */
    @Before
    @Override
    public void prepare()
    {
        super.prepare();

        sprintClient = new SprintClient(getEnvironmentData());
        completeSprintClient = new CompleteSprintClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
    }

    @Test
    public void testGetEditSprintModel()
    {
        final Response<EditSprintModel> response = sprintClient.getEditSprintModel(3L);
        assertOk(response);
        // The returned edit model must describe the requested sprint, id 3.
        assertEquals(3L,response.body.sprint.id.longValue());
    }

    @Test
    public void testGetEditSprintModelWithNonExistingSprintId()
    {
        // 99999 is used as a sprint id absent from the data set, so the lookup must give 404.
        final Response<EditSprintModel> response = sprintClient.getEditSprintModel(99999L);
        assertNotFound(response);
    }

    /**
     * Runs the five update checks in order within one test. Each helper rebuilds its request from
     * the sprint as currently stored, so later steps work from dates already shifted by earlier
     * ones.
     */
    @Test
    public void testUpdateSprint()
    {
        testUpdateSprintName();
        testUpdateSprintStartDate();
        testUpdateSprintEndDate();
        testUpdateSprintSetStartDateAfterEndDate();
        testUpdateSprintSetEndDateBeforeStartDate();
    }

    @Test
    public void testCompleteSprintWithOffendingIssues() throws Exception
    {
        // Before any transition, the preview must list PRO-9 first among finished parents with
        // unfinished sub-tasks.
        final CompleteSprintViewModel completeSprintViewModel = completeSprintClient.getCompleteSprintViewModel(3l, ActiveSprintDataSet.RapidViews.SCRUM.id).body;
        assertFalse(completeSprintViewModel.finishedParentsWithUnfinishedSubtasks.isEmpty());
        assertEquals(completeSprintViewModel.finishedParentsWithUnfinishedSubtasks.get(0), offendingParentKey);

        final Response response = completeSprintClient.postCompleteSprint(3l, ActiveSprintDataSet.RapidViews.SCRUM.id);

        // a finished parent with unfinished sub-tasks makes completion a bad request
        ResponseStatusCodeMatcher.assertBadRequest(response);
    }

    @Test
    public void testCompleteSprintPartiallyCompleteParent() throws Exception
    {
        // After this transition of the parent, the preview must show no offending parents in
        // either direction and count exactly one partially complete issue, and completion then
        // succeeds.
        clientUtils.transitionIssue(offendingParentKey, "3");
        final CompleteSprintViewModel completeSprintViewModel = completeSprintClient.getCompleteSprintViewModel(3l, ActiveSprintDataSet.RapidViews.SCRUM.id).body;
        assertThat("Should be no finished parents with unfinished sub-tasks", completeSprintViewModel.finishedParentsWithUnfinishedSubtasks.isEmpty(), is(true));
        assertThat("Should be no unfinished parents with finished sub-tasks", completeSprintViewModel.unfinishedParentsWithFinishedSubtasks.size(), is(0));
        assertThat("Should be one partially complete parent issue", completeSprintViewModel.partiallyCompleteIssues, is(1L));
        // Post Completion will succeed
        assertOk(completeSprintClient.postCompleteSprint(3L, ActiveSprintDataSet.RapidViews.SCRUM.id));
    }

    @Test
    public void testCompleteSprintWithFutureSprintChoices() throws Exception
    {
        // Transitioning the sub-task clears the blocking case, and the extra future sprint adds a
        // third destination.
        clientUtils.transitionIssue(offendingSubTaskKey, "5");
        final Long SprintId = clientUtils.createSprint("aNewSprint", ActiveSprintDataSet.RapidViews.SCRUM.id).id;
        final CompleteSprintViewModel completeSprintViewModel = completeSprintClient.getCompleteSprintViewModel(3L, ActiveSprintDataSet.RapidViews.SCRUM.id).body;
        // Backlog is the default; the three destinations are the backlog (-1), a new sprint (-2)
        // and the sprint just created.
        assertThat(completeSprintViewModel.defaultIncompleteIssueDestination.id, is(BACKLOG_ID));
        assertThat(completeSprintViewModel.incompleteIssueDestinations, IsCollectionWithSize.hasSize(3));
        List<Long> destinationIds = completeSprintViewModel.incompleteIssueDestinations.stream().map(destination -> destination.id).collect(Collectors.toList());

        assertThat(destinationIds, hasItem(BACKLOG_ID));
        assertThat(destinationIds, hasItem(NEW_SPRINT_ID));
        assertThat(destinationIds, hasItem(SprintId));

        // Post Completion will succeed
        assertOk(completeSprintClient.postCompleteSprint(3L, ActiveSprintDataSet.RapidViews.SCRUM.id));
    }

    @Test
    public void testCompleteSprintWithCreateNewSprint()
    {
        // transit one issue to Done
        clientUtils.transitionIssue(offendingSubTaskKey, "5");
        final CompleteSprintViewModel completeSprintViewModelBeforeFinishSprint = completeSprintClient.getCompleteSprintViewModel(3L, ActiveSprintDataSet.RapidViews.SCRUM.id).body;
        // With no other future sprint, only the backlog and new-sprint destinations are offered.
        assertThat(completeSprintViewModelBeforeFinishSprint.incompleteIssueDestinations, IsCollectionWithSize.hasSize(2));
        // create a new sprint with name "Sprint 4"
        assertOk(completeSprintClient.postCompleteSprint(3L, ActiveSprintDataSet.RapidViews.SCRUM.id, NEW_SPRINT_ID));
        final CompleteSprintViewModel completeSprintViewModelAfterFinishSprint =
            completeSprintClient.getCompleteSprintViewModel(3L, ActiveSprintDataSet.RapidViews.SCRUM.id).body;
        assertThat(completeSprintViewModelAfterFinishSprint.incompleteIssueDestinations, IsCollectionWithSize.hasSize(3));
        assertThat(completeSprintViewModelAfterFinishSprint.incompleteIssueDestinations, hasItem(
                Matchers.hasProperty("name", Matchers.equalTo("Sprint 4"))));
    }

    @Test
    public void testCompleteSprintAfterTransitioningOffendingIssue() throws Exception
    {
        // The sub-task transition alone is enough to make completion succeed.
        clientUtils.transitionIssue(offendingSubTaskKey, "5");
        final CompleteSprintViewModel completeSprintViewModel = completeSprintClient.getCompleteSprintViewModel(3L, ActiveSprintDataSet.RapidViews.SCRUM.id).body;
        assertTrue(completeSprintViewModel.finishedParentsWithUnfinishedSubtasks.isEmpty());
        assertOk(completeSprintClient.postCompleteSprint(3l, ActiveSprintDataSet.RapidViews.SCRUM.id));
    }

    private void testUpdateSprintName()
    {
        UpdateSprintRequest updateSprintRequest = createUpdateSprintRequest(3L);
        updateSprintRequest.name = "updated sprint name";

        final Response<SprintModel> response = sprintClient.updateSprint(3L, updateSprintRequest);
        assertOk(response);
        assertEquals(updateSprintRequest.name, response.body.name);
    }

    private void testUpdateSprintStartDate()
    {
        UpdateSprintRequest updateSprintRequest = createUpdateSprintRequest(3L);
        // Moves the stored start date one day later; the response must echo the new value.
        updateSprintRequest.startDate = JiraDateTimeUtils.addDay(updateSprintRequest.startDate);

        final Response<SprintModel> response = sprintClient.updateSprint(3L, updateSprintRequest);
        assertOk(response);
        assertEquals(updateSprintRequest.startDate, response.body.startDate);
    }

    private void testUpdateSprintEndDate()
    {
        UpdateSprintRequest updateSprintRequest = createUpdateSprintRequest(3L);
        // Moves the stored end date one day later; the response must echo it.
        updateSprintRequest.endDate = JiraDateTimeUtils.addDay(updateSprintRequest.endDate);

        final Response<SprintModel> response = sprintClient.updateSprint(3L, updateSprintRequest);
        assertOk(response);
        assertEquals(updateSprintRequest.endDate, response.body.endDate);
    }

    private void testUpdateSprintSetStartDateAfterEndDate()
    {
        UpdateSprintRequest updateSprintRequest = createUpdateSprintRequest(3L);
        // A start date one day after the end date must be refused with 400.
        updateSprintRequest.startDate = JiraDateTimeUtils.addDay(updateSprintRequest.endDate);

        final Response<SprintModel> response = sprintClient.updateSprint(3L, updateSprintRequest);
        assertBadRequest(response);
    }

    private void testUpdateSprintSetEndDateBeforeStartDate()
    {
        UpdateSprintRequest updateSprintRequest = createUpdateSprintRequest(3L);
        // An end date one day before the start date must be refused with 400.
        updateSprintRequest.endDate = JiraDateTimeUtils.removeDay(updateSprintRequest.startDate);

        final Response<SprintModel> response = sprintClient.updateSprint(3L, updateSprintRequest);
        assertBadRequest(response);
    }


    /**
     * Copies name, dates and goal from the stored sprint, so each caller changes only the one
     * field it overwrites and sends the rest unchanged.
     */
    private UpdateSprintRequest createUpdateSprintRequest(final Long sprintId)
    {
        final Response<EditSprintModel> actualSprintModelResponse = sprintClient.getEditSprintModel(sprintId);

        UpdateSprintRequest updateSprintRequest = new UpdateSprintRequest();
        updateSprintRequest.name = actualSprintModelResponse.body.sprint.name;
        updateSprintRequest.startDate = actualSprintModelResponse.body.sprint.startDate;
        updateSprintRequest.endDate = actualSprintModelResponse.body.sprint.endDate;
        updateSprintRequest.goal = actualSprintModelResponse.body.sprint.goal;

        return updateSprintRequest;
    }

}
