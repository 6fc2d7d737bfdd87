/*
 * Integration test of the start-sprint REST data for rapid view 4, checking which sprint issues
 * are reported as lacking an estimate. Before each test it creates four stories in project EMPTY,
 * two with story points and two without, puts them all into one future sprint, gives the two
 * pointed stories a remaining estimate and closes one pointed and one unpointed story. Each test
 * then reads the start-sprint response and expects only the open unestimated story to be reported,
 * so the closed unpointed story must not be counted.
 */
package it.com.tormevex.greenhopper.rapid.sprint;

import com.atlassian.functest.greenhopper.rest.api.SprintGreenhopperClient;
import com.atlassian.functest.greenhopper.rest.api.bean.StartSprintJson;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.TimeTracking;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestApiTest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore ("test-data.zip")
public class StartSprintTest extends AbstractGreenHopperRestApiTest
{
    static final long RAPID_VIEW_ID = 4L;
    static final String PROJECT_KEY = "EMPTY";
    // Story points field id passed to every story creation, so the values "4", "5" and "" below go
    // into that field.
    static final String ESTIMATED_KEY = DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING;

    TransitionsClient transitionsClient;
    SprintGreenhopperClient sprintClient;
    RapidViewConfigClient rapidViewConfigClient;
    IssueClient issueClient;

    String todoNotEstimatedKey;
    String todoEstimatedKey;
    String doneEstimatedKey;
    String doneNotEstimatedKey;
    Long sprintId;



    @Override
    @Before
    public void prepare()
    {
        // Runs the base setup before anything here uses getEnvironmentData or clientUtils.
        super.prepare();
        this.transitionsClient = new TransitionsClient(getEnvironmentData());
        this.sprintClient = new SprintGreenhopperClient(getEnvironmentData());
        this.rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        this.issueClient = new IssueClient(getEnvironmentData());
        initTestData();
    }

    private void initTestData()
    {
        // An empty points value gives a story with no estimate, while "4" and "5" below give
        // estimated ones.
        todoNotEstimatedKey = clientUtils().createStoryWithPoints(PROJECT_KEY, "To do item not estimated", "", ESTIMATED_KEY).key();
        todoEstimatedKey = clientUtils().createStoryWithPoints(PROJECT_KEY, "To do item estimated", "4", ESTIMATED_KEY).key();
        doneEstimatedKey = clientUtils().createStoryWithPoints(PROJECT_KEY, "Done item that's estimated", "5", ESTIMATED_KEY).key();
        doneNotEstimatedKey = clientUtils().createStoryWithPoints(PROJECT_KEY, "Done item that's not estimated", "", ESTIMATED_KEY).key();
        // All four issues go into one sprint in the future state, and its id is what both tests
        // query.
        sprintId = sprintClient().createSprint("Sprint 1", "future", RAPID_VIEW_ID, todoNotEstimatedKey, todoEstimatedKey, doneEstimatedKey, doneNotEstimatedKey).getId();
        //Add remaining estimate to the estimated issues
        IssueFields f = new IssueFields();

        f.timeTracking(new TimeTracking());
        // Only the two pointed stories get 4h remaining, and the same request object is sent for
        // both.
        f.timeTracking().remainingEstimate = "4h";
        IssueUpdateRequest request = new IssueUpdateRequest();
        request.fields(f);
        issueClient.update(todoEstimatedKey, request);
        issueClient.update(doneEstimatedKey, request);

        //Get id of transition to Close Issue
        IssueTransitionsMeta issueTransitionsMeta = transitionsClient.get(doneEstimatedKey);
        // The close transition id is read from one issue and reused for the other, so both must
        // offer that transition id from their current status.
        IssueTransitionsMeta.Transition t = getCloseTransition(issueTransitionsMeta);
        clientUtils().transitionIssue(doneEstimatedKey,String.format("%d", t.id));
        clientUtils().transitionIssue(doneNotEstimatedKey, String.format("%d", t.id));

    }
    // Returns the first transition named exactly "Close Issue" and stops setup with
    // IllegalStateException if there is none, rather than returning null.
    private IssueTransitionsMeta.Transition getCloseTransition(IssueTransitionsMeta issueTransitionsMeta ){
        for (IssueTransitionsMeta.Transition t : issueTransitionsMeta.transitions) {
            if (t.name.equals("Close Issue")) {
                return t;
            }
        }
        throw new IllegalStateException("Close transition not found!");
    }
    @Test
    public void testUnestimatedItemsOnSprintStart()
    {
        Response<StartSprintJson> startSprint = sprintClient.getStartSprint(sprintId, RAPID_VIEW_ID);
        // Of the two unestimated stories only the open one counts, so the count is 1 and its key
        // comes first.
        Assert.assertEquals(startSprint.body.getCountNotEstimatedIssues(), 1L);
        Assert.assertEquals(startSprint.body.getIssuesNotEstimated().get(0), todoNotEstimatedKey);
    }

    @Test
    public void testUnestimatedTrackingItemsOnSprintStart()
    {
        // Switches the board to original estimate for estimation and remaining estimate for
        // tracking. The open story without 4h remaining is then the single issue expected to have
        // no tracking estimate.
        rapidViewConfigClient.putEstimationConfig(RAPID_VIEW_ID, "field_timeoriginalestimate", "field_timeestimate");
        Response<StartSprintJson> startSprint = sprintClient.getStartSprint(sprintId, RAPID_VIEW_ID);
        Assert.assertEquals(startSprint.body.getNoTrackingEstimateIssueCount(), 1L);
        Assert.assertEquals(startSprint.body.getNoTrackingEstimateIssues().get(0), todoNotEstimatedKey);
    }
}
