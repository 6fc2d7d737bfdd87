/*
 * Browser and REST integration tests check that the sprint action buttons on scrum boards follow
 * the manage-sprints project permission of the logged-in user, or are enabled for the admin. Each
 * test builds projects through WelcomeClient (a project plus a scrum board, each with its own
 * copied permission scheme), adds issues and sprints through REST clients and the backdoor, logs
 * in, then reads button CSS classes through page objects. Project data is cached in a static map
 * keyed by project key, so a key reused across tests gets the existing project back.
 * PlainQueryBuilder and buildProjectClause assemble the JQL for multi-project filters and for the
 * filter pane checks. setupAcceptanceTest must run first, since it creates the users, builds the
 * map and turns on parallel sprints.
 */
package it.com.tormevex.greenhopper.rapid.sprint;

import com.atlassian.fugue.Pair;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.sharing.SharePermissionUtils;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.FilterPane;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.common.collect.Maps;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.junit.BeforeClass;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class ManageSprintsPermissionTest extends AbstractGreenHopperWebTest {

    /**
     * Permission granted per user through each project's own scheme by
     * grantGivenPermissionForUsersInScheme; no user has it from this class until a test grants it.
     */
    private static final ProjectPermissionKey MANAGE_SPRINTS = new ProjectPermissionKey("MANAGE_SPRINTS_PERMISSION");

    @Inject
    private ClientUtils clientUtils;

    @Inject
    private static WelcomeClient welcomeClient;

    @Inject
    private static SprintClient sprintClient;

    @Inject
    private GreenHopperNavigator navigator;

    @Inject
    private RapidViewClient rapidViewClient;

    /**
     * Static because the static setupAcceptanceTest uses it before any instance exists.
     */
    @Inject
    private static FeaturesClient featuresClient;

    /**
     * Both users are created in setupAcceptanceTest; NORMAL_USER is also made project lead of
     * every project the tests create.
     */
    private static String SCRUM_MASTER_USER = "scrum";
    private static String NORMAL_USER = "knight";

    /**
     * Lazily filled by givenScrumBoardOfProject and shared by all tests in the class; it is null
     * until setupAcceptanceTest runs, so no helper may be called before it.
     */
    private static Map<String, ProjectInformation> projectWithBoardByKeys;

    @BeforeClass
    public static void setupAcceptanceTest() {
        // Users must exist before a project names one as lead or a test logs in as one.
        createUsers();
        projectWithBoardByKeys = Maps.newHashMap();
        // Lets more than one sprint be active at once, which the complex-board tests need when
        // they start a sprint next to sprints already active on the single-project boards.
        featuresClient.putParallelSprintsToggle(true);
    }

    /**
     * NORMAL_USER leads the project yet holds no grant, so leading a project alone must not enable
     * the buttons.
     */
    @Test
    public void allActionButtonsAreDisabled_IfUserDoesNotHaveManageSprintPermissionOnProjectInBoard() {
        // Given
        ProjectInformation newlyCreatedProjectInformation = givenSingleProjectScrumBoardWithSampleDataOwnedBy("ABC", NORMAL_USER);

        // When
        login(NORMAL_USER);

        // Then (all buttons is disabled)
        assertThatAllActionButtonsAreDisabledOnBoard(newlyCreatedProjectInformation.board.id);
    }

    @Test
    public void allActionButtonsAreEnabled_IfUserHasManageSprintPermissionOnProjectInBoard() {
        // Given all action buttons are disabled
        ProjectInformation newlyCreatedProjectInformation = givenSingleProjectScrumBoardWithSampleDataOwnedBy("DEF", NORMAL_USER);

        // When add MANAGE_SPRINTS permission to normal user
        grantGivenPermissionForUsersInScheme(newlyCreatedProjectInformation, MANAGE_SPRINTS, NORMAL_USER);

        // Then (all buttons is enabled)
        login(NORMAL_USER);
        // The grant went only to NORMAL_USER, so the scrum user, switched to next, must still see
        // disabled buttons: the permission is per user, not per board.
        assertThatAllActionButtonsAreEnabledOnBoard(newlyCreatedProjectInformation.board.id);

        login(SCRUM_MASTER_USER);
        assertThatAllActionButtonsAreDisabledOnBoard(newlyCreatedProjectInformation.board.id);
    }

    @Test
    public void allActionButtonsAreEnabled_IfUserIsAdministrator() {
        // Given
        ProjectInformation newlyCreatedProjectInformation = givenSingleProjectScrumBoardWithSampleDataOwnedBy("XYZ", NORMAL_USER);
        // Baseline with a user lacking any grant on XYZ, so the later enabled result can only come
        // from the admin login.
        login(SCRUM_MASTER_USER);
        assertThatAllActionButtonsAreDisabledOnBoard(newlyCreatedProjectInformation.board.id);

        // When user perform action as administrator
        login("admin");

        // Then all buttons are enabled
        assertThatAllActionButtonsAreEnabledOnBoard(newlyCreatedProjectInformation.board.id);
    }

    @Test
    public void allActionButtonsAreDisabled_IfUserHasManageSprintPermissionOnJustSomeProjectsInBoard() throws JSONException {
        // Given all buttons is disabled
        ProjectInformation withoutPermissionProject = givenSingleProjectScrumBoardOwnedBy("FIRST", NORMAL_USER);
        // Two issues per project: the left one goes into the complex board's active sprint, the
        // right one of the first project into its future sprint.
        Pair<String, String> firstProjectIssues = Pair.pair(
                givenIssueOfProject(withoutPermissionProject.project.key),
                givenIssueOfProject(withoutPermissionProject.project.key)
        );

        ProjectInformation withPermissionProject = givenSingleProjectScrumBoardOwnedBy("SECOND", NORMAL_USER);
        Pair<String, String> secondProjectIssues = Pair.pair(
                givenIssueOfProject(withPermissionProject.project.key),
                givenIssueOfProject(withPermissionProject.project.key)
        );

        // When grant MANAGE_SPRINTS permission for normal user of project one, complex filter with multi project and refresh board
        grantGivenPermissionForUsersInScheme(withPermissionProject, MANAGE_SPRINTS, NORMAL_USER);

        // One filter spans both projects, so the complex board covers one project with the grant
        // and one without. For keys FIRST and SECOND the JQL is: project in ("FIRST", "SECOND")
        // ORDER BY Rang ASC.
        String filterId = createGlobalFilter(PlainQueryBuilder.newPlainProjectQueryBuilder(
                withoutPermissionProject.project.key,
                withPermissionProject.project.key
        ).build());

        // The board is created by admin on the global filter, so it exists regardless of
        // NORMAL_USER's rights.
        Long complexBoardId = rapidViewClient.createBoardWithFilterId("Complex Board", "scrum", filterId, "admin");
        clientUtils.createAndStartSprint("Active Sprint", complexBoardId,
                firstProjectIssues.left(), secondProjectIssues.left());

        SprintModel complexFutureSprint = clientUtils.createSprint("Future Sprint", complexBoardId);
        clientUtils.addIssuesToSprint(complexFutureSprint.id, firstProjectIssues.right());

        // Then all buttons should be disabled
        login(NORMAL_USER);
        // NORMAL_USER holds the grant on SECOND only; covering one of the two projects is expected
        // to leave every button disabled.
        assertThatAllActionButtonsAreDisabledOnBoard(complexBoardId);

        // When grant MANAGE_SPRINTS permission for normal user of the other project
        grantGivenPermissionForUsersInScheme(withoutPermissionProject, MANAGE_SPRINTS, NORMAL_USER);

        // Then all buttons should be enabled
        assertThatAllActionButtonsAreEnabledOnBoard(complexBoardId);
    }


    @Test
    public void originBoardOfSprintShouldBeTakenIntoAccountToValidateManageSprintPermission() throws JSONException {
        // Given active sprint and future sprint is created in single project board
        ProjectInformation withoutPermissionProject = givenSingleProjectScrumBoardOwnedBy("THIRD", NORMAL_USER);
        // Chaining works because both helpers return this; they store the new sprint ids on the
        // ProjectInformation for the checks below.
        givenFutureSprintWithIssueInBoard(withoutPermissionProject)
                .givenActiveSprintWithIssueInBoard(withoutPermissionProject);
        Pair<String, String> firstProjectIssues = Pair.pair(
                givenIssueOfProject(withoutPermissionProject.project.key),
                givenIssueOfProject(withoutPermissionProject.project.key)
        );

        ProjectInformation withPermissionProject = givenSingleProjectScrumBoardOwnedBy("FOURTH", NORMAL_USER);
        givenFutureSprintWithIssueInBoard(withPermissionProject)
                .givenActiveSprintWithIssueInBoard(withPermissionProject);
        Pair<String, String> secondProjectIssues = Pair.pair(
                givenIssueOfProject(withPermissionProject.project.key),
                givenIssueOfProject(withPermissionProject.project.key)
        );

        // When grant MANAGE_SPRINTS permission for normal user of project one and create complex board
        grantGivenPermissionForUsersInScheme(withPermissionProject, MANAGE_SPRINTS, NORMAL_USER);

        String filterId = createGlobalFilter(PlainQueryBuilder.newPlainProjectQueryBuilder(
                withoutPermissionProject.project.key,
                withPermissionProject.project.key
        ).build());

        Long complexBoardId = rapidViewClient.createBoardWithFilterId("Complex Board", "scrum", filterId, "admin");
        // This active sprint mixes one issue from each project, so it belongs to the complex board
        // rather than to either single-project board.
        SprintModel complexActiveSprint = clientUtils.createAndStartSprint("Active Sprint", complexBoardId,
                firstProjectIssues.left(), secondProjectIssues.left());

        SprintModel complexFutureSprint = clientUtils.createSprint("Future Sprint", complexBoardId);
        clientUtils.addIssuesToSprint(complexFutureSprint.id, firstProjectIssues.right());

        login(NORMAL_USER);
        RapidBoardPage complexBoard = this.navigator.gotoRapidBoard(complexBoardId);
        ScrumPlanModePage planMode = complexBoard.getScrumPlanMode();

        // First future sprint of each project should be controlled by user with MANAGE_SPRINTS permission
        MatcherAssert.assertThat(planMode.getFutureSprint(withoutPermissionProject.futureSprintId).isStartButtonEnabled(), Is.is(false));
        // The future sprint created on FOURTH's own board is startable, while THIRD's and the
        // complex board's future sprint, which holds only a THIRD issue, are not.
        MatcherAssert.assertThat(planMode.getFutureSprint(withPermissionProject.futureSprintId).isStartButtonEnabled(), Is.is(true));
        MatcherAssert.assertThat(planMode.getFutureSprint(complexFutureSprint.id).isStartButtonEnabled(), Is.is(false));

        // Active sprint only can be controlled if user has MANAGE_SPRINTS permission of its origin board of project
        WorkMode workMode = complexBoard.getWorkMode();

        // waitForPoolReady after each sprint switch makes the button class be read after the work
        // view reloads, since these checks read hasClass once instead of polling.
        workMode.setSprint(withoutPermissionProject.activeSprintId).waitForPoolReady();
        MatcherAssert.assertThat(workMode.getCompleteSprintButton().hasClass("disabled"), Is.is(true));

        workMode.setSprint(withPermissionProject.activeSprintId).waitForPoolReady();
        // FOURTH's active sprint came from FOURTH's own board, where the grant exists, so its
        // complete button is expected enabled even on the mixed board.
        MatcherAssert.assertThat(workMode.getCompleteSprintButton().hasClass("disabled"), Is.is(false));

        workMode.setSprint(complexActiveSprint.id).waitForPoolReady();
        MatcherAssert.assertThat(workMode.getCompleteSprintButton().hasClass("disabled"), Is.is(true));
    }

    @Test
    public void testBoardWithSpecifiedProjects() {
        // Every query here restricts each OR branch to named projects, so the filter pane must
        // list specified projects. The fourth one builds: project = "FULL" AND assignee = admin OR
        // project = "SCRUM" AND assignee = notadmin ORDER BY Rang ASC.
        Stream.<String>of(
                PlainQueryBuilder.newPlainProjectQueryBuilder("SCRUM").build(),
                PlainQueryBuilder.newPlainProjectQueryBuilder("SCRUM").and("issuetype = Bug").build(),
                PlainQueryBuilder.newPlainProjectQueryBuilder("SCRUM", "FULL").build(),
                PlainQueryBuilder.newPlainProjectQueryBuilder("FULL").and("assignee = admin").or(buildProjectClause("SCRUM")).and("assignee = notadmin").build(),
                PlainQueryBuilder.newSubProjectQueryBuilder("FULL", "EMPTY").and("issuetype = Bug").endSub().or().sub(buildProjectClause("FULL")).or(buildProjectClause("SCRUM")).endSub().build()
        ).forEach(query -> {
                    // A new scrum board is created by admin for each query, so the queries do not
                    // affect one another.
                    Long boardId = rapidViewClient.createScrumBoardWithFilter(query, "admin");
                    FilterPane filterTab = this.navigator.gotoConfigureBoard(boardId).getTabs().bindFilterPane();
                    filterTab.assertHasSpecifiedProjectsInBoard();
                }
        );
    }

    @Test
    public void testBoardWithUndefinedProjects() {
        // Each query has at least one branch not tied to a project, so the pane must report
        // undefined projects. The second builds: project = "FULL" OR issuetype = Bug ORDER BY Rang
        // ASC, where the OR side can match any project.
        Stream.<String>of(
                PlainQueryBuilder.newPlainQueryBuilder("assignee = admin").build(),
                PlainQueryBuilder.newPlainProjectQueryBuilder("FULL").or("issuetype = Bug").build(),
                PlainQueryBuilder.newPlainQueryBuilder("assignee = admin").and().subWithProject("FULL", "SCRUM").or("issuetype = Bug").endSub().build(),
                PlainQueryBuilder.newSubQueryBuilder("issuetype = Bug").and("assignee = admin").endSub().or().subWithProject("FULL").and("assignee = notadmin").endSub().build(),
                PlainQueryBuilder.newSubProjectQueryBuilder("FULL").or("assignee = admin").endSub().and().subWithProject("SCRUM").or("assignee = notadmin").endSub().build()
        ).forEach(query -> {
                    Long boardId = rapidViewClient.createScrumBoardWithFilter(query, "admin");
                    FilterPane filterTab = this.navigator.gotoConfigureBoard(boardId).getTabs().bindFilterPane();
                    filterTab.assertUndefinedProjectsInBoardPresents();
                }
        );
    }

    /**
     * Creates a filter owned by admin with the GLOBAL share permission set, serialised to a JSON
     * array string for the backdoor call, and returns the filter id that createBoardWithFilterId
     * takes.
     */
    private String createGlobalFilter(String jql) throws JSONException {
        return backdoor().searchRequests().createFilter("admin", jql, "Global Filter", "Global Filter",
                SharePermissionUtils.toJsonArray(SharedEntity.SharePermissions.GLOBAL.getPermissionSet()).toString()
                );
    }

    /**
     * Creates or reuses the project with sample data, then adds a future sprint holding one new
     * issue, so futureSprintId is set afterwards.
     */
    private ProjectInformation givenSingleProjectScrumBoardWithSampleDataOwnedBy(String projectKey, String owner) {
        ProjectInformation newlyCreatedProjectInformation = givenScrumBoardOfProject(projectKey, owner, Boolean.TRUE);
        givenFutureSprintWithIssueInBoard(newlyCreatedProjectInformation);

        return newlyCreatedProjectInformation;
    }

    /**
     * Creates or reuses the project without sample data and adds no sprint; callers create their
     * own issues and sprints.
     */
    private ProjectInformation givenSingleProjectScrumBoardOwnedBy(String projectKey, String owner) {
        ProjectInformation newlyCreatedProjectInformation = givenScrumBoardOfProject(projectKey, owner, Boolean.FALSE);

        return newlyCreatedProjectInformation;
    }

    private ManageSprintsPermissionTest givenFutureSprintWithIssueInBoard(ProjectInformation projectInformation) {
        // Uses SprintClient directly and takes the response body, then puts one newly created
        // issue into the sprint.
        SprintModel futureSprint = sprintClient.createSprint(projectInformation.board.id, "Future Sprint").body;
        clientUtils.addIssuesToSprint(futureSprint.id, givenIssueOfProject(projectInformation.project.key));
        projectInformation.setFutureSprintId(futureSprint.id);

        return this;
    }

    private ManageSprintsPermissionTest givenActiveSprintWithIssueInBoard(ProjectInformation projectInformation) {
        // Creates and starts the sprint with one new issue in one call, keeping only the returned
        // id.
        Long activeSprintId = clientUtils.createAndStartSprint("Active Sprint", projectInformation.board.id, givenIssueOfProject(projectInformation.project.key)).id;
        projectInformation.setActiveSprintId(activeSprintId);

        return this;
    }

    private void assertThatAllActionButtonsAreDisabledOnBoard(Long boardId) {
        RapidBoardPage board = this.navigator.gotoRapidBoard(boardId);

        ScrumPlanModePage planMode = board.getScrumPlanMode();
        // Poller retries until its timeout instead of reading once, because the button classes are
        // set only after the board data loads. The plan-mode buttons are checked before switching
        // to work mode for the complete button.
        Poller.waitUntilTrue(planMode.getCreateSprintButton().timed().hasClass("disabled"));
        Poller.waitUntilTrue(planMode.getSprintButton().timed().hasClass("disabled"));

        WorkMode workMode = board.getWorkMode();
        Poller.waitUntilTrue(workMode.getCompleteSprintButton().timed().hasClass("disabled"));
    }

    private void assertThatAllActionButtonsAreEnabledOnBoard(Long boardId) {
        RapidBoardPage board = this.navigator.gotoRapidBoard(boardId);

        ScrumPlanModePage planMode = board.getScrumPlanMode();
        // Mirrors the disabled check, waiting for the disabled class to be absent on the same
        // three buttons.
        Poller.waitUntilFalse(planMode.getCreateSprintButton().timed().hasClass("disabled"));
        Poller.waitUntilFalse(planMode.getSprintButton().timed().hasClass("disabled"));

        WorkMode workMode = board.getWorkMode();
        Poller.waitUntilFalse(workMode.getCompleteSprintButton().timed().hasClass("disabled"));
    }

    private String givenIssueOfProject(String projectKey) {
        // Appending Math.random() to the key gives each issue a different summary; the new issue
        // key is returned.
        return this.jira.backdoor().issues().createIssue(projectKey, projectKey + Math.random()).key;
    }

    private ProjectInformation givenScrumBoardOfProject(String projectKey, String boardOwner, Boolean withSampleData) {
        // The factory runs only on the first call for a key; later calls return the cached entry
        // even if owner or withSampleData differ, so reused keys keep their first settings.
        projectWithBoardByKeys.computeIfAbsent(projectKey, k -> {
            WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                    .withKey(projectKey)
                    .withProjectName("Project " + projectKey)
                    .withPreset("scrum")
                    .withLead(boardOwner)
                    .withSampleData(withSampleData)
                    .build();

            // assertOk fails the test at once if project creation does not return an OK status.
            CreatedProjectAndBoard createProjectAndBoardResult = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(request));
            // Each project gets its own copy of the default scheme named after its key, so a grant
            // made in one project's scheme stays with that project.
            long schemeId = jira.backdoor().permissionSchemes().copyDefaultScheme("Scheme for " + projectKey);
            backdoor().project().setPermissionScheme(createProjectAndBoardResult.project.id, schemeId);
            return new ProjectInformation(createProjectAndBoardResult, schemeId);
        });

        return projectWithBoardByKeys.get(projectKey);
    }

    /**
     * Adds the permission for each listed user to the project's scheme, then assigns the scheme to
     * the project again; with no users only the reassignment happens.
     */
    private static void grantGivenPermissionForUsersInScheme(ProjectInformation info, ProjectPermissionKey permissionKey, String... users) {
        Stream.of(users).forEach(user -> jira.backdoor().permissionSchemes().addUserPermission(info.permissionSchemeId, permissionKey, user));
        backdoor().project().setPermissionScheme(info.project.id, info.permissionSchemeId);
    }

    private static void createUsers() {
        jira.backdoor().usersAndGroups().addUser(SCRUM_MASTER_USER);
        jira.backdoor().usersAndGroups().addUser(NORMAL_USER);
    }

    /**
     * Holds the project and board returned from creation plus the scheme id; the two sprint ids
     * stay null until givenFutureSprintWithIssueInBoard or givenActiveSprintWithIssueInBoard sets
     * them.
     */
    private static class ProjectInformation {
        private final CreatedProjectAndBoard.ProjectTemplate project;
        private final CreatedProjectAndBoard.RapidViewTemplate board;
        private final Long permissionSchemeId;
        private Long futureSprintId;
        private Long activeSprintId;

        private ProjectInformation(CreatedProjectAndBoard createdProjectAndBoard, Long permissionSchemeId) {
            this.project = createdProjectAndBoard.project;
            this.board = createdProjectAndBoard.rapidView;

            this.permissionSchemeId = permissionSchemeId;
        }

        private void setFutureSprintId(Long id) {
            this.futureSprintId = id;
        }

        private void setActiveSprintId(Long id) {
            this.activeSprintId = id;
        }
    }

    /**
     * Appends clauses to one StringBuilder in call order without checking balance, so every sub or
     * sub-starting factory must be closed by endSub, and build must be called once and last,
     * because each call appends the ORDER BY again.
     */
    private static class PlainQueryBuilder{
        private final StringBuilder queryBuilder;

        private PlainQueryBuilder(String firstClause) {
            queryBuilder = new StringBuilder(firstClause);
        }

        private PlainQueryBuilder and() {
            queryBuilder.append(" AND ");
            return this;
        }

        private PlainQueryBuilder and(String clause) {
            and();
            queryBuilder.append(clause);
            return this;
        }

        private PlainQueryBuilder or() {
            queryBuilder.append(" OR ");
            return this;
        }

        private PlainQueryBuilder or(String clause) {
            or();
            queryBuilder.append(clause);
            return this;
        }

        private PlainQueryBuilder sub(String clause) {
            // Opens a parenthesis with a leading space but adds no operator, so callers put and()
            // or or() before it.
            queryBuilder.append(" (" + clause);
            return this;
        }

        private PlainQueryBuilder subWithProject(String... projectKeys) {
            sub(buildProjectClause(projectKeys));
            return this;
        }

        private PlainQueryBuilder endSub() {
            queryBuilder.append(")");
            return this;
        }

        private String build() {
            // Ordering is appended after all clauses, so any clause added later would land after
            // ORDER BY.
            queryBuilder.append(" ORDER BY Rang ASC");
            return queryBuilder.toString();
        }

        private static PlainQueryBuilder newPlainProjectQueryBuilder(String... projectKeys) {
            return new PlainQueryBuilder(buildProjectClause(projectKeys));
        }

        private static PlainQueryBuilder newPlainQueryBuilder(String clause) {
            return new PlainQueryBuilder(clause);
        }

        private static PlainQueryBuilder newSubProjectQueryBuilder(String... projectKeys) {
            // Starts with an open parenthesis, which the caller must close with endSub before
            // build.
            return new PlainQueryBuilder(" (" + buildProjectClause(projectKeys));
        }

        private static PlainQueryBuilder newSubQueryBuilder(String clause) {
            return new PlainQueryBuilder(" (" + clause);
        }
    }

    /**
     * Two or more keys give project in ("A", "B"): deepToString yields [A, B], the brackets are
     * removed and the regex wraps each run of word characters in double quotes.
     */
    private static String buildProjectClause(String... projectKeys) {
        if (projectKeys.length >= 2) {
            return new StringBuilder("project in (")
                    .append(Arrays.deepToString(projectKeys).replace("[", "").replace("]", "").replaceAll("(\\w+)", "\"$1\""))
                    .append(")")
                    .toString();
        }

        // A single key gives project = "A"; an empty array fails here with an index error since
        // element zero is read.
        return new StringBuilder("project = \"" + projectKeys[0]).append("\"").toString();
    }
}
