/*
 * Integration tests for the agile issue GET endpoint. They check that it adds sprint, closed
 * sprints, epic and flag to the Jira fields, and that it returns the same Jira fields, values and
 * expand sections as the Jira issue resource. They also check how fields and expand filter the
 * response, the status codes for bad keys, missing issues and hidden issues, and the option to
 * record the view in the user's issue history. setUp creates fresh agile and search clients and
 * calls createDefaultBoard before each test; the sprint helpers then pass boardId. A nested
 * IssueClient subclass fetches the same issue from the Jira resource as a reference.
 */
package it.com.tormevex.greenhopper.api.rest;

import com.atlassian.functest.greenhopper.rest.api.AgileIssueClient;
import com.atlassian.functest.greenhopper.rest.api.bean.IssueJson;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.FlagClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.RestApiMatchers.isEpic;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isSprint;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@Restore ("empty-jira.zip")
public class IssueResourceTest extends AbstractPublicRestApiTest
{
    private AgileIssueClient agileIssueClient;
    private SearchClient searchClient;

    @Before
    @Override
    public void setUp() throws Exception
    {
        super.setUp();

        agileIssueClient = new AgileIssueClient(getEnvironmentData());
        searchClient = new SearchClient(getEnvironmentData());

        // Sprints below are created and completed against boardId, so this call must come before
        // any sprint helper is used.
        createDefaultBoard();
    }

    @Test
    public void returnedIssueShouldContainsAgileSpecificFields()
    {
        IssueCreateResponse issue = createStandardIssue();
        // The issue is flagged before it is fetched so that isFlagged can be asserted TRUE.
        new FlagClient(getEnvironmentData()).flag(ImmutableSet.of(issue.key));

        IssueCreateResponse epic = createEpic("name", "PR", issue.key);

        // Two sprints are each started and completed with the issue, then a third is left open.
        // The issue ends with one current sprint and two closed sprints.
        final SprintModel closedSprint1 = createClosedSprintAndAssignIssue("closed sprint1", issue.key);
        final SprintModel closedSprint2 = createClosedSprintAndAssignIssue("closed sprint2", issue.key);

        final SprintModel openSprint = clientUtils().createAndStartSprint("open sprint", boardId, issue.key);

        IssueJson.Fields fields = ResponseStatusCodeMatcher
                .assertOk(agileIssueClient.getIssue(issue.id))
                .getFields();

        assertThat(fields.getSprint(), isSprint(openSprint.id, openSprint.name));
        // contains is order-sensitive: closed sprints are expected in the order they were
        // completed.
        assertThat(fields.getClosedSprints(), contains(
                isSprint(closedSprint1.id, closedSprint1.name),
                isSprint(closedSprint2.id, closedSprint2.name)));

        // The epic is created with the issue's key, and the issue's epic field must point to it by
        // numeric id and name, with the boolean argument false.
        assertThat(fields.getEpic(), isEpic(Long.parseLong(epic.id), "name", false));

        assertThat(fields.isFlagged(), is(Boolean.TRUE));
    }

    @Test
    public void returnedIssueShouldContainsAllFieldWhichAreInIssueReturnedByJiraResource()
    {
        IssueCreateResponse issue = createStandardIssue();

        long issueId = Long.parseLong(issue.id);
        IssueJson issueFromJira = new JiraIssueClient(getEnvironmentData()).get(issueId, null, null);
        IssueJson issueFromAgile = ResponseStatusCodeMatcher.assertOk(agileIssueClient.getIssue(issueId));

        assertThat(issueFromAgile.getId(), is(issueFromJira.getId()));
        assertThat(issueFromAgile.getKey(), is(issueFromJira.getKey()));

        // It iterates only over the Jira resource's fields, so every Jira field must appear with
        // an equal value. Any extra fields the agile resource adds are ignored.
        for (Map.Entry<String, Object> entry : issueFromJira.getFields().getJiraFields().entrySet())
        {
            final String reason = "value " + entry.getKey() + " does not match";
            assertThat(reason, issueFromAgile.getFields().getJiraFields().get(entry.getKey()), is(entry.getValue()));
        }
    }

