/*
 * Integration tests for the agile rank endpoint, run against a restored empty instance. setUp
 * creates three stories in project PR, in order 1, 2, 3. Each test then builds an
 * IssueRankRequestJson from those issues, sends it, and reads the board's issue list back to check
 * the resulting order. The constructor arguments are, in order, the issues to move, an issue to
 * rank them before, an issue to rank them after, and an optional rank field id; the assertions
 * show the first three. The last test checks that a request touching an issue the user cannot
 * schedule is refused as a whole.
 */
package it.com.tormevex.greenhopper.api.rest;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.IssueRankRequestJson;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.restclient.ProjectRoleClient;
import com.google.common.collect.ImmutableList;

import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.RestApiMatchers.isIssue;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.Assert.assertThat;

@Restore ("empty-jira.zip")
public class IssueRankResourceTest extends AbstractPublicRestApiTest
{
    // Recreated before every test, so each test starts with three fresh stories created in the
    // order 1, 2, 3.
    private IssueCreateResponse issue1;
    private IssueCreateResponse issue2;
    private IssueCreateResponse issue3;

    @Before
    @Override
    public void setUp() throws Exception
    {
        super.setUp();

        issue1 = clientUtils().createIssue("Story", "PR", "name1");
        issue2 = clientUtils().createIssue("Story", "PR", "name2");
        issue3 = clientUtils().createIssue("Story", "PR", "name3");
    }

    @Test
    public void rankingShouldRankListOfIssuesBeforeGivenIssueForDefaultRankField()
    {
        Long boardId = clientUtils().createScrumBoard("board", projectId);

        // The list mixes an id and a key, so the endpoint must resolve both forms; a null rank
        // field means the default rank field is used.
        IssueRankRequestJson issueRankRequest = new IssueRankRequestJson(
                ImmutableList.of(issue2.id, issue3.key),
                issue1.id, null, null);
        // A successful rank returns 204 No Content with no body, so the new order can only be
        // checked through a separate board read.
        ResponseStatusCodeMatcher.assertNoContent(agileIssueClient().rankIssues(issueRankRequest));

        SearchResultsBean issuesFromBoard =
                ResponseStatusCodeMatcher.assertOk(boardClient().getIssues(boardId, PageQueryParams.all()));
        // contains checks exact order: issues 2 and 3 keep their list order and come directly
        // before issue 1, which drops to last.
        assertThat(issuesFromBoard.issues, contains(isIssue(issue2), isIssue(issue3), isIssue(issue1)));
    }

    @Test
    public void rankingShouldRankListOfIssuesAfterGivenIssueForDefaultRankField()
    {
        Long boardId = clientUtils().createScrumBoard("board", projectId);

        // The before-issue is null and issue3 is the after-issue, so issues 1 and 2 move behind 3.
        IssueRankRequestJson issueRankRequest = new IssueRankRequestJson(ImmutableList.of(issue1.id, issue2.key), null,
                                                                         issue3.id, null);
        ResponseStatusCodeMatcher.assertNoContent(agileIssueClient().rankIssues(issueRankRequest));

        SearchResultsBean issuesFromBoard = ResponseStatusCodeMatcher
                .assertOk(boardClient().getIssues(boardId, PageQueryParams.all()));
        // Expected order is 3, 1, 2: issue 3 moves to the top because the two ranked issues are
        // placed after it.
        assertThat(issuesFromBoard.issues, contains(isIssue(issue3), isIssue(issue1), isIssue(issue2)));
    }

    @Test
    public void rankingShouldRankListOfIssuesBeforeGivenIssueForGivenRankField()
    {
        Long rankFieldId = createRankField();
        // The filter orders by the new custom field (cf[N], where N is the numeric id), so the
        // board's order shows the values of that field rather than the default rank.
        Long boardId = rapidViewClient().createScrumBoardWithFilter(String.format("project = %s ORDER BY cf[%s]", "PR", rankFieldId), "admin");
        boardClient().getIssues(boardId, PageQueryParams.all()); //this will add rank for all issues

        // The same before-ranking as the default-field case, but it passes the custom field id as
        // the fourth argument and uses keys and ids the other way round.
        IssueRankRequestJson issueRankRequest = new IssueRankRequestJson(ImmutableList.of(issue2.key, issue3.id),
                                                                         issue1.key, null, rankFieldId);
        ResponseStatusCodeMatcher.assertNoContent(agileIssueClient().rankIssues(issueRankRequest));

        SearchResultsBean issuesFromBoard = ResponseStatusCodeMatcher
                .assertOk(boardClient().getIssues(boardId, PageQueryParams.all()));
        assertThat(issuesFromBoard.issues, contains(isIssue(issue2), isIssue(issue3), isIssue(issue1)));
    }

