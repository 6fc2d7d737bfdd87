/*
 * Integration tests for creating boards through the REST resource from a filter id and a board
 * type. Filters are made through the testkit backdoor, then boardClient.createBoard is called, as
 * admin or as user "abcd". Success is checked by the board JSON and, in some tests, by reading the
 * board and its configuration back. Failure cases expect 400 for a bad type, a missing filter, or
 * a filter the caller cannot use. Two tests revoke a global permission first and check that board
 * creation still succeeds; one of them also checks that the board uses a different filter from the
 * shared one it was given and that the user then owns a filter with an empty share list.
 */
package it.com.tormevex.greenhopper.api.rest.board;

import com.atlassian.functest.greenhopper.rest.api.bean.BoardConfigJson;
import com.atlassian.functest.greenhopper.rest.api.bean.BoardJson;
import com.atlassian.greenhopper.matchers.RestApiMatchers;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.SearchRequestControl;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.hamcrest.core.Is;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertCreated;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

@Restore ("empty-jira.zip")
public class BoardCreateResourceTest extends AbstractPublicRestApiTest {
    // Default name and type for created boards; the loop test shadows boardName with a per-type
    // value.
    private final String boardName = "Test board";
    private final String boardType = "kanban";

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
    }

    @Test
    public void boardIsCreatedWhenAllParamsAreValid() {
        Long filterId = createFilterForProject("PR", "admin");
        Response<BoardJson> responseForCreation = boardClient.createBoard(boardName, boardType, filterId);

        BoardJson boardJson = assertCreated(responseForCreation);
        Long boardId = boardJson.getId();
        assertThat(boardId, notNullValue());
        assertThat(boardJson, RestApiMatchers.isBoard(boardId, boardName, boardType));

        BoardConfigJson boardConfigJson = assertOk(boardClient.getConfiguration(boardId));
        // The configuration exposes the filter id as a string, so the numeric id from
        // createFilterForProject is compared as its toString form.
        assertThat(boardConfigJson.getFilter().getId(), is(filterId.toString()));

        BoardJson gotBoard = assertOk(boardClient.getBoard(boardId));
        assertThat(gotBoard, RestApiMatchers.isBoard(boardId, boardName, boardType));

    }

    @Test
    public void boardIsCreatedSuccessFullForAllTypeOfPresets() {
        // A single filter is reused for both board types, so the same filter can back several
        // boards.
        Long filterId = createFilterForProject("PR", "admin");
        List<String> boardTypes = ImmutableList.of("kanban", "scrum");
        for(String boardType : boardTypes) {
            // Appending the type gives distinct names, "Test board kanban" and "Test board scrum",
            // and each board is matched against its own name.
            String boardName = this.boardName + " " + boardType;

            Response<BoardJson> responseForCreation = boardClient.createBoard(boardName, boardType, filterId);

            BoardJson boardJson = assertCreated(responseForCreation);
            Long boardId = boardJson.getId();
            assertThat(boardId, notNullValue());
            assertThat(boardJson, RestApiMatchers.isBoard(boardId, boardName, boardType));
        }

    }

    @Test
    public void badRequestStatusAreReturnedWhenFilterForTypeHasWrongValue() {
        long validFilterId = createFilterForProject("PR", "admin");
        Response<BoardJson> responseForCreation = boardClient.createBoard(boardName, "wrong-type", validFilterId);
        assertBadRequest(responseForCreation);
    }

    @Test
    public void badRequestIsReturnedWhenFilterDoesNotExists() {
        // 1000000 is taken as a filter id absent from the restored empty data; the resource
        // answers 400 rather than 404 for a missing filter.
        long notExistingFilter = 1000000;
        Response<BoardJson> responseForCreation = boardClient.createBoard(boardName, boardType, notExistingFilter);
        assertBadRequest(responseForCreation);
    }

    @Test
    public void badRequestIsReturnedWhenUserDoNotHavePermissionToFilter() {
        long validFilterId = createFilterForProject("PR", "admin");
        // The filter belongs to admin, so user "abcd" is using a filter it does not own, and the
        // expected status is 400.
        Response<BoardJson> responseForCreation = boardClient.loginAs("abcd")
                .createBoard(boardName, boardType, validFilterId);
        assertBadRequest(responseForCreation);
    }

    @Test
    public void privateBoardIsCreatedEventIfUserDoNotHavePermissionToCreateSharedObjects() {
        // revoke the global permission to create shared objects
        backdoor().permissions().removeGlobalPermission(22, "jira-users");
        // Here the filter is owned by "abcd" itself, so creation is expected to succeed despite
        // the revoked permission.
        long validFilterId = createFilterForProject("PR", "abcd");
        Response<BoardJson> responseForCreation = boardClient.loginAs("abcd")
                .createBoard(boardName, boardType, validFilterId);

        BoardJson boardJson = assertCreated(responseForCreation);

        Long boardId = boardJson.getId();
        assertThat(boardId, notNullValue());
        assertThat(boardJson, RestApiMatchers.isBoard(boardId, boardName, boardType));
    }

    @Test
    public void privateBoardWithNewPrivateFilterIsCreatedWhenUserDoNotHavePermissionToCreateSharedObjects() {
        // Share JSON that shares the filter with the project whose id is projectId, so the filter
        // starts out as a shared object.
        String jsonShareString = "[{\"type\":\"project\", \"param1\":\"" + projectId + "\"}]";
        Backdoor backdoor = new Backdoor(getEnvironmentData());
        SearchRequestControl searchRequestControl = backdoor.searchRequests();
        String filterStr = searchRequestControl.createFilter("abcd", "project = PR",
                "filter-PR", "", jsonShareString);
        long validFilterId = Long.parseLong(filterStr);

        // Same revocation as the previous test, done after the shared filter exists so that only
        // board creation runs without the permission.
        backdoor().permissions().removeGlobalPermission(22, "jira-users");
        BoardJson boardJson = assertCreated(boardClient.loginAs("abcd")
                .createBoard(this.boardName, boardType, validFilterId));
        Long boardId = boardJson.getId();
        assertThat(boardId, notNullValue());
        assertThat(boardJson, RestApiMatchers.isBoard(boardId, boardName, boardType));

        BoardConfigJson boardConfigJson = assertOk(boardClient.getConfiguration(boardId));
        // The board must not use the shared filter it was given; its configured filter id has to
        // differ from filterStr.
        assertThat(boardConfigJson.getFilter().getId(), Is.is(not(filterStr)));

        List<SearchRequestControl.SearchBean> ownedFilters = backdoor().searchRequests().getOwnedFilters("abcd");

        // At least one filter owned by "abcd" must have an empty share list, as checked by
        // isPrivateFilter.
        assertThat(ownedFilters, hasItem(isPrivateFilter()));
    }


    private Matcher<SearchRequestControl.SearchBean> isPrivateFilter() {
        return new TypeSafeMatcher<SearchRequestControl.SearchBean>() {
            @Override
            protected boolean matchesSafely(SearchRequestControl.SearchBean item) {
                // Matches only an exact "[]" share string; a null share string never matches.
                return item.getJsonShareString() != null && item.getJsonShareString().equals("[]");
            }

            @Override
            public void describeTo(Description description) {
                description.appendText("Filter is not private");
            }
        };
    }

    // Creates a filter owned by the given user with JQL "project = KEY" and name "filter-KEY", for
    // example "filter-PR", and parses the returned id string as a long. A non-numeric result
    // throws NumberFormatException.
    private long createFilterForProject(String projectKey, String user) {
        Backdoor backdoor = new Backdoor(getEnvironmentData());
        SearchRequestControl searchRequestControl = backdoor.searchRequests();
        String filterStr = searchRequestControl.createFilter(user, "project = " + projectKey,
                "filter-" + projectKey, "");
        return Long.parseLong(filterStr);
    }
}
