/*
 * Integration tests for deleting boards through the REST resource, covering JIRA admin, board
 * admin, non-existent boards, boards the caller cannot see, and boards the caller can see but not
 * administer. Boards are set up through rapidViewClient or clientUtils, and each test checks only
 * the status code of deleteBoard.
 */
package it.com.tormevex.greenhopper.api.rest.board;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertForbidden;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNoContent;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;

@Restore ("empty-jira.zip")
public class BoardDeleteResourceTest extends AbstractPublicRestApiTest {

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
    }

    @Test
    public void boardDeletionWorksAndReturnsNoContentForJIRAAdmin() {
        Long boardId = rapidViewClient().createBoardOnlyForAdmin("PR");

        Response<Void> response = boardClient().deleteBoard(boardId);
        assertNoContent(response);
    }

    @Test
    public void boardDeletionWorksAndReturnsNoContentForBoardAdmin() {
        Long boardId = rapidViewClient().createBoardOnlyForUser("PR", "test");
        RapidViewConfigClient configClient = new RapidViewConfigClient(getEnvironmentData());
        // Makes both "admin" and "test" board admins, so the board-admin path, not JIRA admin
        // rights, lets "test" delete.
        configClient.putBoardAdmins(boardId, Arrays.asList("admin", "test"), Collections.<String>emptyList());

        Response<Void> response = boardClient().loginAs("test").deleteBoard(boardId);
        assertNoContent(response);
    }

    @Test
    public void notFoundWhenDeletingNonExistentBoard() {
        long nonExistingBoardId = 1000000;
        Response<Void> response = boardClient().deleteBoard(nonExistingBoardId);
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenAdminDoesNotHavePermissionToBoard() {
        // The board is created only for "test", so even the JIRA admin gets 404 rather than 403
        // when deleting it.
        Long boardId = rapidViewClient().createBoardOnlyForUser("PR", "test");
        Response<Void> response = boardClient().deleteBoard(boardId);
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToBoard() {
        Long boardId = rapidViewClient().createBoardOnlyForAdmin("PR");
        Response<Void> response = boardClient().loginAs("abcd").deleteBoard(boardId);
        assertNotFound(response);
    }

    @Test
    public void forbiddenWhenDeletingBoardThatCanBeSeenButUserIsNotBoardAdminOrJIRAAdmin() {
        // A new project with a random three-letter upper-case key is created by admin, and the
        // scrum board is built in it. The test expects 403 for "test", unlike the 404 answers in
        // the tests above.
        Long projectId = projectControl()
                .addProjectAndGetId("project", RandomStringUtils.randomAlphabetic(3).toUpperCase(), "admin");
        Long boardId = clientUtils().createScrumBoard("Test board", projectId);

        Response<Void> response = boardClient().loginAs("test").deleteBoard(boardId);
        assertForbidden(response);
    }
}
