/*
 * Integration tests for the REST endpoints that preview and perform reopening a completed sprint
 * on one rapid board. Each test builds its own issues and sprints with unique names. It moves them
 * through start, complete and resolve steps with the private helpers, then reads a preview of the
 * reopen. The preview's counts sort the sprint's issues into three groups: moved back, still in
 * another active sprint, or completed in another sprint. Some tests then post the reopen and check
 * how many issues the sprint holds again.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.SprintGreenhopperClient;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ReopenSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.ReopenSprintViewModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.rest.v2.issue.IssueBean;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestApiTest;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotBad;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

/**
 * Tests rest api to reopen a completed sprint if it is necessary to redo some work
 *
 */
@RestoreOnce ("test-data.zip")
public class ReopenSprintFeatureTest extends AbstractGreenHopperRestApiTest
{
    // Board that every sprint create, complete and reopen request is sent to, so all sprints in
    // these tests belong to it.
    private static final Long RAPID_BOARD_ID = DefaultDataSet.RapidViews.ASD.id;

    private TransitionsClient transitionsClient;
    private FeaturesClient featuresClient;
    private SprintGreenhopperClient greenhopperClient;
    private ReopenSprintClient reopenSprintClient;
    private CompleteSprintClient completeSprintClient;


    // Runs before each test as admin. Turning on parallel sprints lets tests such as
    // canOnlyBringPartialListOfIssuesBackToTheReopenedSprint start a second sprint (s9) while
    // another (s8) is still active.
    @Before
    public void setUp()
    {
        backdoor().usersAndGroups().loginAs("admin");
        transitionsClient = new TransitionsClient(new TestKitLocalEnvironmentData());
        greenhopperClient = new SprintGreenhopperClient(getEnvironmentData());
        reopenSprintClient = new ReopenSprintClient(getEnvironmentData());
        completeSprintClient = new CompleteSprintClient(getEnvironmentData());
        featuresClient = new FeaturesClient(getEnvironmentData());
        featuresClient.putParallelSprintsToggle(true);
    }

    // Trace: the issue goes through s5, then s6, is resolved while in s6, and s6 is completed. Its
    // completion belongs to s6, so the preview for s5 counts it as completed elsewhere and moves
    // nothing back.
    @Test
    public void cannotReopenSprintWhenOneOfItsIssueHasBeenCompletedInAnotherSprint()
    {
        final String completeIssueKey = createIssue("Complete Issue");
        SprintModel sprint1 = createAndStartSprintWithIssues("s5", completeIssueKey);

        completeSprint(sprint1.id);

        final SprintModel sprint2 = createAndStartSprintWithIssues("s6", completeIssueKey);

        resolveIssue(completeIssueKey);

        completeSprint(sprint2.id);

        // Only the preview is fetched; the sprint is never actually reopened in this test.
        final ReopenSprintViewModel response = tryReopenSprint(sprint1.id);

        assertThat("There are no issues to be moved back", response.issuesMovedBack, is(0L));
        assertThat("These's one issue completed in other sprint", response.completedIssuesNotMovedBack, is(1L));
    }

    // A single unresolved issue whose last sprint is s1 is counted as moved back, and the sprint's
    // issue search then returns it.
    @Test
    public void reopenSprintWhichContainsOnlyIncompleteIssues()
    {
        final String incompleteIssueKey = createIssue("Incomplete Issue");
        final SprintModel sprint1 = createAndStartSprintWithIssues("s1", incompleteIssueKey);

        completeSprint(sprint1.id);

        final ReopenSprintViewModel response = tryReopenSprint(sprint1.id);

        assertThat("One issue will be moved back", response.issuesMovedBack, is(1L));

        // Reads the sprint's issues with all pages requested, so total reflects every issue in the
        // sprint rather than one page.
        final SearchResultsBean issues = sprintClient().getIssues(sprint1.id, PageQueryParams.all()).body;
        assertThat("Incomplete issue is moved back to reopened sprint", issues.total, is(1));
    }

