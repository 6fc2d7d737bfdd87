/*
 * Integration tests for fetching a single sprint over REST. setUp logs the sprint client in as
 * admin, creates project PR led by admin, and builds a client that completes sprints. The tests
 * then check a sprint that was only created (future state, null dates and goal) and a sprint that
 * was started and completed (closed state, ECMA dates, goal). They also check that the self link
 * fetches an equal sprint, and that a hidden or missing sprint gives not found.
 */
package it.com.tormevex.greenhopper.api.rest.sprint;

import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isDateInEcmaFormat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@Restore("empty-jira.zip")
public class SprintResourceTest extends AbstractPublicRestApiTest
{
    /**
     * This field shadows the inherited sprintClient() method and holds the admin-logged client
     * that the tests call.
     */
    private SprintClient sprintClient;
    private Long projectId;
    private CompleteSprintClient completeSprintClient;

    @Override
    @Before
    public void setUp() throws Exception
    {
        this.sprintClient = sprintClient().loginAs("admin");
        // projectId is kept so that each test can create its own scrum board in PR.
        this.projectId = createProjectLedBy("admin", "PR");
        completeSprintClient = new CompleteSprintClient(getEnvironmentData());
    }

    @Test
    public void singleSprintIsReturnedAndContainsNullForNotSetValues()
    {
        final Long boardId = clientUtils().createScrumBoard("scrum-board", projectId);
        // The sprint is created but never started, so state stays future and every date and the
        // goal come back null.
        final SprintModel sprint = clientUtils().createSprint("sprint", boardId);

        SprintJson sprintJson = assertOk(sprintClient.getSprint(sprint.id));

        assertThat(sprintJson, allOf(
                hasProperty("id", equalTo(sprint.id)),
                hasProperty("name", equalTo("sprint")),
                hasProperty("state", equalTo("future")),
                hasProperty("startDate", nullValue()),
                hasProperty("endDate", nullValue()),
                hasProperty("completeDate", nullValue()),
                hasProperty("goal", nullValue())
        ));
    }

    @Test
    public void singleSprintIsReturnedAndContainsAllFieldInRightFormat()
    {
        final Long boardId = clientUtils().createScrumBoard("scrum-board", projectId);
        // Start and end dates are passed as strings in this pattern: now for the start and one
        // hour later for the end.
        final DateTimeFormatter pattern = DateTimeFormat.forPattern("dd/MMM/YY h:mm a");
        final String goal = "Believe in success!";
        final SprintModel sprint = clientUtils().createAndStartSprint("sprint", DateTime.now().toString(pattern), DateTime.now().plusHours(1).toString(pattern), boardId, goal);
        // Completing the started sprint moves it to closed and gives it a completeDate, so all
        // three date fields can be checked.
        completeSprintClient.postCompleteSprint(sprint.id, boardId);

        SprintJson sprintJson = assertOk(sprintClient.getSprint(sprint.id));

        assertThat(sprintJson, allOf(
                hasProperty("id", is(sprint.id)),
                hasProperty("name", is("sprint")),
                hasProperty("state", is("closed")),
                hasProperty("startDate", isDateInEcmaFormat()),
                hasProperty("endDate", isDateInEcmaFormat()),
                hasProperty("completeDate", isDateInEcmaFormat()),
                hasProperty("goal", is(goal))

        ));
    }

    @Test
    public void selfLinksWork()
    {
        final Long boardId = clientUtils().createScrumBoard("scrum-board", projectId);
        final SprintModel sprint = clientUtils().createAndStartSprint("sprint", boardId);

        SprintJson sprintFromRest = assertOk(sprintClient.getSprint(sprint.id));
        // The sprint is fetched again through the self URL from the first response, and the two
        // results must be equal.
        SprintJson sprintFromSelf = assertOk(sprintClient.getSprint(sprintFromRest.getSelf()));

        assertThat(sprintFromSelf, equalTo(sprintFromRest));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSprint()
    {
        // Board visible only to admin; abcd then asks for a sprint on it and gets not found.
        long boardId = rapidViewClient().createBoardOnlyForAdmin("PR");
        final SprintModel sprint = clientUtils().createAndStartSprint("sprint", boardId);

        assertNotFound(
                sprintClient.loginAs("abcd").getSprint(sprint.id)
        );
    }

    @Test
    public void notFoundIsReturnedWhenSprintNotExist()
    {
        // 10000 is passed as the sprint id to getSprint and is expected not to exist after the
        // restore.
        long notExistingBoardId = 10000;
        assertNotFound(
                sprintClient.getSprint(notExistingBoardId)
        );
    }
}
