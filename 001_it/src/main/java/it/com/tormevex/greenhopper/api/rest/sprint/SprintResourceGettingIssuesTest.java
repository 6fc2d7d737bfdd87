/*
 * Integration tests for the REST call that lists the issues of one sprint. Each test creates
 * issues in project PR and puts some of them into sprints on a board. It then calls getIssues with
 * paging, a JQL filter, an expand list or all(), and checks the returned SearchResultsBean. Two
 * tests expect not found: one for a user who cannot see the sprint's board, and one for a sprint
 * id that does not exist.
 */
package it.com.tormevex.greenhopper.api.rest.sprint;

import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.all;
import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.pagination;
import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.params;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isIssue;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

/**
 * The tests rely on the state restored from empty-jira.zip, so the issues and sprints they assert
 * on are ones they create themselves.
 */
@Restore("empty-jira.zip")
public class SprintResourceGettingIssuesTest extends AbstractPublicRestApiTest
{

    /**
     * Sprint id that the tests expect to be absent after the restore; the not-found test needs it
     * to stay unused.
     */
    public static final long NOT_EXISTING_SPRINT_ID = 100000;

    @Override
    @Before
    public void setUp() throws Exception
    {
        // The inherited setup runs before the board is created.
        super.setUp();

        // The board's id lands in the inherited boardId field, which most tests pass to
        // createSprint; the permission test uses its own local board instead.
        createDefaultBoard();
    }

    @Test
    public void issuesAreReturnedWithPagination()
    {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "issue 3");
        IssueCreateResponse issue4 = clientUtils().createIssue("Bug", "PR", "issue 4");

        // The sprint holds the four issues in creation order, and the page asks for startAt 1 and
        // maxResults 2. With a zero-based start, issue1 is skipped and issue2 and issue3 fill the
        // page, so issue4 falls outside it.
        final SprintJson sprint = sprintClient().createSprint("sprint", "PR", boardId, issue1.key, issue2.key, issue3.key, issue4.key);
        SearchResultsBean issuePage = assertOk(
                sprintClient().getIssues(sprint.getId(), pagination(1, 2))
        );

        assertThat(issuePage.startAt, is(1));
        assertThat(issuePage.maxResults, is(2));
        // contains demands exactly these two issues in this order, so a shifted offset or a wrong
        // page size fails here.
        assertThat(issuePage.issues,
                contains(
                        isIssue(issue2),
                        isIssue(issue3))
        );
    }

    @Test
    public void returnedIssuesHaveToMatchJql()
    {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "issue 3");

        final SprintJson sprint = sprintClient().createSprint("sprint", "PR", boardId, issue1.key, issue2.key, issue3.key);
        // The JQL is applied on top of the sprint restriction: issue2 is dropped by type (Bug) and
        // issue3 by its summary, which leaves only issue1.
        String jql = "issuetype=Story and summary~\"issue 1\"";
        SearchResultsBean issuePage = assertOk(
                sprintClient().getIssues(
                        sprint.getId(),
                        params(ImmutableMap.<String, String>of("jql", jql))
                )
        );

        assertThat(issuePage.issues,
                contains(
                        isIssue(issue1)
                )
        );
    }

    @Test
    public void expandParamShouldExpandSelectedData()
    {
        IssueCreateResponse issue = clientUtils().createIssue("Bug", "PR", "issue 2");

        final SprintJson sprint = sprintClient().createSprint("sprint", "PR", boardId, issue.key);
        // Asking for names and schema should add both maps to the result; the test checks only
        // that they are present, not what they hold.
        SearchResultsBean issuePage = assertOk(
                sprintClient().getIssues(
                        sprint.getId(),
                        params(ImmutableMap.<String, String>of("expand", "names,schema"))
                )
        );

        assertThat(issuePage.names, notNullValue());
        assertThat(issuePage.schema, notNullValue());
    }

    @Test
    public void returnedIssuesShouldBeOnlyFromGivenSprint()
    {
        // Two distractors: an issue in no sprint and an issue in another sprint on the same board.
        // Querying futureSprint must return neither of them.
        clientUtils().createIssue("Story", "PR", "issueWithoutSprint");
        IssueCreateResponse issueInFutureSprint = clientUtils().createIssue("Story", "PR", "issueInFutureSprint");
        final SprintJson futureSprint = sprintClient().createSprint("future sprint", "future", boardId, issueInFutureSprint.key);

        IssueCreateResponse issueInActiveSprint = clientUtils().createIssue("Story", "PR", "issueInActiveSprint");
        sprintClient().createSprint("active sprint", "active", boardId, issueInActiveSprint.key);

        SearchResultsBean issuePage = assertOk(
                sprintClient().getIssues(futureSprint.getId(), all())
        );

        assertThat(issuePage.issues,
                contains(
                        isIssue(issueInFutureSprint)
                )
        );
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSprint()
    {
        final String fred = "fred";
        // fred is a read-only user, and the board below is visible only to admin, so the sprint on
        // it is hidden from fred.
        userController().createReadOnlyUser(fred);
        // This local boardId shadows the inherited field, so the sprint is created on the
        // admin-only board rather than the default one.
        long boardId = rapidViewClient().createBoardOnlyForAdmin("PR");

        IssueCreateResponse issueInFutureSprint = clientUtils().createIssue("Story", "PR", "issueInFutureSprint");
        final SprintJson futureSprint = sprintClient().createSprint("future sprint", "future", boardId, issueInFutureSprint.key);

        assertNotFound(
                sprintClient().loginAs(fred).getIssues(futureSprint.getId(), all())
        );
        // The same request as admin succeeds, which shows that fred's not-found comes from
        // permissions and not from a missing sprint.
        assertOk(
                sprintClient().loginAs("admin").getIssues(futureSprint.getId(), all())
        );
    }

    @Test
    public void notFoundIsReturnedWhenSprintNotExist()
    {
        assertNotFound(
                sprintClient().getIssues(NOT_EXISTING_SPRINT_ID, all())
        );
    }

}
