/*
 * Runs integration tests against the board's backlog endpoint. Each test starts from the restored
 * empty data set, with a default board created in setUp. Each test creates its own issues and may
 * put them into sprints or change their state. It then calls boardClient.getIssuesFromBacklog and
 * checks the page. Besides pagination, JQL and expand, the cases pin down which issues count as
 * backlog: sprint state, closed issues and board type.
 */
package it.com.tormevex.greenhopper.api.rest.board.issue;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.internal.client.FlagClient;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.greenhopper.matchers.RestApiMatchers;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

// TODO add tests for proper availability of JQL functions
@Restore("empty-jira.zip")
public class BoardIssuesInBacklogResourceTest extends AbstractPublicRestApiTest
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
        clientUtils().createIssue("Story", "PR", "issue 1");
        IssueCreateResponse issue2 = clientUtils().createIssue("Bug","PR","issue 2");
        IssueCreateResponse issue3 = clientUtils().createIssue("Story","PR","issue 3");
        clientUtils().createIssue("Bug","PR","issue 4");

        // Four issues in creation order, so skipping one and taking two gives issue 2 and issue 3.
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesFromBacklog(boardId, PageQueryParams.pagination(1, 2)));

        Assert.assertThat(issuePage.startAt, Is.is(1));
        Assert.assertThat(issuePage.maxResults, Is.is(2));
        Assert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue2), RestApiMatchers.isIssue(issue3)));
    }

    @Test
    public void returnedIssuesHaveToMatchJql() {
        IssueCreateResponse issue = clientUtils().createIssue("Story", "PR", "issue 1");
        clientUtils().createIssue("Bug", "PR", "issue 2");
        clientUtils().createIssue("Story", "PR", "issue 3");

        // Only issue 1 is a Story with a matching summary; the Bug and the other Story must be
        // filtered out.
        String jql = "issuetype=Story and summary~\"issue 1\"";
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesFromBacklog(boardId, PageQueryParams.params(ImmutableMap.of("jql", jql))));

        Assert.assertThat(issuePage.issues, Matchers.contains(RestApiMatchers.isIssue(issue)));
    }

    @Test
    public void expandParamShouldExpandSelectedData() {
        clientUtils().createIssue("Bug", "PR", "issue 2");

        // Names and schema are requested together in one expand value, and each section is checked
        // for presence.
        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesFromBacklog(boardId, PageQueryParams.params(ImmutableMap.of("expand", "names,schema"))));

        Assert.assertThat(issuePage.names, Matchers.notNullValue());
        Assert.assertThat(issuePage.schema, Matchers.notNullValue());
    }

    @Test
    public void issuesFromBacklogMustNotBeInActiveOrFutureSprint() {
        IssueCreateResponse issueWithoutSprint = clientUtils().createIssue("Story", "PR", "issueWithoutSprint");
        IssueCreateResponse issueInClosedSprint = clientUtils().createIssue("Story", "PR", "issueInClosedSprint");
        IssueCreateResponse issueInClosedAndFutureSprint = clientUtils().createIssue("Story", "PR", "issueInClosedAndFutureSprint");

        // Being in a closed sprint does not take an issue out of the backlog.
        // issueInClosedAndFutureSprint is also put into the future sprint below, so it must drop
        // out.
        sprintClient().createSprint("closed sprint2", "closed", boardId, issueInClosedSprint.key, issueInClosedAndFutureSprint.key);

        IssueCreateResponse issueInFutureSprint = clientUtils().createIssue("Story", "PR", "issueInFutureSprint");
        // The future sprint reuses issueInClosedAndFutureSprint, so that issue ends up in both a
        // closed and a future sprint.
        sprintClient().createSprint("future sprint", "future", boardId, issueInFutureSprint.key, issueInClosedAndFutureSprint.key);

        IssueCreateResponse issueInActiveSprint = clientUtils().createIssue("Story", "PR", "issueInActiveSprint");
        // An issue in an active sprint is the third case that must be kept out of the backlog.
        sprintClient().createSprint("active sprint", "active", boardId, issueInActiveSprint.key);

        SearchResultsBean backlogPage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesFromBacklog(boardId, PageQueryParams.all()));

        // The result must be exactly the issue with no sprint and the issue that is only in a
        // closed sprint, in creation order. Any issue in a future or active sprint is excluded,
        // even one that is also in a closed sprint.
        MatcherAssert.assertThat(backlogPage.issues, Matchers.contains(RestApiMatchers.isIssue(issueWithoutSprint), RestApiMatchers.isIssue(issueInClosedSprint)));
    }

    @Test
    public void issuesFromBacklogMustNotBeClosed() {
        IssueCreateResponse issue = clientUtils().createIssue("Story", "PR", "name");
        // The issue is flagged before the transition; the test checks only that the backlog is
        // empty after both steps.
        new FlagClient(getEnvironmentData()).flag(ImmutableSet.of(issue.key));
        // Applies the workflow transition with this id; after it, the issue is expected to leave
        // the backlog.
        clientUtils().transitionIssue(issue.key, "5");

        SearchResultsBean issuePage = ResponseStatusCodeMatcher.assertOk(boardClient.getIssuesFromBacklog(boardId, PageQueryParams.all()));

        MatcherAssert.assertThat(issuePage.issues, Matchers.empty());
    }

    @Test
    public void badRequestIsReturnedWhenRequestIsDoneOnKanbanBoard() {
        Long kanbanBoardId = clientUtils().createKanbanBoard("kanban", projectId);
        clientUtils().createIssue("Bug", "PR", "summary");

        // The Kanban board covers the same project and an issue exists, so the 400 comes from the
        // board type and not from missing data.
        ResponseStatusCodeMatcher.assertBadRequest(boardClient.getIssuesFromBacklog(kanbanBoardId, PageQueryParams.all()));
    }

}
