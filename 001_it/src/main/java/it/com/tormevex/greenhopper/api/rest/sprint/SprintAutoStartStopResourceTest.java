/*
 * Integration tests for how the sprint REST API keeps the auto start/stop flag through creation,
 * partial and full updates, and start and completion. Before each test, setUp creates project
 * "PR", disables the auto-management feature flag for the site and creates a scrum board. Its id
 * is kept in boardId, which both the request builders and the matcher read. Each test builds a
 * SprintCreateJson with prepareSprintToCreate, sends it through an admin SprintClient and checks
 * the returned SprintJson with matchRelevantProperties. The start and completion tests instead act
 * as a second user who is given MANAGE_SPRINTS by grantPermissionToUser.
 */
package it.com.tormevex.greenhopper.api.rest.sprint;

import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintCreateJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.greenhopper.features.SoftwareFeatureFlags;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.jira.permission.GHProjectPermissions.MANAGE_SPRINTS;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertCreated;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.jira.testkit.client.model.FeatureFlag.featureFlag;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNot.not;

/**
 * Every test runs against the state restored from this backup, so the project and board it works
 * on are the ones setUp creates.
 */
@Restore("empty-jira.zip")
public class SprintAutoStartStopResourceTest extends AbstractPublicRestApiTest {

    /**
     * setUp disables this flag before any sprint is created, so every test here runs with
     * auto-management turned off for the site.
     */
    private static final FeatureFlag SPRINT_AUTO_MANAGEMENT = featureFlag(SoftwareFeatureFlags.SPRINT_AUTO_MANAGEMENT.featureKey());
    /**
     * These default dates are sent on create, but the assertions compare against the dates the
     * server returned, so the server may reformat them without failing a test.
     */
    private static final String START_DATE = "2020-03-13T12:23:34.000+11:00";
    private static final String END_DATE = "2021-03-20T12:23:34.000+11:00";
    /**
     * These are expected values only, and IS_NOT_AUTO_MANAGED is also what a sprint created with a
     * null flag must report.
     */
    private static final boolean IS_AUTO_MANAGED = true;
    private static final boolean IS_NOT_AUTO_MANAGED = false;
    private static final String SPRINT_NAME = "standard sprint";
    /**
     * These state strings are both sent in partial updates and compared with the returned sprint's
     * state.
     */
    private static final String ACTIVE_SPRINT_STATE = "active";
    private static final String CLOSED_SPRINT_STATE = "closed";

    /**
     * setUp reassigns all three fields before each test, so no test sees another test's ids or
     * client.
     */
    private Long projectId;
    private Long boardId;

    private SprintClient sprintClient;

    @Override
    @Before
    public void setUp() throws Exception {
        // The key "PR" is used again when issues are created and when the permission scheme is
        // named.
        projectId = createProjectLedBy("admin", "PR");

        // The flag is disabled before the board is created, so board and sprints are all made
        // under the same site setting.
        backdoor().darkFeatures().disableForSite(SPRINT_AUTO_MANAGEMENT);
        boardId = clientUtils().createScrumBoard("scrum-board", projectId);
        // This admin client does every create and update; only starting and completing a sprint
        // log in as another user.
        sprintClient = sprintClient().loginAs("admin");
    }

    @Test
    public void testCanCreateAutoStartStopSprint() {
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED);

        Response<SprintJson> response = sprintClient.createSprint(sprintToCreate);
        SprintJson createdSprint = assertCreated(response);

