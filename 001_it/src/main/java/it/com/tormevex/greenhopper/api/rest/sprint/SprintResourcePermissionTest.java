/*
 * Integration tests that check which project permission lets a non-default user create, start,
 * edit, delete and complete sprints through the public sprint REST API. Before each test, setUp
 * builds a default board, a future-dated sprint on it and one issue, using the client's default
 * login. Each test then grants at most one permission to everyone in the default permission
 * scheme. It sends the request as user "abcd" and asserts the resulting status code. Start and
 * complete tests change only the sprint state through a partial update; edit tests use the two
 * helpers that change either name and goal or dates.
 */
package it.com.tormevex.greenhopper.api.rest.sprint;

import com.atlassian.functest.greenhopper.rest.api.bean.SprintCreateJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.jira.permission.GHProjectPermissions;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertCreated;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertForbidden;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNoContent;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;

/**
 * The restored data set supplies the default permission scheme whose id addEveryonePermission
 * edits.
 */
@Restore("empty-jira.zip")
public class SprintResourcePermissionTest extends AbstractPublicRestApiTest
{
    /**
     * Static, so it is computed once and shared by the setUp dates and changeDates; the two
     * therefore stay a fixed six months apart.
     */
    private static final DateTime NOW = DateTime.now();

    private Long sprintId;
    /**
     * Start is two years and end three years after NOW, so the sprint lies in the future and ends
     * after it starts.
     */
    private final String newStartDate = NOW.plusYears(2).toString();
    private final String newEndDate = NOW.plusYears(3).toString();

    private String issueKey;

    @Override
    @Before
    public void setUp() throws Exception
    {
        // The parent setup runs first; createDefaultBoard must then come before the builder, which
        // reads boardId as the origin board.
        super.setUp();

        createDefaultBoard();
        // Created without loginAs, so no permission grant is needed; assertCreated checks the
        // status and returns the body whose id is kept for later requests.
        SprintJson sprint = assertCreated(sprintClient().createSprint(
                SprintCreateJson.builder()
                        .setName("sprint")
                        .setOriginBoardId(boardId)
                        .setStartDate(newStartDate)
                        .setEndDate(newEndDate)
                        .build()
        ));
        sprintId = sprint.getId();

        // This issue is added to setUp's sprint by the start tests and put into the active sprint
        // by createActiveSprint.
        issueKey = clientUtils().createIssue("Bug", "PR", "I").key;
    }

    //------------------------------------------------------ SPRINT CREATION -----------------------------------------
    @Test
    public void canNotCreateSprintWithoutPermissions()
    {
        // Only a name and origin board are sent; no dates are needed to reach the permission
        // check.
        SprintCreateJson sprintJson = SprintCreateJson.builder()
                .setName("name")
                .setOriginBoardId(boardId)
                .build();

        // Sent as "abcd" with no permission granted in this test, so the expected result is 403.
        Response<SprintJson> sprintResponse = sprintClient().loginAs("abcd").createSprint(sprintJson);
        assertForbidden(sprintResponse);
    }

    @Test
    public void canNotCreateSprintWithEditSprintPermission()
    {
        // Name-and-goal editing alone does not allow creation.
        addEveryonePermission(GHProjectPermissions.EDIT_SPRINT_NAME_AND_GOAL);

        SprintCreateJson sprintJson = SprintCreateJson.builder()
                .setName("name")
                .setOriginBoardId(boardId)
                .build();

        Response<SprintJson> sprintResponse = sprintClient().loginAs("abcd").createSprint(sprintJson);
        assertForbidden(sprintResponse);
    }

    @Test
    public void canNotCreateSprintWithStartStopPermission()
    {
        addEveryonePermission(GHProjectPermissions.START_STOP_SPRINTS);

        SprintCreateJson sprintJson = SprintCreateJson.builder()
                .setName("name")
                .setOriginBoardId(boardId)
                .build();

        Response<SprintJson> sprintResponse = sprintClient().loginAs("abcd").createSprint(sprintJson);
        assertForbidden(sprintResponse);
    }

