/*
 * Checks the days-in-column times on a Kanban board created with sample data. Before each test,
 * prepare calls the superclass setup and builds the REST clients. It then creates a project with
 * the kanban preset and sample data, and turns on the days-in-column setting for the board that
 * was created. The test fetches the board's work data and checks, for each listed issue key, that
 * the time the issue entered its status falls within a one-day window.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WorkClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkData;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.google.common.collect.Maps;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Map;

import org.hamcrest.Matchers;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class KanbanWorkResourceTest extends AbstractGreenHopperRestTest
{
    private WorkClient workClient;
    private WelcomeClient welcomeClient;
    private CreatedProjectAndBoard projectAndBoard;
    private RapidViewConfigClient rapidViewConfigClient;

    // Runs before each test, so every test gets a newly created project and board.
    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        this.workClient = new WorkClient(getEnvironmentData());
        this.welcomeClient = new WelcomeClient(getEnvironmentData());
        this.rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());

        // Sample data is what gives the issues the known entered-status times that the test
        // checks.
        final WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder()
                .withProjectName("New Project")
                .withKey("NPR")
                .withLead("admin")
                .withPreset("kanban")
                .withSampleData(true)
                .build();

        // assertOk fails unless creation returns OK, and yields the new project and its board id.
        projectAndBoard = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(createProjectRequest));
        // Without this setting the board would not show days in column, and the test needs that
        // data on each issue.
        rapidViewConfigClient.putShowDaysInColumnConfig(projectAndBoard.rapidView.id, true);

    }

    @Test
    public void testDaysInColumnForSampleKanbanProject() throws Exception
    {
        final WorkData workData = ResponseStatusCodeMatcher.assertOk(workClient.getWorkData(projectAndBoard.rapidView.id));
        final DateTime now = DateTime.now();

        // We create the project at a single point in time; however, it could take an unspecified amount of time before
        // the GH Rest call is made. Thus, we want to check that each day in column is within some small range of the
        // currently expected days in column for that particular issue.
        final Map<String, Integer> expectedDaysInColumn = Maps.newHashMap();
        // Each value is the upper bound in whole days for that issue; issues missing from the map
        // are not checked.
        expectedDaysInColumn.put("NPR-1", 1);
        expectedDaysInColumn.put("NPR-2", 1);
        expectedDaysInColumn.put("NPR-3", 1);
        expectedDaysInColumn.put("NPR-8", 1);
        expectedDaysInColumn.put("NPR-7", 2);
        expectedDaysInColumn.put("NPR-9", 2);
        expectedDaysInColumn.put("NPR-6", 3);
        expectedDaysInColumn.put("NPR-10", 3);
        expectedDaysInColumn.put("NPR-5", 10);

        for (RapidBoardIssue issue : workData.issuesData.issues)
        {
            // Skips issues without an expected value, so other sample issues neither pass nor fail
            // the test.
            if (!expectedDaysInColumn.containsKey(issue.key))
            {
                continue;
            }

            int expectedDaysUpperBound = expectedDaysInColumn.get(issue.key);
            // Worked example: NPR-5 maps to 10, so the window runs from now minus 10 days to now
            // minus 9 days.
            DateTime lowerBound = now.minusDays(expectedDaysUpperBound);
            DateTime upperBound = now.minusDays(expectedDaysUpperBound - 1);
            final RapidBoardIssue.TimeInColumnFieldValue timeInColumn = issue.timeInColumn;
            Assert.assertThat("Time in column should be populated", timeInColumn, Matchers.notNullValue());
            // enteredStatus is epoch milliseconds; a negative value would place it before 1970.
            Assert.assertThat(timeInColumn.enteredStatus, Matchers.greaterThanOrEqualTo(0l));

            final DateTime enteredStatus = new DateTime(timeInColumn.enteredStatus);
            // Both bounds are inclusive, so a timestamp exactly at either edge of the window
            // passes.
            Assert.assertThat(enteredStatus.toDate(), Matchers.greaterThanOrEqualTo(lowerBound.toDate()));
            Assert.assertThat(enteredStatus.toDate(), Matchers.lessThanOrEqualTo(upperBound.toDate()));

        }
    }
}