    // Trace: s7 holds three issues and is completed. One issue is then started in s8, which stays
    // active. Another is started in s9, resolved and completed there. Only the untouched issue is
    // left to return, giving counts of 1, 1 and 1.
    @Test
    public void canOnlyBringPartialListOfIssuesBackToTheReopenedSprint() throws Exception
    {
        final String issueMovedBack = createIssue("Issue moved back");
        final String issueInAnotherActiveSprint = createIssue("Issue in another active sprint");
        final String issueCompletedInAnotherSprint = createIssue("Issue completed in another sprint");

        final SprintModel sprint1 = createAndStartSprintWithIssues("s7", issueMovedBack, issueInAnotherActiveSprint, issueCompletedInAnotherSprint);
        completeSprint(sprint1.id);

        // The returned sprint is not kept, because s8 only needs to stay active to hold its issue.
        createAndStartSprintWithIssues("s8", issueInAnotherActiveSprint);
        SprintModel sprint3 = createAndStartSprintWithIssues("s9", issueCompletedInAnotherSprint);

        resolveIssue(issueCompletedInAnotherSprint);

        completeSprint(sprint3.id);

        final ReopenSprintViewModel response = tryReopenSprint(sprint1.id);

        assertThat("One issue is part of another active sprint", response.incompleteIssuesNotMovedBack, is(1L));
        assertThat("One issue has been completed in another sprint", response.completedIssuesNotMovedBack, is(1L));
        assertThat("One issue will be moved to backlog", response.issuesMovedBack, is(1L));

        // Posts the real reopen after the preview; the response body is not checked, only the
        // resulting sprint contents.
        reopenSprint(sprint1.id);

        final SearchResultsBean issues = sprintClient().getIssues(sprint1.id, PageQueryParams.all()).body;
        assertThat("Incomplete issue is moved back to reopened sprint", issues.total, is(1));
    }

    // The issue is resolved after s10 completes but joins no other sprint, so s10 stays its latest
    // sprint and the preview still counts it as moved back.
    @Test
    public void reopenSprintWillBringAlsoIssuesCompletedAfterTheMistakenCompleteSprintButTheReopeningSprintIsStillTheMostRecentSprintOfThem()
    {
        final String issueCompletedAfterCompletingSprint = createIssue("Issue completed after completing sprint");
        final SprintModel sprint1 = createAndStartSprintWithIssues("s10", issueCompletedAfterCompletingSprint);
        completeSprint(sprint1.id);

        resolveIssue(issueCompletedAfterCompletingSprint);

        final ReopenSprintViewModel response = tryReopenSprint(sprint1.id);

        assertThat("One issue will be moved to backlog", response.issuesMovedBack, is(1L));

        reopenSprint(sprint1.id);

        final SearchResultsBean issues = sprintClient().getIssues(sprint1.id, PageQueryParams.all()).body;
        assertThat("Incomplete issue is moved back to reopened sprint", issues.total, is(1));
    }

    // Unlike the previous test, the issue passes through s12 after s11, so s11 is no longer its
    // latest sprint and its later resolution counts as completed in another sprint.
    @Test
    public void reopenSprintWillNotBringBackIssueWhichIsCompletedAfterSprintCompleteAndItsMostRecentSprintIsNotTheOneToBeReopened()
    {
        String issueNotMovedBack = createIssue("Issue is completed after Sprint X complete, and its recent sprint is not Sprint X, which is the one we're trying to reopen");
        final SprintModel sprint1 = createAndStartSprintWithIssues("s11", issueNotMovedBack);
        completeSprint(sprint1.id);
        final SprintModel sprint2 = createAndStartSprintWithIssues("s12", issueNotMovedBack);
        completeSprint(sprint2.id);
        resolveIssue(issueNotMovedBack);

        final ReopenSprintViewModel response = tryReopenSprint(sprint1.id);

        assertThat("One issue has been completed in another sprint", response.completedIssuesNotMovedBack, is(1L));
    }

