/*
 * Integration tests for the velocity chart data that RapidChartClient returns for board 2, run
 * against a restored data set of eight completed sprints. The happy-path test only reads the chart
 * and checks its sprint list, its stat entries and the fixed figures for sprint 9. The other two
 * tests each create a sprint through ClientUtils, change its issues while it runs, and complete it
 * through CompleteSprintClient. They then read the chart, expect their sprint at index 0, and
 * check that the estimated figure uses the issues and values present at sprint start while the
 * completed figure includes later changes.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidChartClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintRankClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.VelocityChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Function;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Collection;

import javax.annotation.Nullable;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.google.common.collect.Collections2.transform;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * The fixed counts and figures asserted below depend on this data set.
 */
@Restore("eight-complete-sprints.zip")
public class VelocityChartResourceTest extends AbstractGreenHopperRestTest
{
    private RapidChartClient rapidChartClient;
    private CompleteSprintClient completeSprintClient;
    private ClientUtils clientUtils;
    private SprintRankClient sprintRankClient;

    /**
     * Runs before each test and builds new clients from the environment data, after the superclass
     * has prepared.
     */
    @Before
    @Override
    public void prepare()
    {
        super.prepare();
        this.rapidChartClient = new RapidChartClient(this.getEnvironmentData());
        this.completeSprintClient = new CompleteSprintClient(this.getEnvironmentData());
        this.clientUtils = new ClientUtils(this.getEnvironmentData());
        this.sprintRankClient = new SprintRankClient(this.getEnvironmentData());
    }

    @Test
    public void testVelocityChartHappyPath()
    {
        // Board 2 is the board the later tests also create and complete their sprints on.
        final Response<VelocityChartModel> response = rapidChartClient.getVelocityChartModel(2L);
        final VelocityChartModel velocityChartModel = response.body;

        assertThat(velocityChartModel, not(nullValue()));
        assertThat(velocityChartModel.sprints, not(nullValue()));
        assertThat(velocityChartModel.velocityStatEntries, not(nullValue()));

        // these test depends heavily on the dataset
        assertThat("Should have data about 7 past sprints", velocityChartModel.sprints.size(), is(7));
        // Equal sizes alone do not prove the keys match the sprints, so the containsAll check
        // below completes it.
        assertThat("Should have stat entries for each sprint", velocityChartModel.sprints.size(), is(velocityChartModel.velocityStatEntries.keySet().size()));

        // retrieve the ids of the sprints
        final Collection<Long> sprintIds = transform(velocityChartModel.sprints, new Function<SprintModel, Long>()
        {
            @Override
            public Long apply(@Nullable final SprintModel sprint)
            {
                // Guava's transform returns a lazy view, so this runs each time sprintIds is read,
                // not once up front.
                return sprint.id;
            }
        });
        // Every sprint id must be a key of velocityStatEntries; with the size check above, the map
        // holds one entry per listed sprint when the ids are distinct.
        assertThat("Should have stat entries for each sprint", velocityChartModel.velocityStatEntries.keySet().containsAll(sprintIds), is(true));
        assertThat("Should have the most recently completed sprint there", sprintIds.contains(9L), is(true));

        // Sprint 9 is expected to be in the list and is read here by its id.
        final VelocityChartModel.VelocityStat eighthSprintVelocityChartEntries = velocityChartModel.velocityStatEntries.get(9L);
        assertThat("Most recently completed sprint - estimate 133 story points", eighthSprintVelocityChartEntries.estimated.value, is(133d));
        assertThat("Most recently completed sprint - completed 0 story points", eighthSprintVelocityChartEntries.completed.value, is(0d));
    }

    @Test
    public void testVelocityUsesSprintStartValues() throws Exception
    {
        // The issue starts with 5 in the estimate field customfield_10002; this is the value the
        // sprint should record at start.
        final IssueCreateResponse issue = clientUtils.createStoryWithPoints("PRO", "some issue", "5", "customfield_10002");
        final SprintModel sprint = clientUtils.createAndStartSprint("Test Sprint " + System.currentTimeMillis(), 2L, issue.key);

        // The two-second pause puts time between the sprint start and the changes that follow.
        Thread.sleep(2000L);

        // Raising the estimate from 5 to 20 after the start gives the expected split: estimated
        // keeps the start value 5 while completed shows the later 20.
        clientUtils.setStatisticValue(issue.key, "customfield_10002", "20");
        // The assertions below expect the issue to count as completed after transition "5".
        clientUtils.transitionIssue(issue.key, "5");
        // Completing the sprint is what makes it show up in the velocity chart as a finished
        // sprint.
        assertOk(completeSprintClient.postCompleteSprint(sprint.id, 2L));

        final VelocityChartModel velocityChartModel = rapidChartClient.getVelocityChartModel(2L).body;
        // Index 0 is expected to be the sprint just completed, so the name check catches any other
        // ordering.
        final SprintModel lastSprint = velocityChartModel.sprints.get(0);
        assertThat("Incorrect last sprint", lastSprint.name, is(sprint.name));

        final VelocityChartModel.VelocityStat stats = velocityChartModel.velocityStatEntries.get(lastSprint.id);
        assertThat("Estimated value should be 5.0", stats.estimated.value, is(5d));
        assertThat("Completed value should be 20.0", stats.completed.value, is(20d));
    }

    @Test
    public void testVelocityWithIssueAddedInSprint() throws Exception
    {
        // Only issueOne is in the sprint at start; issueTwo joins afterwards.
        final IssueCreateResponse issueOne = clientUtils.createStoryWithPoints("PRO", "some issue", "5", "customfield_10002");
        final IssueCreateResponse issueTwo = clientUtils.createStoryWithPoints("PRO", "another one", "3", "customfield_10002");
        final SprintModel sprint = clientUtils.createAndStartSprint("Test Sprint " + System.currentTimeMillis(), 2L, issueOne.key);

        Thread.sleep(2000L);
        // issueTwo is added two seconds after the start, so it is not part of the start scope.
        clientUtils.addIssuesToSprint(sprint.id, issueTwo.key);

        // A second pause separates the addition from the transitions that follow.
        Thread.sleep(2000L);

        clientUtils.transitionIssue(issueOne.key, "5");
        clientUtils.transitionIssue(issueTwo.key, "5");

        assertOk(completeSprintClient.postCompleteSprint(sprint.id, 2L));

        final VelocityChartModel velocityChartModel = rapidChartClient.getVelocityChartModel(2L).body;
        // most recent sprint is the one we are testing for
        final SprintModel lastSprint = velocityChartModel.sprints.get(0);
        assertEquals("Incorrect last sprint", sprint.name, lastSprint.name);

        final VelocityChartModel.VelocityStat stats = velocityChartModel.velocityStatEntries.get(lastSprint.id);
        // Estimated counts only issueOne's 5 from the start scope; completed counts both finished
        // issues, 5 + 3 = 8.
        assertThat("Estimated value should be 5.0", stats.estimated.value, is(5d));
        assertThat("Completed value should be 8.0", stats.completed.value, is(8d));
    }
}