    /**
     * Of the three permissions tested, only MANAGE_SPRINTS lets creation through, answering 201.
     */
    @Test
    public void canCreateSprintWithManageSprintPermission()
    {
        addEveryonePermission(GHProjectPermissions.MANAGE_SPRINTS);

        SprintCreateJson sprintJson = SprintCreateJson.builder()
                .setName("name")
                .setOriginBoardId(boardId)
                .build();

        Response<SprintJson> sprintResponse = sprintClient().loginAs("abcd").createSprint(sprintJson);
        assertCreated(sprintResponse);
    }

    //------------------------------------------------------ SPRINT START -----------------------------------------
    @Test
    public void canNotStartSprintWithoutPermissions()
    {
        // Each start test adds the issue first, so they differ only in the granted permission.
        clientUtils().addIssuesToSprint(sprintId, issueKey);
        // A partial update carrying only state "active" is how a sprint is started here.
        Response<SprintJson> sprintJsonResponse = sprintClient().loginAs("abcd").updateSprintPartially(sprintId, SprintJson.builder().setState("active").build());
        assertForbidden(sprintJsonResponse);
    }

    @Test
    public void canNotStartSprintWithEditSprintPermission()
    {
        addEveryonePermission(GHProjectPermissions.EDIT_SPRINT_NAME_AND_GOAL);

        clientUtils().addIssuesToSprint(sprintId, issueKey);
        Response<SprintJson> sprintJsonResponse = sprintClient().loginAs("abcd").updateSprintPartially(sprintId, SprintJson.builder().setState("active").build());
        assertForbidden(sprintJsonResponse);
    }

    @Test
    public void canStartSprintWithStartStopPermission()
    {
        // START_STOP_SPRINTS is enough to start a sprint, answering 200.
        addEveryonePermission(GHProjectPermissions.START_STOP_SPRINTS);

        clientUtils().addIssuesToSprint(sprintId, issueKey);
        Response<SprintJson> sprintJsonResponse = sprintClient().loginAs("abcd").updateSprintPartially(sprintId, SprintJson.builder().setState("active").build());
        assertOk(sprintJsonResponse);
    }

    @Test
    public void canStartSprintWithManageSprintPermission()
    {
        addEveryonePermission(GHProjectPermissions.MANAGE_SPRINTS);

        clientUtils().addIssuesToSprint(sprintId, issueKey);
        Response<SprintJson> sprintJsonResponse = sprintClient().loginAs("abcd").updateSprintPartially(sprintId, SprintJson.builder().setState("active").build());
        assertOk(sprintJsonResponse);
    }

    //------------------------------------------------------ SPRINT EDIT -----------------------------------------
    @Test
    public void canNotEditSprintWithoutPermissions()
    {

        // With no permission both kinds of edit are refused.
        assertForbidden(changeNameAndGoal());
        assertForbidden(changeDates());
    }

    @Test
    public void canEditOnlyNameAndGoalSprintWithEditSprintPermission()
    {
        // This permission splits the edit: name and goal pass, while date changes still need
        // MANAGE_SPRINTS.
        addEveryonePermission(GHProjectPermissions.EDIT_SPRINT_NAME_AND_GOAL);

        assertOk(changeNameAndGoal());
        assertForbidden(changeDates());
    }

    @Test
    public void canNotEditSprintWithStartStopPermission()
    {
        // Start/stop rights give no edit rights at all.
        addEveryonePermission(GHProjectPermissions.START_STOP_SPRINTS);

        assertForbidden(changeNameAndGoal());
        assertForbidden(changeDates());
    }

    @Test
    public void canEditSprintWithManageSprintPermission()
    {
        addEveryonePermission(GHProjectPermissions.MANAGE_SPRINTS);

        assertOk(changeNameAndGoal());
        assertOk(changeDates());
    }

    // ----------------------------------------- DELETING SPRINT --------------------------------------------
    @Test
    public void canNotDeleteSprintWithoutPermissions()
    {
        // deleteSprint returns no body, so success is checked as 204 elsewhere.
        Response<Void> sprintResponse = sprintClient().loginAs("abcd").deleteSprint(sprintId);
        assertForbidden(sprintResponse);
    }

    @Test
    public void canNotDeleteSprintWithEditSprintPermission()
    {
        addEveryonePermission(GHProjectPermissions.EDIT_SPRINT_NAME_AND_GOAL);

        Response<Void> sprintResponse = sprintClient().loginAs("abcd").deleteSprint(sprintId);
        assertForbidden(sprintResponse);
    }

