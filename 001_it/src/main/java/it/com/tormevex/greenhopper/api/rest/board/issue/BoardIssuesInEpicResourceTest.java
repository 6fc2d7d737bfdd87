/*
 * Runs integration tests against two board endpoints: one lists the issues of a given epic, and
 * one lists the board's issues that have no epic. setUp creates the default board on the restored
 * empty data set. Each test then creates issues and links them to epics through createEpic.
 * Queries use the epic's id, parsed from its create response. The cases cover pagination, JQL,
 * expand, isolation between epics, a permission check that answers 404, and an epic that does not
 * exist.
 */
package it.com.tormevex.greenhopper.api.rest.board.issue;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.greenhopper.matchers.RestApiMatchers;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("empty-jira.zip")
public class BoardIssuesInEpicResourceTest extends AbstractPublicRestApiTest
{
    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        createDefaultBoard();
    }

    @Test
    public void issuesAreReturnedWithPagination() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story","PR","issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug","PR","issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story","PR","issue 3");
        IssueCreateResponse issue4 = clientUtils().createIssue("Bug","PR","issue 4");

        // All four issues go into one epic, so the epic's issue list holds them in creation order
        // and the page from 1 of size 2 is issue 2 and issue 3.
        IssueCreateResponse epic = createEpic("epic", "PR", issue1.key, issue2.key, issue3.key, issue4.key);

        // The create response holds the id as text, so it is parsed into the Long the client
        // expects. A non-numeric id would throw NumberFormatException before any request is sent.
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesForEpic(boardId, Long.parseLong(epic.id), PageQueryParams.pagination(1, 2)));

        Assert.assertThat(issuePage.startAt, Is.is(1));
        Assert.assertThat(issuePage.maxResults, Is.is(2));
        Assert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue2), RestApiMatchers.isIssue(issue3)));
    }

    @Test
    public void returnedIssuesHaveToMatchJql() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story","PR","issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug","PR","issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story","PR","issue 3");

        IssueCreateResponse epic = createEpic("epic", "PR", issue1.key, issue2.key, issue3.key);
        String jql = "issuetype=Story and summary~\"issue 1\"";
        // All three issues belong to the epic, so only the JQL narrows the result to issue 1.
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesForEpic(boardId, Long.parseLong(epic.id), PageQueryParams.params(ImmutableMap.of("jql", jql))));

        Assert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue1)));
    }

    @Test
    public void expandParamShouldExpandSelectedData() {
        IssueCreateResponse issue = clientUtils().createIssue("Bug", "PR", "issue 2");

        IssueCreateResponse epic = createEpic("epic", "PR", issue.key);

        // The single issue in the epic gives the expanded page something to describe; only the
        // presence of names and schema is checked.
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesForEpic(boardId, Long.parseLong(epic.id), PageQueryParams.params(ImmutableMap.of("expand", "names,schema"))));

        Assert.assertThat(issuePage.names, Matchers.notNullValue());
        Assert.assertThat(issuePage.schema, Matchers.notNullValue());
    }

    @Test
    public void returnedIssuesShouldComesOnlyFromGivenEpic() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Bug", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Story", "PR", "issue 2");

        IssueCreateResponse epic1 = createEpic("epic 1", "PR", issue1.key);
        // The second epic holds the other issue, so getting only issue 1 back shows the query is
        // limited to epic 1 and does not cover every epic on the board.
        createEpic("epic 2", "PR", issue2.key);

        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesForEpic(boardId, Long.parseLong(epic1.id), PageQueryParams.all()));

        MatcherAssert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue1)));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSeeEpic() {
        IssueCreateResponse issue = clientUtils().createIssue("Story", "PR", "issue 2");

        IssueCreateResponse epic = createEpic("epic 1", "PR", issue.key);

        // Moves browse permission from the users role to the administrators role in the default
        // scheme, so only logins in the administrators role can still see the project and its
        // epic.
        backdoor().permissionSchemes().removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, EmptyJiraDataSet.Roles.USERS_ID);
        backdoor().permissionSchemes().addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);

        // The other login gets 404 rather than 403, so an epic the user may not browse looks the
        // same as one that does not exist. Admin still gets 200, which proves the epic itself is
        // reachable.
        ResponseStatusCodeMatcher.assertNotFound(boardClient.loginAs("abcd").getIssuesForEpic(boardId, Long.parseLong(epic.id), PageQueryParams.all()));
        ResponseStatusCodeMatcher.assertOk(boardClient.loginAs("admin").getIssuesForEpic(boardId, Long.parseLong(epic.id), PageQueryParams.all()));
    }

    @Test
    public void notFoundIsReturnedWhenEpicNotExist() {
        // No epic is created in this test, so this id is expected to match none and the endpoint
        // must answer 404.
        ResponseStatusCodeMatcher.assertNotFound(boardClient.getIssuesForEpic(boardId, 10000l, PageQueryParams.all()));
    }

    @Test
    public void issuesWithoutEpicAreReturnedWithPagination() {
        clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "issue 3");
        clientUtils().createIssue("Bug", "PR", "issue 4");

        // None of the four issues is in an epic, so all of them count as epic-less, and the page
        // from 1 of size 2 is issue 2 and issue 3.
        Response<SearchResultsBean> issues = boardClient().getIssuesWithoutEpics(boardId, PageQueryParams.pagination(1, 2));

        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(issues);

        Assert.assertThat(issuePage.startAt, Is.is(1));
        Assert.assertThat(issuePage.maxResults, Is.is(2));
        Assert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue2), RestApiMatchers.isIssue(issue3)));
    }

    @Test
    public void returnedIssuesWithoutEpicHaveToMatchJql() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        clientUtils().createIssue("Bug", "PR", "issue 2");
        clientUtils().createIssue("Story", "PR", "issue 3");

        String jql = "issuetype=Story and summary~\"issue 1\"";
        // Every issue here lacks an epic, so the JQL alone narrows the result to issue 1.
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient().getIssuesWithoutEpics(boardId, PageQueryParams.params(ImmutableMap.of("jql", jql))));

        Assert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue1)));
    }
}
