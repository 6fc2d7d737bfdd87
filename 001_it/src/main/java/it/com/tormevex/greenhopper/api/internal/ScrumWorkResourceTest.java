/*
 * Checks that the board work-data endpoint reports when each sample issue entered its current
 * column. Before each test, prepare creates a scrum project with sample data through the welcome
 * client and keeps the returned project and board. It then switches on the board's days-in-column
 * setting. The test reads the board's work data and checks each listed issue's entered-status time
 * against a one-day window.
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

@RestoreOnce("test-data.zip")
public class ScrumWorkResourceTest extends AbstractGreenHopperRestTest {
    /**
     * Built in prepare from the environment data; the test uses it to fetch work data by board id.
     */
    private WorkClient workClient;
    /**
     * Set by prepare from the create-project response; the test reads only its rapid view id.
     */
    private CreatedProjectAndBoard projectAndBoard;

    @Override
    @Before
    public void prepare() {
        super.prepare();
        workClient = new WorkClient(getEnvironmentData());
        WelcomeClient welcomeClient = new WelcomeClient(getEnvironmentData());
        final WelcomeClient.CreateProjectRequest createProjectRequest =
                welcomeClient.createProjectRequestBuilder()
                        .withProjectName("New Project")
                        .withKey("NPR")
                        .withLead("admin")
                        .withPreset("scrum")
                        .withSampleData(true)
                        .build();
        // assertOk fails the test unless the status is OK and hands back the parsed body, so later
        // steps can rely on projectAndBoard being set.
        projectAndBoard = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(createProjectRequest));

        RapidViewConfigClient rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        // Turns on the days-in-column display for the new board and expects 204 No Content; this
        // runs before the test reads any work data.
        ResponseStatusCodeMatcher.assertNoContent(rapidViewConfigClient.putShowDaysInColumnConfig(projectAndBoard.rapidView.id, true));
    }

    @Test
    public void testDaysInColumnForSampleScrumProject() throws Exception {
        WorkData workData = ResponseStatusCodeMatcher.assertOk(workClient.getWorkData(projectAndBoard.rapidView.id));

        DateTime now = DateTime.now();
        // Maps each issue key to the whole number of days back that bounds its entry time; the
        // keys use the NPR project key given above.
        Map<String, Integer> expectedDaysInColumn = Maps.newHashMap();
        expectedDaysInColumn.put("NPR-14", 2);
        expectedDaysInColumn.put("NPR-12", 3);
        expectedDaysInColumn.put("NPR-15", 3);
        expectedDaysInColumn.put("NPR-11", 4);
        expectedDaysInColumn.put("NPR-17", 4);
        expectedDaysInColumn.put("NPR-16", 7);
        expectedDaysInColumn.put("NPR-13", 8);
        // Issues absent from the map are skipped, and an expected key that is missing from the
        // response is not checked.
        for (RapidBoardIssue issue : workData.issuesData.issues) {
            if (!expectedDaysInColumn.containsKey(issue.key)) {
                continue;
            }
            int expectedDaysUpperBound = expectedDaysInColumn.get(issue.key);
            // now is captured once before the loop, so every issue shares the same reference
            // instant. For an expected value of 3 the window runs from now minus 3 days to now
            // minus 2 days, so the entry must fall inside that 24-hour span.
            DateTime lowerBound = now.minusDays(expectedDaysUpperBound);
            DateTime upperBound = now.minusDays(expectedDaysUpperBound - 1);
            RapidBoardIssue.TimeInColumnFieldValue timeInColumn = issue.timeInColumn;
            Assert.assertThat("Time in column should be populated", timeInColumn, Matchers.notNullValue());
            Assert.assertThat(timeInColumn.enteredStatus, Matchers.greaterThanOrEqualTo(0L));

            // The Joda DateTime constructor reads enteredStatus as milliseconds since the epoch.
            DateTime enteredStatus = new DateTime(timeInColumn.enteredStatus);
            Assert.assertThat(enteredStatus.toDate(), Matchers.greaterThanOrEqualTo(lowerBound.toDate()));
            Assert.assertThat(enteredStatus.toDate(), Matchers.lessThanOrEqualTo(upperBound.toDate()));
        }
    }
}