        // Because the expected dates come from the created sprint itself, the assertion really
        // checks the flag, the name, the board and that an id was assigned.
        assertThat("Created sprint should be equal to", createdSprint,
                matchRelevantProperties(IS_AUTO_MANAGED, createdSprint.getStartDate(), createdSprint.getEndDate()));
    }

    @Test
    public void testWhenCreatingNotManagedSprintThenAutoStartStopShouldBeFalse() {
        // A null flag leaves the field out of the request, and the test expects the server to
        // store false.
        SprintCreateJson sprintToCreate = prepareSprintToCreate(null);

        Response<SprintJson> response = sprintClient.createSprint(sprintToCreate);
        SprintJson createdSprint = assertCreated(response);

        assertThat("Created sprint should be equal to", createdSprint,
                matchRelevantProperties(IS_NOT_AUTO_MANAGED, createdSprint.getStartDate(), createdSprint.getEndDate()));
    }

    @Test
    public void cannotCreateAutoStartStopSprintWithoutStartDate() {
        // The flag is true but the start date is null, and the request must be rejected with 400;
        // the next test does the same with the end date.
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED, null, END_DATE);

        assertBadRequest(sprintClient.createSprint(sprintToCreate));
    }

    @Test
    public void cannotCreateAutoStartStopSprintWithoutEndDate() {
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED, START_DATE, null);

        assertBadRequest(sprintClient.createSprint(sprintToCreate));
    }

    @Test
    public void partialUpdateDoesntUnmapSprintToBeUnmanaged() {
        String newName = "newName";
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintJson createdSprint = assertCreated(sprintClient.createSprint(sprintToCreate));
        // The object sent back still carries the flag and dates the server returned, so only the
        // name differs from the stored sprint.
        createdSprint.setName(newName);

        SprintJson updatedSprint = assertOk(sprintClient.updateSprintPartially(createdSprint.getId(), createdSprint));

        assertThat("Updated sprint should be equal to", updatedSprint,
                matchRelevantProperties(IS_AUTO_MANAGED, newName, createdSprint.getStartDate(), createdSprint.getEndDate()));
    }

    @Test
    public void partialUpdateCanMapSprintToBeAutoManaged() {
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_NOT_AUTO_MANAGED);
        SprintJson createdSprint = assertCreated(sprintClient.createSprint(sprintToCreate));
        // Flipping the flag on an object that is otherwise unchanged shows that a partial update
        // alone can turn auto-management on.
        createdSprint.setAutoStartStop(true);

        SprintJson updatedSprint = assertOk(sprintClient.updateSprintPartially(createdSprint.getId(), createdSprint));

        assertThat("Updated sprint should be equal to", updatedSprint,
                matchRelevantProperties(IS_AUTO_MANAGED, createdSprint.getStartDate(), createdSprint.getEndDate()));
    }

    @Test
    public void partialUpdateCanUnmapSprintToBeNotAutoManaged() {
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintJson createdSprint = assertCreated(sprintClient.createSprint(sprintToCreate));
        createdSprint.setAutoStartStop(false);

        SprintJson updatedSprint = assertOk(sprintClient.updateSprintPartially(createdSprint.getId(), createdSprint));

        assertThat("Updated sprint should be equal to", updatedSprint,
                matchRelevantProperties(IS_NOT_AUTO_MANAGED, createdSprint.getStartDate(), createdSprint.getEndDate()));
    }

    @Test
    public void fullUpdateDoesntUnmapSprintToBeUnmanagedWhenAutoStartStopSprintIsNotProvided() {
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintJson createdSprint = assertCreated(sprintClient.createSprint(sprintToCreate));
        // With the flag nulled out, a full update must keep the stored true value instead of
        // treating the missing field as false.
        createdSprint.setAutoStartStop(null);

        SprintJson updatedSprint = assertOk(sprintClient.updateSprint(createdSprint.getId(), createdSprint));

        assertThat("Updated sprint should be equal to", updatedSprint,
                matchRelevantProperties(IS_AUTO_MANAGED, createdSprint.getStartDate(), createdSprint.getEndDate()));
    }

    @Test
    public void fullUpdateCanUnmapSprintToBeUnmanaged() {
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintJson createdSprint = assertCreated(sprintClient.createSprint(sprintToCreate));
        // An explicit false on a full update must clear the flag, unlike the null case above.
        createdSprint.setAutoStartStop(false);

        SprintJson updatedSprint = assertOk(sprintClient.updateSprint(createdSprint.getId(), createdSprint));

        assertThat("Updated sprint should be equal to", updatedSprint,
                matchRelevantProperties(IS_NOT_AUTO_MANAGED, createdSprint.getStartDate(), createdSprint.getEndDate()));
    }

    @Test
    public void fullUpdateCanMapSprintToBeManaged() {
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_NOT_AUTO_MANAGED);
        SprintJson createdSprint = assertCreated(sprintClient.createSprint(sprintToCreate));
        createdSprint.setAutoStartStop(true);

        SprintJson updatedSprint = assertOk(sprintClient.updateSprint(createdSprint.getId(), createdSprint));

        assertThat("Updated sprint should be equal to", updatedSprint,
                matchRelevantProperties(IS_AUTO_MANAGED, createdSprint.getStartDate(), createdSprint.getEndDate()));
    }

    @Test
    public void userWithMangedSprintPermissionsCanStartAutoStartStopSprint() {
        final String startedBy = "abcd";
        // The admin creates the sprint while "abcd" starts it, so this test checks that
        // MANAGE_SPRINTS alone lets that user start it.
        grantPermissionToUser(MANAGE_SPRINTS, startedBy, projectId);
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintJson createdSprint = assertCreated(sprintClient.createSprint(sprintToCreate));

        SprintJson startedSprint = startSprint(createdSprint, startedBy);

        assertThat("Started sprint's id should be equal", startedSprint.getId(), is(createdSprint.getId()));
        assertThat("Started sprint should be active", startedSprint.getState(), is(ACTIVE_SPRINT_STATE));
        // Starting only changes the state, so the flag set at creation must still be true on the
        // active sprint.
        assertThat("Started sprint should be auto managed", startedSprint.getAutoStartStop(), is(IS_AUTO_MANAGED));
    }

    @Test
    public void userWithMangedSprintPermissionsCanCompleteAutoStartStopSprint() {
        final String completedBy = "abcd";
        grantPermissionToUser(MANAGE_SPRINTS, completedBy, projectId);
        SprintCreateJson sprintToCreate = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintJson createdSprint = assertCreated(sprintClient.createSprint(sprintToCreate));
        // The same user both starts and completes the sprint, so the one grant covers both
        // transitions.
        SprintJson startedSprint = startSprint(createdSprint, completedBy);

        SprintJson completeSprint = completeSprint(startedSprint, completedBy);

        assertThat("Completed sprint's id should be equal", completeSprint.getId(), is(createdSprint.getId()));
        assertThat("Completed sprint should be closed", completeSprint.getState(), is(CLOSED_SPRINT_STATE));
        assertThat("Completed sprint should be auto managed", completeSprint.getAutoStartStop(), is(IS_AUTO_MANAGED));
    }

    /**
     * Each call copies the default scheme into a new scheme, adds the user's permission and
     * assigns that scheme to the project, replacing the scheme it had before.
     */
    public void grantPermissionToUser(ProjectPermissionKey permissionKey, String user, long projectId) {
        long schemeId = jira.backdoor().permissionSchemes().copyDefaultScheme("Scheme for PR");
        jira.backdoor().permissionSchemes().addUserPermission(schemeId, permissionKey, user);
        backdoor().project().setPermissionScheme(projectId, schemeId);
    }

    private void addIssueToSprint(SprintJson createdSprint) {
        // An issue is created in project "PR" and added to the sprint, so the sprint holds an
        // issue before it is started.
        String issueKey = clientUtils().createIssue("Bug", "PR", "I").key;
        clientUtils().addIssuesToSprint(createdSprint.getId(), issueKey);
    }

    private SprintJson startSprint(SprintJson sprint, String user) {
        addIssueToSprint(sprint);
        // The body carries only the state, so the partial update changes the state and leaves the
        // flag, name and dates as stored.
        SprintJson activeSprint = SprintJson.builder().setState(ACTIVE_SPRINT_STATE).build();
        return assertOk(sprintClient().loginAs(user).updateSprintPartially(sprint.getId(), activeSprint));
    }

    private SprintJson completeSprint(SprintJson sprint, String user) {
        // As in startSprint, only the state is sent, here the closed state, in a partial update
        // made as the given user.
        SprintJson activeSprint = SprintJson.builder().setState(CLOSED_SPRINT_STATE).build();
        return assertOk(sprintClient().loginAs(user).updateSprintPartially(sprint.getId(), activeSprint));
    }

    /**
     * Fills in SPRINT_NAME, the name every sprint gets from prepareSprintToCreate, for tests that
     * don't rename it.
     */
    private Matcher<SprintJson> matchRelevantProperties(Boolean isAutoManaged, String startDate, String endDate) {
        return matchRelevantProperties(isAutoManaged, SPRINT_NAME, startDate, endDate);
    }

    private Matcher<SprintJson> matchRelevantProperties(Boolean isAutoManaged, String name, String startDate, String endDate) {
        // Each hasProperty reads a bean getter, and originBoardId is compared with the board
        // created in setUp, which ties every checked sprint to that board.
        return allOf(
                hasProperty("id", not(nullValue())),
                hasProperty("autoStartStop", is(isAutoManaged)),
                hasProperty("name", is(name)),
                hasProperty("startDate", is(startDate)),
                hasProperty("endDate", is(endDate)),
                hasProperty("originBoardId", is(boardId)));
    }

    private SprintCreateJson prepareSprintToCreate(Boolean isAutoManaged) {
        return prepareSprintToCreate(isAutoManaged, START_DATE, END_DATE);
    }

    /**
     * Null values pass straight to the builder, and the date tests use this to leave out one date
     * or the other.
     */
    private SprintCreateJson prepareSprintToCreate(Boolean isAutoManaged, String startDane, String endDate) {
        return SprintCreateJson.builder()
                .setName(SPRINT_NAME)
                .setOriginBoardId(boardId)
                .setAutoStartStop(isAutoManaged)
                .setStartDate(startDane)
                .setEndDate(endDate)
                .build();
    }
}
