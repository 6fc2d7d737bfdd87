/*
 * Integration tests for the REST calls that fetch one board or list boards, run against a restored
 * empty Jira data set. Tests create scrum and kanban boards on the inherited projectId, and
 * sometimes on a freshly created project. They then call getBoard or getBoards and check the
 * result with matchers. The listing tests cover pagination and the type, name and projectKeyOrId
 * filters, alone and combined. Others check that bad filter values give 400 and that unknown or
 * hidden boards give 404. Two private helpers create a filter through the Jira filter REST client
 * and a board on it, for the case where a board's project link can only come from JQL.
 */
package it.com.tormevex.greenhopper.api.rest.board;

import com.atlassian.functest.greenhopper.rest.api.bean.BoardJson;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.restclient.Filter;
import com.atlassian.jira.testkit.client.restclient.FilterClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.all;
import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.pagination;
import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.param;
import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.params;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertCreated;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isBoard;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isEmptyPage;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isPage;
import static org.apache.commons.lang.RandomStringUtils.randomAlphabetic;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertThat;

@Restore ("empty-jira.zip")
public final class BoardResourceTest extends AbstractPublicRestApiTest
{
    // Only delegates to the parent setup; nothing extra is prepared here.
    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
    }

    @Test
    public void singleBoardIsReturned()
    {
        Long scrumBoardId = clientUtils().createScrumBoard("scrum-board", projectId);

        BoardJson board = assertOk(boardClient.getBoard(scrumBoardId));

        assertThat(board, isBoard(scrumBoardId, "scrum-board", "scrum"));
    }

    @Test
    public void selfLinksWork()
    {
        Long boardId = clientUtils().createScrumBoard("scrum-board", projectId);

        BoardJson boardFromRest = assertOk(boardClient.getBoard(boardId));
        // Fetching the board again through its self link must yield an equal board, which checks
        // that the link points back at the same resource.
        BoardJson boardFromSelf = assertOk(boardClient.getBoard(boardFromRest.getSelf()));
        assertThat(boardFromSelf, equalTo(boardFromRest));
    }

    @Test
    public void allBoardsAreReturnedWithPagination()
    {
        // Four boards are created so that a page that skips the first and holds two returns
        // exactly the second and third, in creation order.
        clientUtils().createScrumBoard("first-board", projectId);
        Long scrumBoardId = clientUtils().createScrumBoard("scrum-board", projectId);
        Long kanbanBoardId = clientUtils().createKanbanBoard("kanban-board", projectId);
        clientUtils().createKanbanBoard("fourth-board", projectId);

        PageJson<BoardJson> boardPage = assertOk(boardClient.getBoards(pagination(1, 2)));
        assertThat(boardPage, isPage(1L, null, 2, false, contains(isBoard(scrumBoardId, "scrum-board", "scrum"),
        isBoard(kanbanBoardId, "kanban-board", "kanban"))));
    }

    @Test
    public void kanbanBoardsAreReturnedWhenFilterForTypeIsEqualKanban()
    {
        clientUtils().createScrumBoard("scrum-board", projectId);
        Long kanbanBoardId = clientUtils().createKanbanBoard("kanban-board", projectId);

        // With one board of each type, the type filter must leave only the kanban one.
        PageJson<BoardJson> boardPage = assertOk(boardClient.getBoards(param("type", "kanban")));

        assertThat(boardPage.getValues(), contains(isBoard(kanbanBoardId, "kanban-board", "kanban")));
    }

    @Test
    public void scrumBoardsAreReturnedWhenFilterForTypeIsEqualScrum()
    {
        clientUtils().createKanbanBoard("kanban-board", projectId);
        Long scrumBoardId = clientUtils().createScrumBoard("scrum-board", projectId);

        PageJson<BoardJson> boardPage = assertOk(boardClient.getBoards(param("type", "scrum")));

        assertThat(boardPage, isPage(0L, null, 50, true, contains(isBoard(scrumBoardId, "scrum-board", "scrum"))));
    }

    @Test
    public void requestWithNameFilterShouldReturnsBoardsWhichNameContainsPassedPhrase()
    {
        Long boardId1 = clientUtils().createKanbanBoard("first board", projectId);
        Long boardId2 = clientUtils().createScrumBoard("second - BOARD", projectId);

        // The filter text first matches only the first board's name.
        PageJson<BoardJson> boardPage1 = assertOk(boardClient.getBoards(param("name", "first")));
        assertThat(boardPage1.getValues(), contains(isBoard(boardId1, "first board", "kanban")));

        // BoA matches both first board and second - BOARD, so the name filter is expected to match
        // substrings regardless of case.
        PageJson<BoardJson> boardPage2 = assertOk(boardClient.getBoards(param("name", "BoA")));
        assertThat(boardPage2.getValues(), contains(isBoard(boardId1, "first board", "kanban"), isBoard(boardId2, "second - BOARD", "scrum")));
    }

    @Test
    public void nameAndTypeFiltersShouldWorksTogether()
    {
        Long boardId1 = clientUtils().createKanbanBoard("first board", projectId);
        clientUtils().createScrumBoard("second - BOARD", projectId);
        clientUtils().createKanbanBoard("third", projectId);

        // Of the three boards, second - BOARD fails the type filter and third fails the name
        // filter, leaving only first board.
        ImmutableMap<String, String> filers = ImmutableMap.of("name", "BoA", "type", "kanban");
        PageJson<BoardJson> boardPage = assertOk(boardClient.getBoards(params(filers)));

        assertThat(boardPage.getValues(), contains(isBoard(boardId1, "first board", "kanban")));
    }

    @Test
    public void onlyProjectRelatedBoardsAreReturnedWhenFilteringByProject()
    {
        // A random three-letter upper-case key gives a second project besides the inherited one.
        Long newProjectId = createProjectLedBy("admin", randomAlphabetic(3).toUpperCase());

        Long boardId = clientUtils().createScrumBoard("first board", newProjectId);
        clientUtils().createScrumBoard("second - BOARD", projectId);

        ImmutableMap<String, String> filers = ImmutableMap.of("projectKeyOrId", newProjectId.toString());
        PageJson<BoardJson> boardPage = assertOk(boardClient.getBoards(params(filers)));

        assertThat(boardPage.getValues(), contains(isBoard(boardId, "first board", "scrum")));
    }

    @Test
    public void allFiltersWorkTogether()
    {
        Long newProjectId = createProjectLedBy("admin", randomAlphabetic(3).toUpperCase());

        Long boardId1 = clientUtils().createKanbanBoard("first board", projectId);
        clientUtils().createScrumBoard("second - BOARD", projectId);
        clientUtils().createKanbanBoard("third", projectId);
        // This extra third board sits on the other project, so both the name and the project
        // filter exclude it.
        clientUtils().createKanbanBoard("third", newProjectId);

        ImmutableMap<String, String> filers = ImmutableMap.of("name", "BoA", "type", "kanban", "projectKeyOrId", projectId.toString());
        PageJson<BoardJson> boardPage = assertOk(boardClient.getBoards(params(filers)));

        assertThat(boardPage.getValues(), contains(isBoard(boardId1, "first board", "kanban")));
    }

    @Test
    public void projectFilterReturnsBoardsOnlyLinkedToGivenProjectsByFilterJql() throws Exception
    {
        Long newProjectId = createProjectLedBy("admin", randomAlphabetic(3).toUpperCase());
        // The issue is reported by admin, so the reporter-only filter finds it and the board shows
        // one issue.
        backdoor().issues().createIssue(newProjectId, "summary");

        BoardJson board = assertCreated(createBoardWithFilter("reporter=admin"));

        SearchResultsBean searchResultsBean = assertOk(boardClient().getIssues(board.getId(), all()));
        assertThat(searchResultsBean.issues, hasSize(1));

        // The board's filter names no project, so filtering boards by that project still returns
        // an empty page. Issues the board finds do not link it to a project.
        ImmutableMap<String, String> filters = ImmutableMap.of("projectKeyOrId", newProjectId.toString());
        PageJson<BoardJson> boardPage = assertOk(boardClient.getBoards(params(filters)));

        assertThat(boardPage, isEmptyPage(BoardJson.class));
    }

    @Test
    public void getBoardsWithNonExistentProjectFilterReturns400()
    {
        // 99 is expected to be no project id in the restored data. An unknown project gives 400
        // rather than an empty page.
        final ImmutableMap<String, String> filters = ImmutableMap.of("projectKeyOrId", "99");
        assertBadRequest(boardClient.getBoards(params(filters)));
    }

    @Test
    public void badRequestStatusAreReturnedWhenFilterForTypeHasWrongValue()
    {
        clientUtils().createKanbanBoard("kanban-board", projectId);
        clientUtils().createScrumBoard("scrum-board", projectId);

        // An unknown type value is rejected with 400 even though boards of both valid types exist.
        assertBadRequest(boardClient.getBoards(param("type", "something wrong")));
    }

    @Test
    public void emptyListOfBoardsIsReturnedWhenThereAreNoBoards()
    {
        PageJson<BoardJson> boardPage = assertOk(boardClient.getBoards(all()));

        assertThat(boardPage, isEmptyPage(BoardJson.class));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToBoard()
    {
        Long boardId = rapidViewClient().createBoardOnlyForAdmin("PR");

        // For abcd the admin-only board is missing from the listing, and a direct fetch answers
        // 404, so the board's existence stays hidden.
        final PageJson<BoardJson> fredBoardPage = assertOk(boardClient.loginAs("abcd").getBoards(all()));
        assertThat(fredBoardPage, isEmptyPage(BoardJson.class));

        assertNotFound(boardClient.loginAs("abcd").getBoard(boardId));
    }

    @Test
    public void notFoundIsReturnedWhenBoardDoesNotExist()
    {
        // No board with this id is expected in the restored data.
        assertNotFound(boardClient.getBoard(100000L));
    }

    // Returns the raw response so the caller can assert the status; the filter id string is parsed
    // to Long for the board client.
    private Response<BoardJson> createBoardWithFilter(String filterJql)
    {
        String filterId = createFilterWithJql(filterJql);

        return boardClient().createBoard("newBoard", "scrum", Long.valueOf(filterId));
    }

    private String createFilterWithJql(String jql)
    {
        // Posts a filter named myfilter with the given JQL through the Jira filter REST client and
        // returns the id string from the response body.
        FilterClient filterClient = new FilterClient(getEnvironmentData());

        Filter filter = new Filter();
        filter.name = "myfilter";
        filter.jql = jql;
        filter.description = "test description";
        Response<Filter> response = filterClient.postFilterResponse(filter);
        return response.body.id;
    }
}