    // One issue is resolved before s2 is completed, so both of the sprint's issues were finished
    // or left inside s2 itself and both are expected back.
    @Test
    public void reopenSprintWhichContainsBothCompleteAndIncompleteIssues()
    {
        final String incompleteIssueKey = createIssue("Incomplete Issue");
        final String completeIssueKey = createIssue("Complete Issue");
        final SprintModel sprint1 = createAndStartSprintWithIssues("s2", incompleteIssueKey, completeIssueKey);

        resolveIssue(completeIssueKey);

        completeSprint(sprint1.id);

        final ReopenSprintViewModel response = tryReopenSprint(sprint1.id);

        // Expects 2 because the issue resolved inside s2 is brought back along with the incomplete
        // one.
        assertThat("One issue will be moved to backlog", response.issuesMovedBack, is(2L));

        reopenSprint(sprint1.id);

        final SearchResultsBean issues = sprintClient().getIssues(sprint1.id, PageQueryParams.all()).body;
        assertThat("Incomplete issue is moved back to reopened sprint", issues.total, is(2));
        // get() throws NoSuchElementException if a key is absent from the search, which would fail
        // the test before the status checks.
        IssueBean incompleteIssue = issues.issues.stream().filter(i -> incompleteIssueKey.equals(i.getKey())).findFirst().get();
        IssueBean completeIssue = issues.issues.stream().filter(i -> completeIssueKey.equals(i.getKey())).findFirst().get();

        // Issue fields come back as untyped maps, so the status is reached through its "name"
        // entry. This throws if the status field is missing or shaped otherwise.
        final String incompleteIssueState = (String) ((Map<String, Object>) incompleteIssue.getFields().get("status")).get("name");
        final String completeIssueState = (String) ((Map<String, Object>) completeIssue.getFields().get("status")).get("name");

        // Reopening returns issues with their statuses unchanged: the untouched issue stays Open
        // and the one transitioned through resolveIssue reads Closed.
        assertThat("There is 1 incomplete issue", incompleteIssueState, is("Open"));
        assertThat("There is 1 complete issue", completeIssueState, is("Closed"));
    }

    // The issue is left in s4, which stays active, so the preview for s3 reports it as held by
    // another active sprint.
    @Test
    public void cannotReopenSprintWhenOneOfItsIssueIsInAnotherActiveSprint()
    {
        final String incompleteIssueKey = createIssue("Incomplete Issue");
        final SprintModel sprint1 = createAndStartSprintWithIssues("s3", incompleteIssueKey);

        completeSprint(sprint1.id);

        createAndStartSprintWithIssues("s4", incompleteIssueKey);

        final ReopenSprintViewModel response = tryReopenSprint(sprint1.id);

        assertThat("One issue is part of another active sprint", response.incompleteIssuesNotMovedBack, is(1L));
    }

    // Read-only: returns the reopen preview counts for the sprint on this board without changing
    // it.
    private ReopenSprintViewModel tryReopenSprint(Long sprintId)
    {
        return reopenSprintClient.getReopenSprintViewModel(sprintId, RAPID_BOARD_ID).body;
    }

    // Performs the reopen on this board and returns the response body.
    private ReopenSprintClient.ReopenSprintResponse reopenSprint(Long sprintId)
    {
        return reopenSprintClient.postReopenSprint(sprintId, RAPID_BOARD_ID).body;
    }

    // Completes the sprint through the REST client; the response is not inspected here.
    private void completeSprint(Long sprintId)
    {
        completeSprintClient.postCompleteSprint(sprintId, RAPID_BOARD_ID);
    }

    // Creates a sprint on the board with the given issues and starts it, returning the created
    // sprint so tests can use its id.
    private SprintModel createAndStartSprintWithIssues(String sprintName, String... issueKeys)
    {
        return clientUtils().createAndStartSprint(sprintName, RAPID_BOARD_ID, issueKeys);
    }

    // Creates an issue in the project keyed EMPTY and returns its key for adding to sprints.
    private String createIssue(String summary)
    {
        return backdoor().issues().createIssue("EMPTY", summary).key();
    }

    // Posts the transition with id 2; tests treat an issue passed through here as completed.
    // assertNotBad fails the test at once if the transition request is rejected.
    private void resolveIssue(String issueKey)
    {
        final Response response = transitionsClient.postResponse(issueKey, new IssueUpdateRequest().transition(ResourceRef.withId("2")));
        assertNotBad(response);
    }
}
