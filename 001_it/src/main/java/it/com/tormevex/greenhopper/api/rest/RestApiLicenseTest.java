/*
 * Checks that a set of agile REST endpoints answer with a forbidden status when they are called as
 * the CORE user. Setup installs a valid software license, logs in as CORE, creates project SP and
 * keeps its id, then runs the base class setup. Each test first builds what its call needs (a
 * scrum board, a started sprint, an epic or Story issues) through helper clients that are not
 * switched to another user. It then sends the request through a client switched to USER with
 * loginAs and asserts a forbidden response. Each helper builds a fresh client from the environment
 * data on every call.
 */
package it.com.tormevex.greenhopper.api.rest;

import com.atlassian.functest.greenhopper.rest.api.AgileIssueClient;
import com.atlassian.functest.greenhopper.rest.api.BacklogClient;
import com.atlassian.functest.greenhopper.rest.api.BoardClient;
import com.atlassian.functest.greenhopper.rest.api.EpicClient;
import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.api.bean.IssueRankRequestJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintCreateJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.Backdoor;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.all;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertForbidden;

/**
 * Names the backup that the integration runner restores for these tests, so project creation in
 * setUp starts from known data.
 */
@Restore("empty-jira.zip")
public class RestApiLicenseTest extends BaseJiraSoftwareLicenseTest {

    private static final String PROJECT_KEY = "SP";
    /**
     * The identity every asserted call is made as, taken from the CORE user so it matches the
     * account logged in during setUp.
     */
    public static final String USER = Users.CORE.getUsername();
    /**
     * Stays null until setUp assigns it; createBoard passes it as the board's project, so no test
     * may create a board before setUp has run.
     */
    private Long projectId = null;

    @Before
    public void setUp() throws Exception {

        setValidSoftwareLicense();
        login(Users.CORE);
        // Creates project SP with "admin" as the third argument and keeps the returned id, which
        // every scrum board in these tests is attached to.
        projectId = new ProjectControl(getEnvironmentData()).addProjectAndGetId("project", PROJECT_KEY, "admin");
        // The base class setup runs only after the license, login and project steps above have
        // finished.
        super.setup();
    }

    @Test
    public void testCheckingLicenseForBoards() {
        // The board is created first so that the single-board request at the second assertion
        // targets an id that exists.
        Long boardId = createBoard();

        assertForbidden(boardClient().loginAs(USER).getBoards(all()));
        assertForbidden(boardClient().loginAs(USER).getBoard(boardId));
    }

    @Test
    public void testCheckingLicenseForCreateBoard() {
        // The filter selects issues of project SP, and createFilter hands back its id as a String;
        // Long.parseLong turns it into the number createBoard needs and throws
        // NumberFormatException if the text is not numeric.
        String filterStr = new Backdoor(getEnvironmentData()).searchRequests().createFilter(USER, "project = SP", "filter-SP", "");

        assertForbidden(boardClient().loginAs(USER).createBoard("test", "kanban", Long.parseLong(filterStr)));
    }

    @Test
    public void testCheckingLicenseForSprintFromBoard() {
        Long boardId = createBoard();
        // The sprint is created and started so that the board has a sprint to list when getSprints
        // is called.
        clientUtils().createAndStartSprint("sprint", boardId);

        assertForbidden(boardClient().loginAs(USER).getSprints(boardId, all()));
    }

    @Test
    public void testCheckingLicenseForGettingSprint() {
        Long boardId = createBoard();
        // Only the id of the sprint that createAndStartSprint returns is kept; it is the path
        // value for the forbidden request.
        Long sprintId = clientUtils().createAndStartSprint("sprint", boardId).id;

        assertForbidden(sprintClient().loginAs(USER).getSprint(sprintId));
    }

    @Test
    public void testCheckingLicenseForDeleteSprint() {
        Long boardId = createBoard();
        Long sprintId = clientUtils().createAndStartSprint("sprint", boardId).id;

        assertForbidden(sprintClient().loginAs(USER).deleteSprint(sprintId));
    }

    @Test
    public void testCheckingLicenseForCreatingSprint() {
        Long boardId = createBoard();
        // Only the name and the origin board are set, so the bean refers to a board that exists.
        SprintCreateJson sprintJson = SprintCreateJson.builder().setName("name").setOriginBoardId(boardId).build();

        assertForbidden(sprintClient().loginAs(USER).createSprint(sprintJson));
    }

    @Test
    public void testCheckingLicenseForUpdateSprint() {
        Long boardId = createBoard();
        Long sprintId = clientUtils().createAndStartSprint("sprint", boardId).id;

        // Both the full update and the partial update are sent with an empty SprintJson; each is
        // expected to be forbidden whatever the body holds.
        assertForbidden(sprintClient().loginAs(USER).updateSprint(sprintId, SprintJson.builder().build()));
        assertForbidden(sprintClient().loginAs(USER).updateSprintPartially(sprintId, SprintJson.builder().build()));
    }

    @Test
    public void testCheckingLicenseForGettingIssuesFromSprint() {
        Long boardId = createBoard();
        Long sprintId = clientUtils().createAndStartSprint("sprint", boardId).id;

        assertForbidden(sprintClient().loginAs(USER).getIssues(sprintId, all()));
    }

    @Test
    public void testCheckingLicenseForMovingIssueToSprint() {
        Long boardId = createBoard();
        Long sprintId = clientUtils().createAndStartSprint("sprint", boardId).id;
        // A Story in SP supplies the key that moveIssuesToSprint takes inside a one-element list.
        IssueCreateResponse issue = clientUtils().createIssue("Story", PROJECT_KEY, "name");

        assertForbidden(sprintClient().loginAs(USER).moveIssuesToSprint(sprintId, ImmutableList.of(issue.key)));
    }

