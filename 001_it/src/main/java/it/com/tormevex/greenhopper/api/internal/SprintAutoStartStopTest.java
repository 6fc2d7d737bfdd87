/*
 * Integration tests that call the sprint REST endpoints against a restored board dataset and check
 * how a sprint's autoStartStop flag behaves. The tests cover create, update, the edit model, and
 * the start, complete and reopen steps. Each test builds a request with prepareSprintToCreate and
 * sends it through a client that prepare creates. The returned SprintModel is then checked with
 * matchRelevantProperties or with direct state assertions. The lifecycle tests first call
 * grantPermissionsToUser so "notadmin" can act on the project, then use startSprint before
 * completing or reopening. prepare must run before every test because it builds every client and
 * sets the site flags.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ReopenSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.StartSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CreateSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.EditSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.UpdateSprintRequest;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.jira.permission.GHProjectPermissions;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.hamcrest.Matcher;
import org.hamcrest.core.Is;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.IsNot.not;

/**
 * Every test starts from the state in this archive, and ActiveSprintDataSet supplies the board and
 * project ids used against it.
 */
@Restore("active-sprint-data.zip")
public class SprintAutoStartStopTest extends AbstractGreenHopperRestTest {

    private static final String SPRINT_NAME = "sprint name";
    private static final DateTime START_DATE = DateTime.parse("2020-03-13T12:23:34");
    private static final DateTime END_DATE = DateTime.parse("2021-03-20T12:23:34");

    /**
     * These are the strings the server is expected to return for START_DATE and END_DATE. For
     * example, 2020-03-13T12:23:34 comes back as "13/Mar/20 12:23 PM", with the seconds dropped
     * and a two-digit year, so the matchers compare against these strings rather than the DateTime
     * values.
     */
    private static final String START_DATE_EXPECTED = "13/Mar/20 12:23 PM";
    private static final String END_DATE_EXPECTED = "20/Mar/21 12:23 PM";

    /**
     * Every sprint these tests create is attached to this board, both as the path id and as
     * originBoardId in the request body.
     */
    public static final Long RAPID_VIEW_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;
    /**
     * These two constants are sent as the autoStartStop value. Some tests pass null instead to
     * cover a request that gives no value for the flag.
     */
    private static final boolean IS_AUTO_MANAGED = true;
    private static final boolean IS_NOT_AUTO_MANAGED = false;

    /**
     * Each client is rebuilt from the same environment data on every run of prepare.
     */
    private SprintClient sprintClient;
    private StartSprintClient startSprintClient;
    private ClientUtils clientUtils;
    private CompleteSprintClient completeSprintClient;
    private ReopenSprintClient reopenSprintClient;
    private FeaturesClient featuresClient;

