/*
 * Runs the board's combined transition-and-rank REST call against a fresh kanban project with
 * sample data, created in setup and deleted in teardown so that no test sees another's status or
 * column changes. Each test builds a request through a helper that resolves the target column id
 * from the board's live column configuration, with index 0 used as the backlog column and index 2
 * as the forward column. The tests cover an unknown issue key, one issue with one matching status,
 * several issues moved together, and a column holding two statuses. In that last case the server
 * returns the candidate transitions instead of moving the issue.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.WorkflowClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.IssueTransitionAndRankServiceData;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.stream.Collectors;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

/**
 * Restores the shared instance data before the class runs; the kanban project used by the tests is
 * still created per test in setup.
 */
@Restore("test-data.zip")
public class IssueTransitionAndRankRestTest extends AbstractGreenHopperRestTest
{
    @Inject
    private WelcomeClient welcomeClient;

    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    @Inject
    private WorkflowClient workflowClient;

    @Inject
    private KanbanPlanModeResourceClient kanbanPlanModeResourceClient;

    @Inject
    private RapidViewClient rapidViewClient;

    /**
     * Built by hand in setup from the environment data rather than injected, so it only exists
     * after setup has run.
     */
    private RapidBoardClient rapidBoardClient;

    /**
     * Board id and project key of the project made in setup; teardown relies on both to remove it
     * again.
     */
    private long currentBoardId;

    private String currentProjectKey;

    @Before
    public void setup()
    {
        // Creates a kanban project with sample issues and no existing key clash; assertOk fails
        // the test if creation does not succeed, so later steps can assume the board exists.
        rapidBoardClient = new RapidBoardClient(getEnvironmentData());
        // Create a separate kanban project with sample data for each test
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Another kanban project")
                .withKey("AKP")
                .withLead("admin")
                .withPreset("kanban")
                .withSampleData(true)
                .build();
        final CreatedProjectAndBoard createdProjectAndBoard = assertOk(welcomeClient.putCreateProject(request));
        currentBoardId = createdProjectAndBoard.rapidView.id;
        currentProjectKey = createdProjectAndBoard.project.key;
        // Converts the new board to the kanban plan mode before any test issues requests against
        // it.
        kanbanPlanModeResourceClient.autoConvertKanPlan(currentBoardId);
    }

    @After
    public void tearDown()
    {
        // Deletes the board before the project so that nothing is left pointing at a removed
        // project.
        rapidViewClient.deleteView(currentBoardId);
        backdoor().project().loginAs("admin").deleteProject(currentProjectKey);
    }

    @Test
    public void invalidIssueOutcomeReturnsError()
    {
        IssueTransitionAndRankServiceData.TransitionAndRankRequest transitionAndRankRequest =
        createTransitionAndRankRequestWithIssueKeys(false, "Issue that doesn't exist");
        Response<IssueTransitionAndRankServiceData.TransitionAndRankResult> transitionAndRankResultResponse =
                rapidBoardClient.transitionAndRank(transitionAndRankRequest);
        // An unknown key fails the whole request with status 400 and the message in the first
        // error entry, rather than returning a partial result.
        assertThat(transitionAndRankResultResponse.statusCode, equalTo(400));
        assertThat(transitionAndRankResultResponse.entity.errorMessages.get(0), equalTo("Issue Does Not Exist"));
    }

    @Test
    public void transitioningSingleIssueWithSingleTransitionWillTransitionSuccessfully()
    {
        IssueTransitionAndRankServiceData.TransitionAndRankRequest transitionAndRankRequest =
                createTransitionAndRankRequestWithIssueKeys(false, "AKP-1");
        Response<IssueTransitionAndRankServiceData.TransitionAndRankResult> transitionAndRankResultResponse =
                rapidBoardClient.transitionAndRank(transitionAndRankRequest);
        // Column index 2 of the sample board maps a single status, so the server can move AKP-1
        // directly and has no choice to offer back.
        assertThat(transitionAndRankResultResponse.statusCode, equalTo(200));
        IssueTransitionAndRankServiceData.TransitionAndRankResult transitionAndRankResult =
                transitionAndRankResultResponse.body;
        assertThat(transitionAndRankResult.issuesWereTransitioned, is(true));
        assertThat(transitionAndRankResult.possibleTransitions.size(), is(0));
        // contains requires the list to be exactly AKP-1, so any other issue reported as updated
        // also fails the check.
        assertThat(transitionAndRankResult
                .updatedIssues
                .stream()
                .map(issue -> issue.key)
                .collect(Collectors.toList()),
                contains("AKP-1"));
    }