    @Test
    public void fieldParamShouldRestrictJiraFields()
    {
        final IssueCreateResponse issue = createStandardIssue();

        // Agile data (epic, closed sprint, open sprint) is set up so the nulls asserted below come
        // from field filtering, not from missing data.
        createEpic("name", "PR");

        createClosedSprintAndAssignIssue("closed sprint2", issue.key);

        clientUtils().createAndStartSprint("open sprint", boardId, issue.key);

        Set<String> selectedFields = ImmutableSet.of("summary", "project");
        IssueJson.Fields fields = ResponseStatusCodeMatcher
                .assertOk(agileIssueClient.getIssue(issue.key, selectedFields, null))
                .getFields();

        // When only Jira field names are requested, the Jira map holds exactly those keys and
        // every agile-specific field is null.
        assertThat(fields.getJiraFields().keySet(), is(selectedFields));
        assertThat(fields.getSprint(), nullValue());
        assertThat(fields.getClosedSprints(), nullValue());
        assertThat(fields.getEpic(), nullValue());
        assertThat(fields.isFlagged(), nullValue());
    }

    @Test
    public void fieldParamShouldRestrictJiraAgileFields()
    {
        final IssueCreateResponse issue = createStandardIssue();

        clientUtils().createAndStartSprint("open sprint", boardId, issue.key);

        // These names are agile-specific, so the Jira field map comes back empty while the
        // requested sprint is still filled.
        Set<String> selectedFields = ImmutableSet.of("flagged", "sprint");
        IssueJson.Fields fields = ResponseStatusCodeMatcher
                .assertOk(agileIssueClient.getIssue(issue.key, selectedFields, null))
                .getFields();

        assertThat(fields.getJiraFields().size(), is(0));
        assertThat(fields.getSprint(), notNullValue());
    }

    @Test
    public void selfLinksWorkAndPointsToAgileIssueResource()
    {
        final IssueCreateResponse issue = createStandardIssue();

        IssueJson issueFromAgile = ResponseStatusCodeMatcher.assertOk(agileIssueClient.getIssue(issue.id));
        IssueJson issueFromSelf = ResponseStatusCodeMatcher.assertOk(agileIssueClient.getIssueBySelf(issueFromAgile.getSelf()));

        // The issue fetched through its own self URL must equal the first response field by field,
        // as decided by IssueJson equality.
        assertThat(issueFromSelf, is(issueFromAgile));
    }

    @Test
    public void issueShouldBeReturnedWhenWasRequestedByKey()
    {
        final IssueCreateResponse issue = createStandardIssue();

        IssueJson issueFromBoard = ResponseStatusCodeMatcher.assertOk(agileIssueClient.getIssue(issue.key));

        assertThat(issueFromBoard.getKey(), is(issue.key));
    }

    @Test
    public void badRequestShouldBeReturnedWhenIssueKeyIsInWrongFormat()
    {
        // A malformed key gives 400, not 404, because it fails format checks before any lookup.
        ResponseStatusCodeMatcher.assertBadRequest(agileIssueClient.getIssue("invalid-key-format"));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHaveProjectBrowsePermission()
    {
        IssueCreateResponse issue = createStandardIssue();

        // Browse moves from the Users role to Administrators, so a user without the Administrators
        // role loses sight of the project.
        backdoor().permissionSchemes().removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, EmptyJiraDataSet.Roles.USERS_ID);
        backdoor().permissionSchemes().addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);

        // Without browse permission the response is 404 rather than 403, so the issue's existence
        // is not revealed; admin still gets 200 below.
        final Response<IssueJson> response = agileIssueClient.loginAs("abcd").getIssue(issue.id, null, null);
        ResponseStatusCodeMatcher.assertNotFound(response);

