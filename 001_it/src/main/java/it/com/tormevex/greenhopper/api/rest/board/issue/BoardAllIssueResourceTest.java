/*
 * Runs integration tests against the board endpoint that lists all of a board's issues. Each test
 * starts from the restored empty data set. setUp builds the default board and looks up the managed
 * rank field before any test body runs. Every test then creates its own issues, calls
 * boardClient.getIssues and checks the returned page with the shared matchers. The cases cover
 * pagination, JQL filtering and ordering, expand, rejected JQL, board type and project scoping.
 */
package it.com.tormevex.greenhopper.api.rest.board.issue;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.RankBefore;
import com.atlassian.functest.greenhopper.rest.api.RankClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.greenhopper.matchers.RestApiMatchers;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

// TODO add tests for proper availability of JQL functions
@Restore("empty-jira.zip")
public class BoardAllIssueResourceTest extends AbstractPublicRestApiTest
{
    /**
     * Helper bound to this test's environment data; in this class it is used only to look up the
     * rank field, while issue creation goes through clientUtils() instead.
     */
    private ClientUtils clientUtils;
    /**
     * Id of the rank custom field the board manages; only the ranking test reads it, to tell
     * RankClient which field to reorder.
     */
    private Long rankCustomFieldId;

    @Override
    @Before
    public void setUp() throws Exception
    {
        // The base setup runs before the board is created, so the superclass's preparation comes
        // ahead of anything this class adds.
        super.setUp();
        createDefaultBoard();
        clientUtils = new ClientUtils(getEnvironmentData());
        rankCustomFieldId = clientUtils.getManagedRankFieldId();
    }

    @Test
    public void issuesAreReturnedWithPagination() {
        clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug","PR","issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story","PR","issue 3");
        clientUtils().createIssue("Bug","PR","issue 4");

        // The issues are created in order 1 to 4. startAt 1 skips the first one and maxResults 2
        // takes the next two, so the page must hold issue 2 and issue 3. This relies on the board
        // returning issues in creation order when no JQL sort is given.
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssues(boardId, PageQueryParams.pagination(1, 2)));

        Assert.assertThat(issuePage.startAt, Is.is(1));
        Assert.assertThat(issuePage.maxResults, Is.is(2));
        Assert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue2), RestApiMatchers.isIssue(issue3)));
    }

    @Test
    public void returnedIssuesHaveToMatchJql() {
        IssueCreateResponse issue = clientUtils().createIssue("Story", "PR", "issue 1");
        clientUtils().createIssue("Bug", "PR", "issue 2");
        clientUtils().createIssue("Story", "PR", "issue 3");

        // Issue 3 is also a Story, so the summary clause is what narrows the result down to issue
        // 1 alone.
        String jql = "issuetype=Story and summary~\"issue 1\"";
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssues(boardId, PageQueryParams.params(ImmutableMap.of("jql", jql))));

        Assert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue)));
    }

    @Test
    public void expandParamShouldExpandSelectedData() {
        clientUtils().createIssue("Bug", "PR", "issue 2");

        // Names and schema are requested together as one comma-separated expand value, and each
        // section is checked separately below.
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssues(boardId, PageQueryParams.params(ImmutableMap.of("expand", "names,schema"))));

        Assert.assertThat(issuePage.names, Matchers.notNullValue());
        Assert.assertThat(issuePage.schema, Matchers.notNullValue());
    }

    @Test
    public void badRequestIsReturnedWhenJqlCanNotBeParsed() {
        // This text is not JQL syntax at all, and the endpoint must answer 400 rather than return
        // an empty page.
        String jql = "wrong query";
        ResponseStatusCodeMatcher.assertBadRequest(boardClient.getIssues(boardId, PageQueryParams.params(ImmutableMap.of("jql", jql))));
    }

    @Test
    public void badRequestIsReturnedWhenJqlIsNotValid() {
        // This parses as JQL but calls a function that does not exist, so it checks the validation
        // step separately from the parse failure above.
        String jql = "summary = notExistingFunction()";
        ResponseStatusCodeMatcher.assertBadRequest(boardClient.getIssues(boardId, PageQueryParams.params(ImmutableMap.of("jql", jql))));
    }

    @Test
    public void epicsAreNotReturnedForScrumBoard() {
        // A second board over the same project, so the only thing that differs from the Kanban
        // test below is the board type.
        final Long scrumBoardId = clientUtils().createScrumBoard("scrum-board", new Long[]{this.projectId});

        createEpic("name", "PR");

        SearchResultsBean searchResults = ResponseStatusCodeMatcher.assertOk(boardClient.getIssues(scrumBoardId, PageQueryParams.all()));
        // The epic is the only issue in the project, so an empty list shows that the scrum board
        // leaves epics out.
        Assert.assertThat(searchResults.issues, Matchers.empty());
    }

    @Test
    public void epicsAreReturnedForKanbanBoard() {
        final Long kanbanBoardId = clientUtils().createKanbanBoard("kanban-board", new Long[]{this.projectId});

        createEpic("name", "PR");

        SearchResultsBean searchResults = ResponseStatusCodeMatcher.assertOk(boardClient.getIssues(kanbanBoardId, PageQueryParams.all()));
        // Same setup as the scrum case, but here the single epic must come back.
        Assert.assertThat(searchResults.issues, Matchers.hasSize(1));
    }

    @Test
    public void issuesFromOtherBoardsAreNotReturned() {
        final String projectKey = "OTHER";
        // The issue lives in a second project that the default board does not cover, so the board
        // must return nothing even though an issue exists.
        createProjectLedBy("admin", projectKey);
        clientUtils().createIssue("Story", projectKey, "name");

        SearchResultsBean searchResults = ResponseStatusCodeMatcher.assertOk(boardClient.getIssues(boardId, PageQueryParams.all()));
        Assert.assertThat(searchResults.issues, Matchers.empty());
    }

    @Test
    public void emptyListOfIssuesIsReturnedWhenThereAreNoIssues() {
        SearchResultsBean searchResults = ResponseStatusCodeMatcher.assertOk(boardClient.getIssues(boardId, PageQueryParams.all()));
        Assert.assertThat(searchResults.issues, Matchers.empty());
    }

    @Test
    public void jqlOrderingShouldHaveHigherPriorityThanBoardOrdering() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", "PR", "C issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug", "PR", "A issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "B issue 3");

        RankClient rankClient = new RankClient(getEnvironmentData());
        // Moves issue 3 ahead of issue 1 in board rank, which turns the creation order 1, 2, 3
        // into rank order 3, 1, 2 before any JQL sort. rankCustomFieldId from setUp names the
        // field being reordered.
        RankBefore rankBeforeRequest = new RankBefore().customFieldId(rankCustomFieldId).issueKeys(issue3.key).rankBeforeKey(issue1.key);

        rankClient.putRankBefore(rankBeforeRequest);

        // Bugs and Stories form two groups, and Bug sorts before Story, so the Bug comes first
        // although board rank puts it last. Within the Story group, issue 3 comes before issue 1
        // only because of the rank change, so the expected order shows the JQL sort applied first
        // and board rank breaking ties.
        String jql = "ORDER BY issuetype";
        SearchResultsBean searchResults = ResponseStatusCodeMatcher.assertOk(boardClient.getIssues(boardId, PageQueryParams.params(ImmutableMap.of("jql", jql))));
        Assert.assertThat(searchResults.issues, Matchers.contains(RestApiMatchers.isIssue(issue2), RestApiMatchers.isIssue(issue3), RestApiMatchers.isIssue(issue1)));
    }
}