    @Test
    public void canNotDeleteSprintWithStartStopPermission()
    {
        addEveryonePermission(GHProjectPermissions.START_STOP_SPRINTS);

        Response<Void> sprintResponse = sprintClient().loginAs("abcd").deleteSprint(sprintId);
        assertForbidden(sprintResponse);
    }

    @Test
    public void canDeleteSprintWithManageSprintPermission()
    {
        addEveryonePermission(GHProjectPermissions.MANAGE_SPRINTS);

        Response<Void> sprintResponse = sprintClient().loginAs("abcd").deleteSprint(sprintId);
        // Successful deletion answers 204 No Content.
        assertNoContent(sprintResponse);
    }

    // ----------------------------------------- COMPLETE SPRINT  --------------------------------------------
    @Test
    public void canNotCompleteSprintWithoutPermissions()
    {
        // The active sprint is created through the default login, so its creation succeeds
        // whatever permission is granted; only the close request runs as "abcd".
        Long activeSprintId = createActiveSprint();
        // Setting state "closed" on an active sprint completes it.
        Response<SprintJson> sprintJsonResponse = sprintClient().loginAs("abcd").updateSprintPartially(activeSprintId, SprintJson.builder().setState("closed").build());
        assertForbidden(sprintJsonResponse);
    }

    @Test
    public void canNotCompleteSprintWithEditSprintPermission()
    {
        addEveryonePermission(GHProjectPermissions.EDIT_SPRINT_NAME_AND_GOAL);

        Long activeSprintId = createActiveSprint();
        Response<SprintJson> sprintJsonResponse = sprintClient().loginAs("abcd").updateSprintPartially(activeSprintId, SprintJson.builder().setState("closed").build());
        assertForbidden(sprintJsonResponse);
    }

    @Test
    public void canCompleteSprintWithStartStopPermission()
    {
        // Completing needs the same permission as starting, START_STOP_SPRINTS.
        addEveryonePermission(GHProjectPermissions.START_STOP_SPRINTS);

        Long activeSprintId = createActiveSprint();
        Response<SprintJson> sprintJsonResponse = sprintClient().loginAs("abcd").updateSprintPartially(activeSprintId, SprintJson.builder().setState("closed").build());
        assertOk(sprintJsonResponse);
    }

    @Test
    public void canCompleteSprintWithManageSprintPermission()
    {
        addEveryonePermission(GHProjectPermissions.MANAGE_SPRINTS);

        Long activeSprintId = createActiveSprint();
        Response<SprintJson> sprintJsonResponse = sprintClient().loginAs("abcd").updateSprintPartially(activeSprintId, SprintJson.builder().setState("closed").build());
        assertOk(sprintJsonResponse);
    }

    // ----------------------------------------- UTILS  --------------------------------------------

    private Long createActiveSprint()
    {
        // Creates a second sprint, already active and holding issueKey, apart from setUp's future
        // sprint.
        SprintJson sprintJson = sprintClient().createSprint("sprint", "active", boardId, issueKey);
        return sprintJson.getId();
    }

    private Response<SprintJson> changeNameAndGoal()
    {
        // Only name and goal are set, so the partial update leaves the dates alone and tests the
        // name-and-goal permission by itself.
        SprintJson request = SprintJson.builder()
                .setName("New name")
                .setGoal("New goal")
                .build();

        // Both edit helpers target setUp's sprint and send the request as "abcd".
        return sprintClient().loginAs("abcd").updateSprintPartially(sprintId, request);
    }

    private Response<SprintJson> changeDates()
    {
        // Each date moves six months later: start NOW+2y becomes NOW+2y6m and end NOW+3y becomes
        // NOW+3y6m, so the request differs from the stored dates and end stays after start.
        SprintJson request = SprintJson.builder()
                .setStartDate(NOW.plusYears(2).plusMonths(6).toString())
                .setEndDate(NOW.plusYears(3).plusMonths(6).toString())
                .build();

        return sprintClient().loginAs("abcd").updateSprintPartially(sprintId, request);
    }

    public void addEveryonePermission(ProjectPermissionKey permission)
    {
        // Goes through the backdoor rather than the REST client, granting the permission to
        // everyone in the default scheme so user "abcd" receives it.
        backdoor().permissionSchemes().addEveryonePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, permission);
    }
}