        ResponseStatusCodeMatcher.assertOk(agileIssueClient.loginAs("admin").getIssue(issue.id, null, null));
    }

    @Test
    public void notFoundIsReturnedWhenIssueDoesNotExists()
    {
        // An arbitrary id that the test expects not to exist in the restored empty data.
        Long notExistingIssueId = 12345L;

        Response<IssueJson> issue = agileIssueClient.getIssue(notExistingIssueId);

        ResponseStatusCodeMatcher.assertNotFound(issue);
    }

    @Test
    public void expandParamShouldExpandTheSameSectionsAsInJiraIssueResource()
    {
        final Set<String> expands = ImmutableSet.of("renderedFields", "names", "schema", "transitions", "operations", "editmeta", "changelog");
        final IssueCreateResponse issue = createStandardIssue();

        final IssueJson issueForAgile = ResponseStatusCodeMatcher.assertOk(agileIssueClient.getIssue(issue.key, null, expands));

        // The set of expanded sections returned must equal the requested set exactly, with none
        // missing and none extra.
        assertThat(issueForAgile.getExpanded().keySet(), is(expands));
    }

    @Test
    public void searchParamShouldUpdateUserIssueHistoryIfSet()
    {
        final IssueCreateResponse issue = createStandardIssue();
        final IssueCreateResponse issue2 = createStandardIssue();
        // The fourth argument is true, so each fetch is recorded in the admin's issue history;
        // issue2 is viewed last.
        final IssueJson issueFromAgile = ResponseStatusCodeMatcher.assertOk(agileIssueClient.getIssue(issue.key, null, null, true));
        final IssueJson issue2FromAgile = ResponseStatusCodeMatcher.assertOk(agileIssueClient.getIssue(issue2.key, null, null, true));

        // issueHistory() ordered by lastViewed DESC puts the most recently fetched issue first.
        final SearchResult results = searchClient.loginAs("admin").getSearch(new SearchRequest().jql(" issuekey in issueHistory() ORDER BY lastViewed DESC"));
        final List<Issue> issues = results.issues;
        // The size check runs before get(0) and get(1) so that a short history fails as an
        // assertion instead of an index exception.
        assertThat(issues.size(), greaterThanOrEqualTo(2));

        assertThat(issues.get(0).key, is(issue2FromAgile.getKey()));
        assertThat(issues.get(1).key, is(issueFromAgile.getKey()));
    }

    private IssueCreateResponse createStandardIssue()
    {
        return clientUtils().createIssue("Story", "PR", "name");
    }

    // Starts a sprint with the issue, then completes it. The returned model is the one captured at
    // start; callers use only its id and name.
    private SprintModel createClosedSprintAndAssignIssue(String sprintName, String issueKey)
    {
        final SprintModel closedSprint1 = clientUtils().createAndStartSprint(sprintName, boardId, issueKey);
        new CompleteSprintClient(getEnvironmentData()).postCompleteSprint(closedSprint1.id, boardId);
        return closedSprint1;
    }

    private static class JiraIssueClient extends IssueClient
    {
        public JiraIssueClient(JIRAEnvironmentData environmentData)
        {
            super(environmentData);
        }

        /**
         * Fetches the issue from the JIRA issue resource, optionally restricting fields and expanding sections.
         */
        public IssueJson get(Long issueId, @Nullable Set<String> fields, @Nullable Set<String> expand) throws UniformInterfaceException
        {
            // Builds the request path from the issue id, then adds optional query parameters.
            WebResource webResource = createResource().path(issueId.toString());

            // Null and empty sets both leave the parameter off. Otherwise the names are
            // comma-joined in set iteration order, for example {"summary","project"} gives
            // fields=summary,project.
            if (fields != null && !fields.isEmpty())
            {
                webResource = webResource.queryParam("fields", Joiner.on(",").join(fields));
            }

            if (expand != null && !expand.isEmpty())
            {
                webResource = webResource.queryParam("expand", Joiner.on(",").join(expand));
            }

            // A non-2xx status surfaces as the declared UniformInterfaceException rather than as a
            // Response.
            return webResource
                    .get(IssueJson.class);
        }
    }
}
