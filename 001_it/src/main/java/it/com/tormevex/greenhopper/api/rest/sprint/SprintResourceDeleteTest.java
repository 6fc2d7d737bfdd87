/*
 * Integration tests for deleting sprints through the REST API. Future and closed sprints can be
 * deleted and then return 404, an active sprint is refused with 400 and an error message, and an
 * unknown id returns 404. Deleting a sprint also clears the sprint field of each issue that was in
 * it. setUp logs in as admin for the delete and get calls, creates one Bug in PR, and creates the
 * default board.
 */
package it.com.tormevex.greenhopper.api.rest.sprint;

import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.api.bean.IssueJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNoContent;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.containsErrorThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

@Restore("empty-jira.zip")
public class SprintResourceDeleteTest extends AbstractPublicRestApiTest {

    /**
     * Logged in as admin and used for delete and get; sprints are created through the plain
     * sprintClient().
     */
    private SprintClient sprintClient;
    private IssueCreateResponse issue;

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        sprintClient = sprintClient().loginAs("admin");
        // This single issue fills the active and closed sprints in the tests below.
        issue = clientUtils().createIssue("Bug", "PR", "I");
        createDefaultBoard();
    }

    @Test
    public void futureSprintWithoutAnyIssuesCanBeDeleted() {
        assertSprintCanBeDeleted(sprintClient().createSprint("sprint", "future", boardId));
    }

    @Test
    public void closedSprintCanBeDeleted() {
        assertSprintCanBeDeleted(sprintClient().createSprint("sprint", "closed", boardId, issue.key));
    }

    @Test
    public void activeSprintCannotBeDeleted() {
        // An active sprint holding an issue must be refused; the helper checks both the message
        // and the 400 status.
        assertActiveSprintsCannotBeDeleted(sprintClient().createSprint("sprint", "active", boardId, issue.key));
    }

    @Test
    public void deletingNonExistingSprintReturns404() {
        // 42 is expected not to match any sprint in the restored data.
        assertNotFound(sprintClient.deleteSprint(42L));
    }

    @Test
    public void allIssuesAreDetachedFromRemovedSprint() throws Exception {
        IssueCreateResponse issue1 = clientUtils().createIssue("Bug", "PR", "Bug 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "Bug 2");
        SprintJson sprint = sprintClient().createSprint("sprint", "future", boardId, issue1.key, issue2.key);
        // Deletion answers 204, after which each former member is read through the agile issue
        // client.
        assertNoContent(sprintClient.deleteSprint(sprint.getId()));
        IssueJson issue1Json = assertOk(agileIssueClient().getIssue(issue1.key));
        IssueJson issue2Json = assertOk(agileIssueClient().getIssue(issue2.key));
        // A null sprint field shows the issue was detached from the deleted sprint, not left
        // pointing at it.
        assertThat(issue1Json.getFields().getSprint(), nullValue());
        assertThat(issue2Json.getFields().getSprint(), nullValue());
    }

    /**
     * A 204 on delete followed by a 404 on get proves the sprint is really gone.
     */
    private void assertSprintCanBeDeleted(SprintJson sprint) {
        assertNoContent(sprintClient.deleteSprint(sprint.getId()));
        assertNotFound(sprintClient.getSprint(sprint.getId()));
    }

    private void assertActiveSprintsCannotBeDeleted(SprintJson sprint) {
        Response<Void> voidResponse = sprintClient.deleteSprint(sprint.getId());
        // Both checks use the same response: the error text must mention the active sprint and the
        // status must be 400.
        assertThat(voidResponse, containsErrorThat(containsString("You can't delete an active sprint")));
        assertBadRequest(voidResponse);
    }
}
