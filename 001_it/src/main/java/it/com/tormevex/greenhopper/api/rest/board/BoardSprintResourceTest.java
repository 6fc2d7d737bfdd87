/*
 * Integration tests for the board sprints REST endpoint. Each test starts from the empty dataset
 * named in the class annotation, with a default board created before it runs. Each test builds
 * sprints, issues or boards through the helper clients and calls boardClient.getSprints with
 * paging or a state filter. It then checks the returned page with matchers, or checks only the
 * HTTP status. The tests cover paging, state filtering, sprints seen through issues shared between
 * boards, 404 for a missing board or no permission, and 400 for Kanban boards or a bad filter
 * value.
 */
package it.com.tormevex.greenhopper.api.rest.board;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isEmptyPage;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isPage;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isSprint;
import static org.hamcrest.Matchers.contains;
import static org.junit.Assert.assertThat;

/**
 * Tests for resources implemented in {@link BoardSprintResource}.
 */
@Restore ("empty-jira.zip")
public class BoardSprintResourceTest extends AbstractPublicRestApiTest {

    // The base setup runs first, and the default board used as boardId in most tests is created on
    // top of it.
    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        createDefaultBoard();
    }

    // Four future sprints are created in order, and the page is requested with a start of 1 and a
    // size of 2. contains() checks order, so the expected result is exactly sprint2 then sprint3:
    // the first sprint is skipped and the fourth falls outside the page.
    @Test
    public void allSprintsWhichAreVisibleOnBoardAreReturnedWithPagination() {
        sprintClient().createSprint("sprint1", "future", boardId);
        final SprintJson sprint2 = sprintClient().createSprint("sprint2", "future", boardId);
        final SprintJson sprint3 = sprintClient().createSprint("sprint3", "future", boardId);
        sprintClient().createSprint("sprint4", "future", boardId);

        PageJson<SprintJson> sprintPage = assertOk(boardClient.getSprints(boardId, PageQueryParams.pagination(1, 2)));

        assertThat(sprintPage, isPage(1l, null, 2, false, contains(
           isSprint(sprint2.getId(), "sprint2"),
           isSprint(sprint3.getId(), "sprint3")
        )));
    }

    // No sprint is created, so the default board must yield an empty page rather than an error.
    @Test
    public void emptyListOfSprintsIsReturnedWhenThereAreNoSprintsOnBoard() {
        PageJson<SprintJson> boardPage = assertOk(boardClient.getSprints(boardId, PageQueryParams.all()));

        assertThat(boardPage, isEmptyPage(SprintJson.class));
    }

    // Both boards use the same project. The sprint is created on the second board with the issue,
    // yet it must show on the first board because that issue is also on it.
    @Test
    public void sprintCreatedOnDifferentBoardIsVisibleWhenContainsAtLeastOneIssueWhichBelongsToSpecifiedBoard() {
        //Given
        Long boardId1 = clientUtils().createScrumBoard("scrum-board1", projectId);
        Long boardId2 = clientUtils().createScrumBoard("scrum-board2", projectId);
        IssueCreateResponse issue = clientUtils().createIssue("Bug", "PR", "summary");
        SprintJson sprint = sprintClient().createSprint("sprint", "future", boardId2, issue.id);

        //When
        PageJson<SprintJson> sprintPage = assertOk(boardClient.getSprints(boardId1, PageQueryParams.all()));

        //Then
        assertThat(sprintPage.getValues(), contains(isSprint(sprint.getId(), "sprint")));
    }

    // The creation order is closed, future, active, but the expected order is active then future.
    // The closed sprint must be filtered out.
    @Test
    public void activeAndFutureSprintsAreReturnedWhenFilterForStateContainsActiveAndFuture() {
        sprintClient().createSprint("closed-sprint", "closed", boardId);
        final SprintJson futureSprint = sprintClient().createSprint("future-sprint", "future", boardId);
        final SprintJson activeSprint = sprintClient().createSprint("active-sprint", "active", boardId);

        PageJson<SprintJson> boardPage = assertOk(boardClient.getSprints(boardId, PageQueryParams.param("state", "future,active")));

        assertThat(boardPage.getValues(), contains(
            isSprint(activeSprint.getId(), "active-sprint"),
            isSprint(futureSprint.getId(), "future-sprint")
        ));
    }

    // Only the sprint in the closed state may remain when the filter is closed; the future and
    // active sprints are left out.
    @Test
    public void closedSprintsAreReturnedWhenFilterForStateIsEqualClosed() {
        sprintClient().createSprint("future-sprint", "future", boardId);
        sprintClient().createSprint("active-sprint", "active", boardId);
        final SprintJson closedSprint = sprintClient().createSprint("closed-sprint", "closed", boardId);


        PageJson<SprintJson> boardPage = assertOk(boardClient.getSprints(boardId, PageQueryParams.param("state", "closed")));

        assertThat(boardPage.getValues(), contains(isSprint(closedSprint.getId(), "closed-sprint")));
    }

    // The local boardId hides the field. A state value that matches no known state must make the
    // whole request fail with 400 rather than return an empty page.
    @Test
    public void badRequestStatusIsReturnedWhenFilterForStateHasWrongValue() {
        //Given
        Long boardId = clientUtils().createScrumBoard("scrum-board1", projectId);
        clientUtils().createSprint("future-sprint", boardId);

        //When
        //Then
        assertBadRequest(boardClient.getSprints(boardId, PageQueryParams.param("state", "something wrong")));
    }

    // 100000 is taken as an id that no board has in the restored dataset.
    @Test
    public void notFoundIsReturnedWhenSprintsAreRequestedFormBoardWhichDoesNotExist() {
        //When
        //Then
        assertNotFound(boardClient.getSprints(100000L, PageQueryParams.all()));
    }

    // A user without access to the board gets 404, not a permission error, so the board's
    // existence stays hidden.
    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToBoard() {
        //Given
        Long boardId = rapidViewClient().createBoardOnlyForAdmin("PR");

        //When
        //Then
        assertNotFound(boardClient.loginAs("test").getSprints(boardId, PageQueryParams.all()));
    }

    // The call on the second scrum board must still succeed, so that the later 400 is known to
    // come from the Kanban board type and not from the shared issue setup.
    @Test
    public void returningSprintsForKanbanBoardShouldNotBePossible() {
        //Given scrum boards
        Long scrumBoardId1 = clientUtils().createScrumBoard("scrum", projectId);
        Long scrumBoardId2 = clientUtils().createScrumBoard("scrum2", projectId);
        //Kanban board
        Long kanbanBoardId = clientUtils().createKanbanBoard("kanban", projectId);
        //Given issue and sprint created for scrum board1
        IssueCreateResponse issue = clientUtils().createIssue("Bug", "PR", "summary");
        sprintClient().createSprint("sprint", "future", scrumBoardId1, issue.id);

        //When issue from sprint is visible on scrum board2
        //Then
        assertOk(boardClient.getSprints(scrumBoardId2, PageQueryParams.all()));

        //When trying to return sprints for kanban board
        //Then error is returned
        assertBadRequest(boardClient.getSprints(kanbanBoardId, PageQueryParams.all()));
    }

    // The sprint is tied to the default board through the issue key. The second board's filter has
    // only a project clause and no ordering by rank, and it must still return that sprint.
    @Test
    public void returningSprintsForBoardWithFilterWithoutOrderByRankShouldBePossible() {
        //Given issue created on board
        String issueKey = clientUtils().createIssue("Story", "PR", "summary").key;
        //and sprint with this issue is created for this board
        SprintJson sprint = sprintClient().createSprint("sprint1", "future", boardId, issueKey);


        //Given scrum board with filter without order by rank clause
        Long boardWithoutRankId = rapidViewClient().createScrumBoardWithFilter("project = PR", "admin");

        //When
        PageJson<SprintJson> sprintJsonPageJson = assertOk(boardClient.getSprints(boardWithoutRankId, PageQueryParams.all()));

        //Then sprint is returned
        assertThat(sprintJsonPageJson.getValues(), contains(isSprint(sprint)));
    }
}
