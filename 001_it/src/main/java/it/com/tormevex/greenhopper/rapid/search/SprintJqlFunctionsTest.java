/*
 * Checks that the sprint JQL functions respect project browse permission. One sprint holding one
 * story, in a project whose browse permission is changed, is moved from future to open to closed.
 * After each step the same queries run as two users. The admin user is expected to see the story.
 * The second user is expected to get zero hits from the sprint functions, but a 400 error when a
 * query names the sprint id directly. Every query goes through getSearchResultResponse, which logs
 * the shared search client in as the given user.
 */
package it.com.tormevex.greenhopper.rapid.search;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.StartSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintRequest;
import com.atlassian.greenhopper.dataset.DefaultDataSet.Projects;
import com.atlassian.greenhopper.dataset.DefaultDataSet.Roles;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.BAD_REQUEST;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.NO_CONTENT;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.OK;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.anyOf;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

/**
 * Tests the three JQL functions (openSprints, closedSprints, futureSprints)
 */
@RestoreOnce ("test-data.zip")
public class SprintJqlFunctionsTest extends AbstractGreenHopperRestTest
{
    private SprintClient sprintClient;
    private StartSprintClient startSprintClient;
    private CompleteSprintClient completeSprintClient;
    private SearchClient searchClient;
    private ClientUtils clientUtils;

    @Before
    public void before()
    {
        sprintClient = new SprintClient(getEnvironmentData());
        startSprintClient = new StartSprintClient(getEnvironmentData());
        completeSprintClient = new CompleteSprintClient(getEnvironmentData());
        searchClient = new SearchClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
    }

    /**
     * Tests that a user without 'Browse' permission on a project can not view issues relating to sprints from that project
     */
    @Test
    public void testSprintPermissionErrors()
    {
        // Copies the default scheme, moves Browse Projects from the Users role to the
        // Administrators role, and applies the copy to the empty project, so the Users role no
        // longer grants browsing there.
        Long permissionScheme = backdoor().permissionSchemes().copyDefaultScheme("No ABCD Scheme");
        backdoor().permissionSchemes().removeProjectRolePermission(permissionScheme, ProjectPermissions.BROWSE_PROJECTS, Roles.USERS_ID);
        backdoor().permissionSchemes().addProjectRolePermission(permissionScheme, ProjectPermissions.BROWSE_PROJECTS, Roles.ADMINISTRATORS_ID);
        backdoor().project().setPermissionScheme(Projects.EMPTY_PROJECT_ID, permissionScheme);

        Long scrumBoardId = clientUtils.createScrumBoard("Test Board", Projects.EMPTY_PROJECT_ID);
        IssueCreateResponse story = clientUtils.createIssue("Story", "EMPTY", "First story");
        Response<SprintModel> sprint = sprintClient.createSprint(scrumBoardId);
        Long sprintId = sprint.body.id;
        clientUtils.addIssuesToSprint(sprintId, story.key());

        // Emptiness checks on the sprint field are expected to run without error for both users,
        // unlike queries that name a sprint.
        assertNoJqlError("admin", "sprint IS EMPTY");
        assertNoJqlError("abcd", "sprint IS EMPTY");
        assertNoJqlError("admin", "sprint IS NOT EMPTY");
        assertNoJqlError("abcd", "sprint IS NOT EMPTY");

        assertJqlResultCount("admin", "sprint = " + sprintId, 1);
        // Naming the sprint id is expected to fail with 400 for the second user, whereas the
        // function forms below only filter the story out and return 0.
        assertJqlError("abcd", "sprint = " + sprintId);

        // The function names are written in different letter cases across the test, so these
        // checks also expect the names to match case-insensitively.
        assertJqlResultCount("admin", "sprint in futuresprints()", 1);
        assertJqlResultCount("abcd", "sprint in futuresprints()", 0);

        // The start request is built from the model the server returns for this board and sprint,
        // rather than filled in by hand.
        StartSprintModel startSprintModel = assertOk(startSprintClient.getStartSprintModel(scrumBoardId, sprintId));
        assertOk(startSprintClient.startSprint(StartSprintRequest.create(startSprintModel)));

        assertJqlResultCount("admin", "sprint = " + sprintId, 1);
        assertJqlError("abcd", "sprint = " + sprintId);

        assertJqlResultCount("admin", "sprint in OPENSPRINTS()", 1);
        assertJqlResultCount("abcd", "sprint in OPENSPRINTS()", 0);

        assertOk(completeSprintClient.postCompleteSprint(sprintId, scrumBoardId));

        assertJqlResultCount("admin", "sprint = " + sprintId, 1);
        assertJqlError("abcd", "sprint = " + sprintId);

        assertJqlResultCount("admin", "sprint in cLoSeDsPrInTs()", 1);
        assertJqlResultCount("abcd", "sprint in cLoSeDsPrInTs()", 0);

        // The story sits in one sprint, so the union of all three functions still counts it once
        // for the admin.
        assertJqlResultCount("admin", "sprint in (opensprints(), futuresprints(), cLoSeDsPrInTs())", 1);
        assertJqlResultCount("abcd", "sprint in (opensprints(), futuresprints(), cLoSeDsPrInTs())", 0);

        // One explicit id in the list is enough to turn the second user's query into an error,
        // even though closedSprints() alone returns 0 for them.
        assertNoJqlError("admin", "sprint in (closedSprints(), " + sprintId + ")");
        assertJqlError("abcd", "sprint in (closedSprints(), " + sprintId + ")");
    }

    private void assertJqlResultCount(String username, String sprintJql, Integer expectedCount)
    {
        SearchResult searchResults = assertOk(getSearchResultResponse(username, sprintJql));
        assertThat(searchResults.total, is(expectedCount));
    }

    private void assertJqlError(String username, String sprintJql)
    {
        Response<SearchResult> response = getSearchResultResponse(username, sprintJql);
        // BAD_REQUEST is matched against the whole response, so the result body is never read.
        assertThat(response, is(BAD_REQUEST));
    }

    private void assertNoJqlError(String username, String sprintJql)
    {
        Response<SearchResult> response = getSearchResultResponse(username, sprintJql);
        // Either the OK or the NO_CONTENT status counts as a pass here; the hit count is not
        // checked.
        assertThat(response, anyOf(OK, NO_CONTENT));
    }

    private Response<SearchResult> getSearchResultResponse(String username, String sprintJql)
    {
        // Each query logs in as the given user on the shared search client before posting the JQL,
        // and returns the raw response so callers can match its status.
        return searchClient.loginAs(username).postSearchResponse(new SearchRequest().jql(sprintJql));
    }
}
