/*
 * Integration tests for reading issues through the epic REST endpoints: the issues in one epic,
 * and the issues that belong to no epic. Each test starts from the instance restored from
 * empty-jira.zip, with a default board and one epic in PR built in setUp, then creates its own
 * issues, links them, and queries with paging parameters or a JQL filter. The tests check the page
 * fields, which issues come back and in what order, and the 404 responses for an unknown epic or
 * an epic the user cannot see.
 */
package it.com.tormevex.greenhopper.api.rest.epic;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.RestApiMatchers.isIssue;
import static com.atlassian.jira.permission.ProjectPermissions.BROWSE_PROJECTS;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@Restore("empty-jira.zip")
public class EpicResourceGettingIssuesTest extends AbstractPublicRestApiTest {
    /**
     * An epic id that is expected not to exist in the restored instance; used for the not-found
     * case.
     */
    public static final long NOT_EXISTING_EPIC_ID = 100000L;

    private Long epicId;

    /**
     * Only the epic is created here; each test creates the issues it needs, so result lists depend
     * on that test alone.
     */
    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        createDefaultBoard();
        epicId = epicClient().createEpic("PR", "epic");
    }

    @Test
    public void issuesFromEpicAreReturnedWithPagination() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "issue 3");
        IssueCreateResponse issue4 = clientUtils().createIssue("Bug", "PR", "issue 4");

        // Ids and keys are mixed in one call, so both ways of naming an issue are accepted during
        // the move.
        epicClient().moveIssuesToEpic(epicId, ImmutableList.of(issue1.key, issue2.id, issue3.key, issue4.id));

        // startAt is a zero-based offset: with four issues in creation order, offset 1 and page
        // size 2 skip issue 1 and return issue 2 and issue 3.
        Response<SearchResultsBean> issues = epicClient().getIssues(epicId, PageQueryParams.pagination(1, 2));

        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(issues);
        assertThat(issuePage.startAt, is(1));
        assertThat(issuePage.maxResults, is(2));
        assertThat(issuePage.issues, contains(isIssue(issue2), isIssue(issue3)));
    }

    @Test
    public void returnedIssuesFromEpicHaveToMatchJql() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "issue 3");

        epicClient().moveIssuesToEpic(epicId, ImmutableList.of(issue1.key, issue2.id, issue3.key));

        // Matches only Story issues whose summary contains "issue 1", so issue 2 (a Bug) and issue
        // 3 (a Story with a different summary) are filtered out.
        String jql = "issuetype=Story and summary~\"issue 1\"";
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(epicClient().getIssues(epicId, PageQueryParams.params(ImmutableMap.of("jql", jql))));

        assertThat(issuePage.issues, contains(isIssue(issue1)));
    }

    @Test
    public void returnedIssuesFromEpicShouldBeOnlyFromGivenEpic() {
        IssueCreateResponse epic1Issue = clientUtils().createIssue("Story", "PR", "epic 1 issue");
        IssueCreateResponse epic2Issue = clientUtils().createIssue("Bug", "PR", "epic 2 issue");
        // This issue belongs to no epic and acts as a distractor: it must not show up in the
        // epic's results.
        clientUtils().createIssue("Story", "PR", "issue that not belong to any epic");

        Long epicId2 = epicClient().createEpic("PR", "epic2");

        epicClient().moveIssuesToEpic(epicId, ImmutableList.of(epic1Issue.key));
        epicClient().moveIssuesToEpic(epicId2, ImmutableList.of(epic2Issue.key));

        Response<SearchResultsBean> issues = epicClient().getIssues(epicId, PageQueryParams.all());

        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(issues);
        // Only the issue from this epic comes back; the issue in epicId2 and the unlinked one are
        // both left out.
        assertThat(issuePage.issues, contains(isIssue(epic1Issue)));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToEpic() {
        // Moves BROWSE_PROJECTS in the default scheme from the Users role to the Administrators
        // role, so "abcd" cannot see the epic and gets 404.
        backdoor().permissionSchemes().removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, BROWSE_PROJECTS, EmptyJiraDataSet.Roles.USERS_ID);
        backdoor().permissionSchemes().addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, BROWSE_PROJECTS, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);

        Response<SearchResultsBean> response = epicClient().loginAs("abcd").getIssues(epicId, PageQueryParams.all());

        ResponseStatusCodeMatcher.assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenEpicNotExist() {
        ResponseStatusCodeMatcher.assertNotFound(epicClient().getIssues(NOT_EXISTING_EPIC_ID, PageQueryParams.all()));
    }

    @Test
    public void issuesWithoutEpicsAreReturnedWithPagination() {
        // None of these four issues is put into an epic; with offset 1 and page size 2 the
        // expected page is issue 2 and issue 3.
        clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "issue 3");
        clientUtils().createIssue("Bug", "PR", "issue 4");

        Response<SearchResultsBean> issues = epicClient().getIssuesWithoutEpics(PageQueryParams.pagination(1, 2));

        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(issues);
        assertThat(issuePage.startAt, is(1));
        assertThat(issuePage.maxResults, is(2));
        assertThat(issuePage.issues, contains(isIssue(issue2), isIssue(issue3)));
    }

    @Test
    public void returnedIssuesWithoutEpicsHaveToMatchJql() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        clientUtils().createIssue("Bug", "PR", "issue 2");
        clientUtils().createIssue("Story", "PR", "issue 3");

        // The same filter as for the epic query, here applied to issues that belong to no epic.
        String jql = "issuetype=Story and summary~\"issue 1\"";
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(epicClient().getIssuesWithoutEpics(PageQueryParams.params(ImmutableMap.of("jql", jql))));

        assertThat(issuePage.issues, contains(isIssue(issue1)));
    }

    @Test
    public void issuesFromEpicAreReturnedWhenIssueIsRefereedByKey() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");

        // The epic is read once to get its key; the issues are moved using the numeric id and then
        // read back using the key, so both forms must name the same epic.
        String epicKey = ResponseStatusCodeMatcher.assertOk(epicClient().getEpic(epicId)).getKey();
        epicClient().moveIssuesToEpic(epicId, ImmutableList.of(issue1.key, issue2.id));

        Response<SearchResultsBean> issues = epicClient().getIssues(epicKey, PageQueryParams.all());

        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(issues);
        assertThat(issuePage.issues, contains(isIssue(issue1), isIssue(issue2)));
    }

}