    @Test
    public void transitioningSingleIssueWithMultipleTransitionsHasResponseWithCorrectTransitions()
    {
        // Puts a second status into column 0, so a move into that column now has two target
        // statuses.
        createNewStatusAndAddToColumnIndex("Another Backlog Status", 0);
        IssueTransitionAndRankServiceData.TransitionAndRankRequest transitionAndRankRequest =
                createTransitionAndRankRequestWithIssueKeys(true, "AKP-2");
        Response<IssueTransitionAndRankServiceData.TransitionAndRankResult> transitionAndRankResultResponse =
                rapidBoardClient.transitionAndRank(transitionAndRankRequest);
        assertThat(transitionAndRankResultResponse.statusCode, equalTo(200));
        IssueTransitionAndRankServiceData.TransitionAndRankResult transitionAndRankResult =
                transitionAndRankResultResponse.body;
        // With two candidate statuses the server does not guess: nothing is transitioned and both
        // options come back for the client to choose from.
        assertThat(transitionAndRankResult.issuesWereTransitioned, is(false));
        assertThat(transitionAndRankResult.possibleTransitions.size(), is(2));
    }

    @Test
    public void transitioningMultipleIssuesWithTheSameSingleTransitionEachWillTransitionSuccessfully()
    {
        RapidListConfig rapidListConfig = rapidViewConfigClient.getEditModel(currentBoardId).body.rapidListConfig;
        // Reads the count of the first status in column 2 before the move, so the final check
        // measures only the change this request made.
        Long issuesWithSelectedForDevelopmentStatus = rapidListConfig.mappedColumns.get(2).mappedStatuses.get(0).issueCount;
        IssueTransitionAndRankServiceData.TransitionAndRankRequest transitionAndRankRequest =
                createTransitionAndRankRequestWithIssueKeys(false, "AKP-1", "AKP-3", "AKP-4");
        Response<IssueTransitionAndRankServiceData.TransitionAndRankResult> transitionAndRankResultResponse =
                rapidBoardClient.transitionAndRank(transitionAndRankRequest);
        assertThat(transitionAndRankResultResponse.statusCode, equalTo(200));
        IssueTransitionAndRankServiceData.TransitionAndRankResult transitionAndRankResult =
                transitionAndRankResultResponse.body;
        assertThat(transitionAndRankResult.issuesWereTransitioned, is(true));
        assertThat(transitionAndRankResult.possibleTransitions.size(), is(0));
        assertThat(transitionAndRankResult
                .updatedIssues
                .stream()
                .map(issue -> issue.key)
                .collect(Collectors.toList()),
                containsInAnyOrder("AKP-1", "AKP-3", "AKP-4"));
        rapidListConfig = rapidViewConfigClient.getEditModel(currentBoardId).body.rapidListConfig;
        // Three keys were sent, so the count must grow by exactly 3, for example from 2 to 5. This
        // only holds if none of the three was already in that status.
        assertThat(rapidListConfig.mappedColumns.get(2).mappedStatuses.get(0).issueCount, is(issuesWithSelectedForDevelopmentStatus + 3));
    }

    /**
     * isAddToBacklog picks column 0, otherwise column 2. Each getColumnId call fetches the board
     * configuration again, so the column ids always reflect any earlier changes made in the same
     * test.
     */
    private IssueTransitionAndRankServiceData.TransitionAndRankRequest createTransitionAndRankRequestWithIssueKeys(
            boolean isAddToBacklog, String... issueKeys)
    {
        IssueTransitionAndRankServiceData.TransitionAndRankRequest transitionAndRankRequest =
                new IssueTransitionAndRankServiceData.TransitionAndRankRequest();
        transitionAndRankRequest.rapidViewId = currentBoardId;
        transitionAndRankRequest.issueKeys = Lists.newArrayList(issueKeys);
        transitionAndRankRequest.targetColumn = isAddToBacklog ? getColumnId(0) : getColumnId(2);
        return transitionAndRankRequest;
    }

    /**
     * Creates the status, then takes the first unmapped status in the configuration on the
     * assumption that it is the new one. It moves that status into the given column and saves the
     * whole list configuration back. The closing assertion checks that the column gained exactly
     * one status, so a save that drops or duplicates mappings fails here.
     */
    private Status createNewStatusAndAddToColumnIndex(String newStatusName, int columnIndex)
    {
        workflowClient.postCreateStatus(currentBoardId, newStatusName);
        RapidListConfig rapidListConfig = rapidViewConfigClient.getEditModel(currentBoardId).body.rapidListConfig;
        int numStatusesInColumnIndex = rapidListConfig.mappedColumns.get(columnIndex).mappedStatuses.size();
        Status newStatus = rapidListConfig.unmappedStatuses.get(0);
        rapidListConfig.unmappedStatuses.remove(0);
        rapidListConfig.mappedColumns.get(columnIndex).mappedStatuses.add(newStatus);
        RapidListConfig newRapidListConfig = rapidViewConfigClient.putRapidListConfig(rapidListConfig);
        assertThat(newRapidListConfig.mappedColumns.get(columnIndex).mappedStatuses.size(), is(numStatusesInColumnIndex + 1));
        return newStatus;
    }

    /**
     * Turns a column's position into its server id; an index past the last column throws
     * IndexOutOfBoundsException.
     */
    private Long getColumnId(int columnIndex)
    {
        RapidListConfig rapidListConfig = rapidViewConfigClient.getEditModel(currentBoardId).body.rapidListConfig;
        return rapidListConfig.mappedColumns.get(columnIndex).id;
    }
}