    @Test
    public void testCheckingLicenseForMovingIssueToBacklog() {
        // Moving to the backlog takes only issue keys, so this test needs no board or sprint.
        IssueCreateResponse issue = clientUtils().createIssue("Story", PROJECT_KEY, "name");

        assertForbidden(backlogClient().loginAs(USER).moveIssuesToBacklog(ImmutableList.of(issue.key)));
    }

    @Test
    public void testCheckingLicenseForVersions() {
        Long boardId = createBoard();

        assertForbidden(boardClient().loginAs(USER).getVersions(boardId, all()));
    }

    @Test
    public void testCheckingLicenseForEpicsFromBoard() {
        Long boardId = createBoard();

        assertForbidden(boardClient().loginAs(USER).getEpics(boardId, all()));
    }

    @Test
    public void testCheckingLicenseForEpic() {
        // The epic is created through a client that is not switched to USER, and its returned id
        // is then requested as USER.
        Long epicId = epicClient().createEpic(PROJECT_KEY, "name");

        assertForbidden(epicClient().loginAs(USER).getEpic(epicId));
    }

    @Test
    public void testCheckingLicenseForGettingIssuesWithoutEpics() {
        // This call takes only paging parameters, so the test creates no data first.
        assertForbidden(epicClient().loginAs(USER).getIssuesWithoutEpics(all()));
    }

    @Test
    public void testCheckingLicenseForGettingIssuesFromEpic() {
        Long epicId = epicClient().createEpic(PROJECT_KEY, "name");

        assertForbidden(epicClient().loginAs(USER).getIssues(epicId, all()));
    }

    @Test
    public void testCheckingLicenseForMovingIssueToEpic() {
        Long epicId = epicClient().createEpic(PROJECT_KEY, "name");
        IssueCreateResponse issue = clientUtils().createIssue("Story", PROJECT_KEY, "name");

        assertForbidden(epicClient().loginAs(USER).moveIssuesToEpic(epicId, ImmutableList.of(issue.key)));
    }

    @Test
    public void testCheckingLicenseForRemovingEpicsFromIssues() {
        IssueCreateResponse issue = clientUtils().createIssue("Story", PROJECT_KEY, "name");

        assertForbidden(epicClient().loginAs(USER).removeIssuesFromEpics(ImmutableList.of(issue.key)));
    }

    @Test
    public void testCheckingLicenseForIssue() {
        IssueCreateResponse issue = clientUtils().createIssue("Story", PROJECT_KEY, "name");

        assertForbidden(agileIssueClient().loginAs(USER).getIssue(issue.key));
    }

    @Test
    public void testCheckingLicenseForRankingIssue() {
        IssueCreateResponse issue1 = clientUtils().createIssue("Story", PROJECT_KEY, "name");
        IssueCreateResponse issue2 = clientUtils().createIssue("Story", PROJECT_KEY, "name");
        // Puts issue1's key in a one-element list, passes issue2's key as the second argument and
        // leaves the last two arguments null.
        IssueRankRequestJson issueRankRequest = new IssueRankRequestJson(ImmutableList.of(issue1.key), issue2.key, null, null);

        assertForbidden(agileIssueClient().loginAs(USER).rankIssues(issueRankRequest));
    }

    @Test
    public void testCheckingLicenseForGettingIssueEstimation() {
        Long boardId = createBoard();
        IssueCreateResponse issue = clientUtils().createIssue("Story", PROJECT_KEY, "name");

        // estimateIssue takes the numeric issue id, the board id and the value "5", whereas
        // getIssueEstimation in the next test takes the issue key.
        assertForbidden(agileIssueClient().loginAs(USER).estimateIssue(issue.id, boardId, "5"));
    }

    @Test
    public void testCheckingLicenseForEstimatingIssue() {
        Long boardId = createBoard();
        IssueCreateResponse issue = clientUtils().createIssue("Story", PROJECT_KEY, "name");

        assertForbidden(agileIssueClient().loginAs(USER).getIssueEstimation(issue.key, boardId));
    }


    @Test
    public void testCheckingLicenseForBoardIssues() {
        Long boardId = createBoard();

        assertForbidden(boardClient().loginAs(USER).getIssues(boardId, all()));
    }

    @Test
    public void testCheckingLicenseForBacklog() {
        Long boardId = createBoard();

        assertForbidden(boardClient().loginAs(USER).getIssuesFromBacklog(boardId, all()));
    }


    /**
     * Every call creates a new scrum board with the same name in the project from setUp and
     * returns its id.
     */
    private Long createBoard() {
        return new ClientUtils(getEnvironmentData()).createScrumBoard("default-test-scrum-board", projectId);
    }

    /**
     * A new client is built on each call from the current environment data, so nothing is kept
     * between calls or tests.
     */
    private ClientUtils clientUtils() {
        return new ClientUtils(getEnvironmentData());
    }

    private EpicClient epicClient() {
        return new EpicClient(getEnvironmentData());
    }

    private AgileIssueClient agileIssueClient() {
        return new AgileIssueClient(getEnvironmentData());
    }

    private SprintClient sprintClient() {
        return new SprintClient(getEnvironmentData());
    }

    private BoardClient boardClient() {
        return new BoardClient(getEnvironmentData());
    }

    private BacklogClient backlogClient() {
        return new BacklogClient(getEnvironmentData());
    }
}
