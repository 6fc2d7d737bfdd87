/*
 * Integration tests for the endpoint that lists the issues of one sprint on a board. Each test
 * creates issues in project PR and puts them into sprints on a board. It then calls
 * getIssuesForSprint and checks the result. The cases covered are paging, JQL filtering, expanded
 * data, scoping to a single sprint, and the error statuses: 404 for a user without permission or a
 * missing sprint, and 400 for a kanban board. Most tests use the inherited boardId; two build
 * their own boards.
 */
package it.com.tormevex.greenhopper.api.rest.board.issue;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isIssue;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@Restore("empty-jira.zip")
public class BoardIssuesInSprintResourceTest extends AbstractPublicRestApiTest {

    @Override
    @Before
    public void setUp() throws Exception {
        // The base setup runs before the default board is created, so the clients it prepares are
        // ready when createDefaultBoard uses them.
        super.setUp();
        createDefaultBoard();
    }
    @Test
    public void issuesAreReturnedWithPagination() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "issue 3");
        IssueCreateResponse issue4 = clientUtils().createIssue("Bug", "PR", "issue 4");

        SprintJson sprint = sprintClient()
                .createSprint("sprint", "PR", boardId, issue1.key, issue2.key, issue3.key, issue4.key);

        // pagination(1, 2) means startAt 1 and maxResults 2 over the four sprint issues. The page
        // skips issue1, holds issue2 and issue3, and leaves out issue4.
        SearchResultsBean issuePage = assertOk(boardClient
                .getIssuesForSprint(boardId, sprint.getId(), PageQueryParams.pagination(1, 2)));

        assertThat(issuePage.startAt, is(1));
        assertThat(issuePage.maxResults, is(2));

        // contains demands exactly these two issues in this order, so it also checks that the
        // sprint's issues come back in creation order.
        assertThat(issuePage.issues, contains(isIssue(issue2), isIssue(issue3)));
    }

    @Test
    public void returnedIssuesHaveToMatchJql() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "issue 3");

        SprintJson sprint = sprintClient().createSprint("sprint", "PR", boardId, issue1.key, issue2.key, issue3.key);

        // Both clauses must hold: the type clause drops the Bug issue2, and the test expects only
        // issue1 to pass the summary match.
        String jql = "issuetype=Story and summary~\"issue 1\"";
        SearchResultsBean issuePage = assertOk(boardClient
                .getIssuesForSprint(boardId, sprint.getId(), PageQueryParams.params(ImmutableMap.<String, Object>of("jql", jql))))
        ;

        assertThat(issuePage.issues, contains(isIssue(issue1)));
    }

    @Test
    public void expandParamShouldExpandSelectedData() {
        IssueCreateResponse issue = clientUtils().createIssue("Bug", "PR", "issue 2");

        SprintJson sprint = sprintClient().createSprint("sprint", "PR", boardId, issue.key);

        // expand takes a comma-separated list; the assertions only check that the names and schema
        // sections come back filled.
        SearchResultsBean issuePage = assertOk(boardClient
                .getIssuesForSprint(boardId, sprint.getId(), PageQueryParams.params(ImmutableMap.<String, Object>of("expand", "names,schema"))))
        ;

        assertThat(issuePage.names, not(nullValue()));
        assertThat(issuePage.schema, not(nullValue()));
    }

    @Test
    public void returnedIssuesShouldBeOnlyFromGivenSprint() {
        // An issue with no sprint and an issue in a second sprint act as decoys; the query for the
        // future sprint must return neither.
        clientUtils().createIssue("Story", "PR", "issueWithoutSprint");

        IssueCreateResponse issueInFutureSprint = clientUtils().createIssue("Story", "PR", "issueInFutureSprint");
        SprintJson futureSprint = sprintClient()
                .createSprint("future sprint", "future", boardId, issueInFutureSprint.key);


        IssueCreateResponse issueInActiveSprint = clientUtils().createIssue("Story", "PR", "issueInActiveSprint");
        sprintClient().createSprint("active sprint", "active", boardId, issueInActiveSprint.key);

        SearchResultsBean issuePage = assertOk(boardClient.getIssuesForSprint(boardId, futureSprint.getId(), PageQueryParams.all()));

        assertThat(issuePage.issues, contains(isIssue(issueInFutureSprint)));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSprint() {
        // This test builds its own board from an admin-owned filter, and its local boardId hides
        // the inherited one.
        String filterId = backdoor().searchRequests().loginAs("admin")
                .createFilter("admin", "project = PR ORDER BY Rang", "adminFilter", "");
        Response<CreateResponse> boardResponse = rapidViewClient()
                .postCreateViewAdvanced(new CreateAdvancedRequest().filterId(Long.valueOf(filterId)).name("scrum-board").methodology("scrum"));
        Long boardId = assertOk(boardResponse).id;

        IssueCreateResponse issueInFutureSprint = clientUtils().createIssue("Story", "PR", "issueInFutureSprint");
        SprintJson sprint = sprintClient().createSprint("future sprint", "future", boardId, issueInFutureSprint.key);

        // The test expects not found, rather than a forbidden status, when user abcd asks for a
        // sprint on this board.
        assertNotFound(boardClient.loginAs("abcd").getIssuesForSprint(boardId, sprint.getId(), PageQueryParams.all()));

        // The same request as admin must succeed, which shows the 404 above comes from the user
        // and not from the board or sprint.
        assertOk(boardClient.loginAs("admin").getIssuesForSprint(boardId, sprint.getId(), PageQueryParams.all()));
    }

    @Test
    public void notFoundIsReturnedWhenSprintNotExist() {
        // 100000 is an id that no sprint created here has.
        assertNotFound(boardClient.getIssuesForSprint(boardId, 100000L, PageQueryParams.all()));
    }

    @Test
    public void badRequestIsReturnedWhenRequestIsDoneOnKanbanBoard() {
        Long scrumBoardId = clientUtils().createScrumBoard("scrum", projectId);
        Long kanbanBoardId = clientUtils().createKanbanBoard("kanban", projectId);

        IssueCreateResponse issue = clientUtils().createIssue("Bug", "PR", "summary");
        // The sprint belongs to the scrum board, but the request names the kanban board; the test
        // expects 400 for that pairing.
        SprintJson sprint = sprintClient().createSprint("sprint", "future", scrumBoardId, issue.id);

        assertBadRequest(boardClient.getIssuesForSprint(kanbanBoardId, sprint.getId(), PageQueryParams.all()));
    }
}
