/*
 * Integration tests for listing a board's epics through the REST resource. setUp creates the
 * default board, and createEpic adds epics to project "PR", marking some as done. The tests then
 * call boardClient.getEpics with paging or a "done" query parameter and match the returned page.
 * Error cases cover a non-existent board (404), a board hidden from the caller (404) and an
 * invalid "done" value (400).
 */
package it.com.tormevex.greenhopper.api.rest.board;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.greenhopper.matchers.RestApiMatchers;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.contains;
import static org.junit.Assert.assertThat;

@Restore ("empty-jira.zip")
public class BoardEpicResourceTest extends AbstractPublicRestApiTest {

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        createDefaultBoard();
    }

    public void allEpicsWhichAreVisibleOnBoardAreReturnedWithPagination() {
        createEpic("epic one", true);
        Long epicId2 = createEpic("epic two", true);
        Long epicId3 = createEpic("epic three", false);
        createEpic("epic four", false);

        PageJson<EpicJson> page = assertOk(boardClient.getEpics(boardId, PageQueryParams.pagination(1, 2)));
        assertThat(page, RestApiMatchers.isPage(1l, null, 50, true,
                contains(RestApiMatchers.isEpic(epicId2, "epic two", true), RestApiMatchers.isEpic(epicId3, "epic three", false))));

    }

    @Test
    public void emptyListOfVersionsIsReturnedWhenThereAreNoVersionsForBoardProject() {

        // With no epics created, asking for all entries must return an empty page.
        PageJson<EpicJson> page = assertOk(boardClient.getEpics(boardId, PageQueryParams.all()));
        assertThat(page, RestApiMatchers.isEmptyPage(EpicJson.class));

    }

    @Test
    public void notFoundIsReturnedWhenVersionsAreRequestedFormBoardWhichDoesNotExist() {
        // 100000 is taken as an id no board has in the restored empty data.
        long NOT_EXISTING_BOARD_ID = 100000;
        assertNotFound(boardClient.getEpics(NOT_EXISTING_BOARD_ID, PageQueryParams.all()));

    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToBoard() {
        Long boardId = rapidViewClient().createBoardOnlyForAdmin("PR");
        // The board is visible only to admin, so user "abcd" gets 404 instead of a listing.
        assertNotFound(boardClient.loginAs("abcd").getEpics(boardId, PageQueryParams.all()));
    }

    @Test
    public void doneEpicsAreReturnedWhenFilterForDoneIsTrue() {
        Long doneEpicId = createEpic("epic one", true);
        createEpic("epic two", false);

        // Of one done and one open epic, only the done one must come back for done=true.
        PageJson<EpicJson> boardPage = assertOk(boardClient.getEpics(boardId, PageQueryParams.param("done", "true")));
        assertThat(boardPage.getValues(), contains(RestApiMatchers.isEpic(doneEpicId, "epic one", true)));
    }

    @Test
    public void undoneEpicsAreReturnedWhenFilterForDoneIsFalse() {
        createEpic("epic one", true);
        Long undoneEpicId = createEpic("epic two", false);

        // The mirror of the previous test: done=false must return only the open epic.
        PageJson<EpicJson> boardPage = assertOk(boardClient.getEpics(boardId, PageQueryParams.param("done", "false")));
        assertThat(boardPage.getValues(), contains(RestApiMatchers.isEpic(undoneEpicId, "epic two", false)));
    }

    @Test
    public void badRequestStatusIsReturnedWhenFilterForDoneHasWrongValue() {
        createEpic("epic one", true);
        createEpic("epic two", false);

        // A value other than "true" or "false" for done must be rejected with 400.
        assertBadRequest(boardClient.getEpics(boardId, PageQueryParams.param("done", "something wrong")));
    }

    // Creates an epic in project "PR" and marks it done when done is true, returning its id for
    // matching against results.
    private Long createEpic(String name, boolean done) {
        Long epicId = epicClient().createEpic("PR", name);
        if(done) {
            epicClient().markAsDone(epicId);
        }
        return epicId;
    }


}