    @Test
    public void rankingShouldRankListOfIssuesAfterGivenIssueForGivenRankField()
    {
        Long rankFieldId = createRankField();
        Long boardId = rapidViewClient().createScrumBoardWithFilter(String.format("project = %s ORDER BY cf[%s]", "PR", rankFieldId), "admin");
        boardClient().getIssues(boardId, PageQueryParams.all()); //this will add rank for all issues

        // This request is the same as the earlier after-ranking case except for the explicit rank
        // field.
        IssueRankRequestJson issueRankRequest = new IssueRankRequestJson(ImmutableList.of(issue1.id, issue2.key), null,
                                                                         issue3.id, rankFieldId);
        ResponseStatusCodeMatcher.assertNoContent(agileIssueClient().rankIssues(issueRankRequest));

        SearchResultsBean issuesFromBoard = ResponseStatusCodeMatcher
                .assertOk(boardClient().getIssues(boardId, PageQueryParams.all()));
        assertThat(issuesFromBoard.issues, contains(isIssue(issue3), isIssue(issue1), isIssue(issue2)));
    }

    // Ranking is expected to pass the schedule permission check only, so removing Edit Issues from
    // Developers must not turn the 204 into an error.
    @Test
    public void rankingWorksIfUserDoesNotHavePermissionToEditIssues()
    {
        // This removes the project role permission from the default scheme, so it affects every
        // project that uses that scheme, including PR.
        new PermissionSchemesControl(getEnvironmentData())
                .removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.EDIT_ISSUES, EmptyJiraDataSet.Roles.DEVELOPERS_ID);

        Long boardId = clientUtils().createScrumBoard("board", projectId);

        IssueRankRequestJson issueRankRequest = new IssueRankRequestJson(
                ImmutableList.of(issue2.id, issue3.key),
                issue1.id, null, null);

        ResponseStatusCodeMatcher.assertNoContent(agileIssueClient().rankIssues(issueRankRequest));

        SearchResultsBean issuesFromBoard =
                ResponseStatusCodeMatcher.assertOk(boardClient().getIssues(boardId, PageQueryParams.all()));

        assertThat(issuesFromBoard.issues, contains(isIssue(issue2), isIssue(issue3), isIssue(issue1)));

    }

    @Test
    public void forbiddenIsReturnedWhenUserDoesNotHaveSchedulePermissionToAtLeastOneIssueAndOtherIssuesAreNotChanged()
    {
        String projectKey2 = "ABC";
        Long abcProjectId = createProjectLedBy("admin", projectKey2);

        // The board spans both projects, so the final read returns issues from ABC and PR
        // together.
        Long boardId = clientUtils().createScrumBoard("multi project board", abcProjectId, projectId);

        IssueCreateResponse abcIssue = clientUtils().createIssue("Story", projectKey2, "name2");

        // User "test" joins the Administrators role only in ABC. After the two permission changes
        // below, Schedule Issues belongs to Administrators and not to Developers, so "test" can
        // schedule ABC issues but not PR issues.
        new ProjectRoleClient(getEnvironmentData()).addActors(projectKey2, "Administrators", null, "test");
        new PermissionSchemesControl(getEnvironmentData())
                .removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.SCHEDULE_ISSUES, EmptyJiraDataSet.Roles.DEVELOPERS_ID);
        new PermissionSchemesControl(getEnvironmentData())
                .addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.SCHEDULE_ISSUES, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);

        // This contains only the ABC issue, which "test" may schedule. Anchoring on a PR issue
        // that it cannot schedule is still accepted.
        IssueRankRequestJson validIssueRankRequest = new IssueRankRequestJson(ImmutableList.of(abcIssue.key), issue1.id, null, null);
        ResponseStatusCodeMatcher.assertNoContent(agileIssueClient().loginAs("test").rankIssues(validIssueRankRequest));

        // Adding issue1 and issue2 from PR, which "test" cannot schedule, makes the whole request
        // fail with 403.
        IssueRankRequestJson notValidIssueRankRequest = new IssueRankRequestJson(
                ImmutableList.of(abcIssue.key, issue1.key, issue2.key), issue3.id, null, null);
        ResponseStatusCodeMatcher.assertForbidden(agileIssueClient().loginAs("test").rankIssues(notValidIssueRankRequest));

        SearchResultsBean issuesFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getIssues(boardId, PageQueryParams.all()));
        // containsInAnyOrder only checks that all four issues are still on the board; their order
        // is not asserted.
        MatcherAssert.assertThat(issuesFromBoard.issues, containsInAnyOrder(isIssue(abcIssue), isIssue(issue1), isIssue(issue2), isIssue(issue3)));
    }

    // Creates a lexorank custom field and returns its numeric id for use in JQL cf[...] clauses
    // and in the rank request.
    private Long createRankField()
    {
        final String customFieldId = backdoor().customFields()
                                               .createCustomField("New Rank", "New Rank Field", "com.pyxis.greenhopper.jira:gh-lexo-rank", null);

        return getIdInLongFormFromCustomFieldId(customFieldId);
    }

    // Takes the part after the first underscore as a long, for example "customfield_10100" gives
    // 10100. It throws ArrayIndexOutOfBoundsException when there is no underscore and
    // NumberFormatException when that part is not numeric.
    private Long getIdInLongFormFromCustomFieldId(String customFieldId)
    {
        final String[] segments = customFieldId.split("_");
        return Long.parseLong(segments[1]);
    }
}