    @Override
    @Before
    public void prepare() {
        super.prepare();
        this.sprintClient = new SprintClient(getEnvironmentData());
        this.startSprintClient = new StartSprintClient(getEnvironmentData());
        this.clientUtils = new ClientUtils(getEnvironmentData());
        this.completeSprintClient = new CompleteSprintClient(getEnvironmentData());
        this.reopenSprintClient = new ReopenSprintClient(getEnvironmentData());
        this.featuresClient = new FeaturesClient(getEnvironmentData());

        // Both flags are set on every run of prepare, so each test sees parallel sprints on and
        // the SPRINT_AUTO_MANAGEMENT dark feature off, whatever state earlier tests left behind.
        this.featuresClient.putParallelSprintsToggle(true);
        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.SPRINT_AUTO_MANAGEMENT);
    }

    @Test
    public void testCanCreateAutoStartStopSprint() {
        CreateSprintRequest createSprintRequest = prepareSprintToCreate(IS_AUTO_MANAGED);

        SprintModel createdSprint = assertOk(this.sprintClient.createSprint(RAPID_VIEW_ID, createSprintRequest));

        assertThat("Created sprint should be equal to", createdSprint, matchRelevantProperties(IS_AUTO_MANAGED));
    }

    @Test
    public void testWhenCreatingNotManagedSprintThenAutoStartStopShouldBeFalse() {
        // A null flag on create is expected to be stored as false, not rejected.
        CreateSprintRequest createSprintRequest = prepareSprintToCreate(null);

        SprintModel createdSprint = assertOk(this.sprintClient.createSprint(RAPID_VIEW_ID, createSprintRequest));

        assertThat(
                "Created sprint should be equal to",
                createdSprint,
                matchRelevantProperties(IS_NOT_AUTO_MANAGED)
        );

    }

    @Test
    public void cannotCreateAutoStartStopSprintWithoutStartDate() {
        // An auto-managed sprint needs both dates, so leaving out the start date must give a 400
        // response. The next test checks the same rule for the end date.
        CreateSprintRequest createSprintRequest = prepareSprintToCreate(IS_AUTO_MANAGED, null, END_DATE);

        assertBadRequest(this.sprintClient.createSprint(RAPID_VIEW_ID, createSprintRequest));
    }

    @Test
    public void cannotCreateAutoStartStopSprintWithoutEndDate() {
        CreateSprintRequest createSprintRequest = prepareSprintToCreate(IS_AUTO_MANAGED, START_DATE, null);

        assertBadRequest(this.sprintClient.createSprint(RAPID_VIEW_ID, createSprintRequest));
    }

    @Test
    public void updateCanMapSprintToManaged() {
        SprintModel createdSprint = assertOk(this.sprintClient.createSprint(RAPID_VIEW_ID,
                prepareSprintToCreate(IS_NOT_AUTO_MANAGED)));

        // fromSprintModel copies the name and dates from the created sprint, so only the flag
        // differs between the stored sprint and the update.
        UpdateSprintRequest updateSprintRequest = fromSprintModel(createdSprint, IS_AUTO_MANAGED);
        SprintModel updatedSprint = assertOk(this.sprintClient.updateSprint(createdSprint.id, updateSprintRequest));

        assertThat(
                "Updated sprint should be equal to",
                updatedSprint, matchRelevantProperties(IS_AUTO_MANAGED));
    }

    @Test
    public void updateCanUnmapSprintToBeUnmanaged() {
        SprintModel createdSprint = assertOk(this.sprintClient.createSprint(RAPID_VIEW_ID,
                prepareSprintToCreate(IS_AUTO_MANAGED)));

        UpdateSprintRequest updateSprintRequest = fromSprintModel(createdSprint, IS_NOT_AUTO_MANAGED);
        SprintModel updatedSprint = assertOk(this.sprintClient.updateSprint(createdSprint.id, updateSprintRequest));

        assertThat("Updated sprint should be equal to", updatedSprint, matchRelevantProperties(IS_NOT_AUTO_MANAGED));
    }

    @Test
    public void updateDoesntUnmapSprintToBeUnmanagedWhenAutoStartStopSprintIsNotProvided() {
        SprintModel createdSprint = assertOk(this.sprintClient.createSprint(
                RAPID_VIEW_ID,
                prepareSprintToCreate(IS_AUTO_MANAGED)
        ));

        // Here a null flag on update must keep the existing true value. Contrast the create case,
        // where null ends up as false.
        UpdateSprintRequest updateSprintRequest = fromSprintModel(createdSprint, null);
        SprintModel updatedSprint = assertOk(this.sprintClient.updateSprint(createdSprint.id, updateSprintRequest));

        assertThat("Updated sprint should be equal to", updatedSprint, matchRelevantProperties(IS_AUTO_MANAGED));
    }

    @Test
    public void testGetEditSprintModelShouldReturnThatSprintIsNotAutoManaged() {
        SprintModel sprint = assertOk(this.sprintClient.createSprint(RAPID_VIEW_ID,
                prepareSprintToCreate(IS_NOT_AUTO_MANAGED)));

        // The edit model wraps the sprint, so the matcher is applied to its sprint field.
        EditSprintModel editSprintModel = assertOk(this.sprintClient.getEditSprintModel(sprint.getId()));

        assertThat("Edit sprint model should be equal to",
                editSprintModel.sprint,
                matchRelevantProperties(IS_NOT_AUTO_MANAGED)
        );
    }

    @Test
    public void testGetEditSprintModelShouldReturnThatSprintIsAutoManaged() {
        SprintModel sprint = assertOk(this.sprintClient.createSprint(RAPID_VIEW_ID,
                prepareSprintToCreate(IS_AUTO_MANAGED)));

        EditSprintModel editSprintModel = assertOk(this.sprintClient.getEditSprintModel(sprint.getId()));

        assertThat("Edit sprint model should be equal to",
                editSprintModel.sprint,
                matchRelevantProperties(IS_AUTO_MANAGED)
        );
    }

    @Test
    public void userWithMangedSprintPermissionsCanStartAutoStartStopSprint() {
        // Gives "notadmin" three permissions on the project through a fresh copy of the default
        // scheme. The 28 is passed through unchanged as the int permission argument.
        grantPermissionsToUser(
                GHProjectPermissions.MANAGE_SPRINTS,
                28,
                ProjectPermissions.EDIT_ISSUES,
                "notadmin",
                ActiveSprintDataSet.PROJECT_ID
        );

        CreateSprintRequest createSprintRequest = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintModel createdSprint = assertOk(this.sprintClient.createSprint(
                RAPID_VIEW_ID,
                createSprintRequest
        ));

        // The sprint is started as "notadmin", so the start call itself runs under the granted
        // permissions.
        SprintModel startedSprint = startSprint(createdSprint, "notadmin");

        assertThat("Started sprint's id should be equal", startedSprint.getId(), is(createdSprint.getId()));
        assertThat("Started sprint should be active", startedSprint.getState(), is(SprintModel.State.ACTIVE));
        // Starting the sprint must move it to ACTIVE while keeping the auto-managed flag it was
        // created with.
        assertThat("Started sprint should be auto managed", startedSprint.isAutoStartStop(), is(IS_AUTO_MANAGED));
    }

    @Test
    public void userWithMangedSprintPermissionsCanCompleteAutoStartStopSprint() {
        grantPermissionsToUser(
                GHProjectPermissions.MANAGE_SPRINTS,
                28,
                ProjectPermissions.EDIT_ISSUES,
                "notadmin",
                ActiveSprintDataSet.PROJECT_ID
        );

        CreateSprintRequest createSprintRequest = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintModel createdSprint = assertOk(this.sprintClient.createSprint(
                RAPID_VIEW_ID,
                createSprintRequest
        ));

        // The sprint is started as admin here, because this test checks only that "notadmin" can
        // complete it.
        SprintModel startedSprint = startSprint(createdSprint, "admin");

        assertOk(this.completeSprintClient.loginAs("notadmin")
                .postCompleteSprint(startedSprint.getId(), startedSprint.getRapidViewId()));

        // The complete response body is not inspected; the resulting state is read back through
        // the edit model instead.
        EditSprintModel completedSprint = assertOk(this.sprintClient.getEditSprintModel(startedSprint.getId()));
        assertThat(
                "Completed sprint's id should be equal",
                completedSprint.sprint.getId(),
                is(createdSprint.getId())
        );
        assertThat("Completed sprint should be closed", completedSprint.sprint.getState(), is(SprintModel.State.CLOSED));
        assertThat("Completed sprint should be auto managed", completedSprint.sprint.isAutoStartStop(), is(IS_AUTO_MANAGED));
    }

    @Test
    public void userWithMangedSprintPermissionsCanReopenAutoStartStopSprintAndReopenedSprintShouldNotBeAutoManaged() {
        grantPermissionsToUser(
                GHProjectPermissions.MANAGE_SPRINTS,
                28,
                ProjectPermissions.EDIT_ISSUES,
                "notadmin",
                ActiveSprintDataSet.PROJECT_ID
        );

        CreateSprintRequest createSprintRequest = prepareSprintToCreate(IS_AUTO_MANAGED);
        SprintModel createdSprint = assertOk(this.sprintClient.createSprint(
                RAPID_VIEW_ID,
                createSprintRequest
        ));

        SprintModel startedSprint = startSprint(createdSprint, "admin");

        // The sprint is completed with the client's current login, and then only the reopen is
        // done as "notadmin".
        assertOk(this.completeSprintClient.postCompleteSprint(
                startedSprint.getId(),
                startedSprint.getRapidViewId()
        ));

        assertOk(this.reopenSprintClient.loginAs("notadmin").postReopenSprint(
                startedSprint.getId(),
                startedSprint.getRapidViewId()
        ));

        EditSprintModel reopenedSprint = assertOk(this.sprintClient.getEditSprintModel(startedSprint.getId()));
        assertThat(
                "Reopened sprint's id should be equal",
                reopenedSprint.sprint.getId(),
                is(createdSprint.getId())
        );
        // A reopened sprint must be ACTIVE again, not CLOSED.
        assertThat("Reopened sprint should be active", reopenedSprint.sprint.getState(), is(SprintModel.State.ACTIVE));
        // Reopening must clear auto-management, even though the sprint was created and completed
        // with the flag set.
        assertThat("Reopened sprint shouldn't be auto managed", reopenedSprint.sprint.isAutoStartStop(), is(IS_NOT_AUTO_MANAGED));
    }

    /**
     * Each call copies the default scheme again and switches the project to that new copy. Calling
     * it more than once therefore creates several schemes, and only the last one stays attached to
     * the project.
     */
    public void grantPermissionsToUser(
            ProjectPermissionKey permissionKey,
            int scheduleIssue,
            ProjectPermissionKey editIssues,
            String user,
            long projectId
    ) {
        long schemeId = jira.backdoor().permissionSchemes().copyDefaultScheme("Scheme for PRO");
        jira.backdoor().permissionSchemes().addUserPermission(schemeId, permissionKey, user);
        // This uses the int overload of addUserPermission, unlike the two ProjectPermissionKey
        // calls around it.
        jira.backdoor().permissionSchemes().addUserPermission(schemeId, scheduleIssue, user);
        jira.backdoor().permissionSchemes().addUserPermission(schemeId, editIssues, user);
        // The permissions take effect for the project only once this new scheme is assigned to it.
        backdoor().project().setPermissionScheme(projectId,  schemeId);
    }

    private void addIssueToSprint(SprintModel createdSprint) {
        // Creates a Bug in project PRO with a one-letter summary; only its key is used afterwards.
        String srumIssueKey = this.clientUtils.createIssue("Bug", "PRO",
                "I").key;
        this.clientUtils.addIssuesToSprint(createdSprint.getId(), srumIssueKey);
    }

    private SprintModel startSprint(SprintModel sprint, String user) {
        // The sprint is given one issue before the start request is built, so it is never started
        // empty.
        addIssueToSprint(sprint);

        // The start request is built from the given sprint model, so its id and dates come from
        // that model.
        StartSprintRequest startSprintRequest = StartSprintRequest.create(sprint);

        // The client logs in as the given user before this call, so the start runs as that user.
        return assertOk(this.startSprintClient.loginAs(user).startSprint(startSprintRequest));
    }

    /**
     * Name and dates are copied unchanged from the given sprint. isAutoManaged is a Boolean so
     * that callers can pass null, which the update tests use to send no value for the flag.
     */
    private UpdateSprintRequest fromSprintModel(SprintModel createdSprint, Boolean isAutoManaged) {
        return UpdateSprintRequest.builder()
                .name(createdSprint.getName())
                .autoStartStop(isAutoManaged)
                .startDate(createdSprint.getStartDate())
                .endDate(createdSprint.getEndDate())
                .build();
    }

    private Matcher<SprintModel> matchRelevantProperties(Boolean isAutoManaged) {
        // This overload uses the fixed SPRINT_NAME that prepareSprintToCreate always sends.
        return matchRelevantProperties(isAutoManaged, SPRINT_NAME);
    }

    private Matcher<SprintModel> matchRelevantProperties(Boolean isAutoManaged, String name) {
        // hasProperty reads values through bean getters, so SprintModel must expose id,
        // autoStartStop, name, startDate and endDate. The id only has to be non-null. The dates
        // are always compared with the fixed expected strings, so a sprint created with other
        // dates would never match.
        return allOf(
                hasProperty("id", not(nullValue())),
                hasProperty("autoStartStop", Is.is(isAutoManaged)),
                hasProperty("name", Is.is(name)),
                hasProperty("startDate", Is.is(START_DATE_EXPECTED)),
                hasProperty("endDate", Is.is(END_DATE_EXPECTED))
        );
    }

    private CreateSprintRequest prepareSprintToCreate(Boolean isAutoManaged) {
        // Fills in START_DATE and END_DATE so that created sprints match the expected date
        // strings.
        return prepareSprintToCreate(isAutoManaged, START_DATE, END_DATE);
    }

    /**
     * The dates may be null and are passed straight to the builder; the bad-request tests rely on
     * this.
     */
    private CreateSprintRequest prepareSprintToCreate(
            Boolean isAutoManaged,
            DateTime startDate,
            DateTime endDate
    ) {
        // The name and board are fixed, while the flag and dates come from the arguments
        // unchanged, including null.
        return CreateSprintRequest.builder()
                .name(SPRINT_NAME)
                .originBoardId(RAPID_VIEW_ID)
                .autoStartStop(isAutoManaged)
                .startDate(startDate)
                .endDate(endDate).build();
    }
}
