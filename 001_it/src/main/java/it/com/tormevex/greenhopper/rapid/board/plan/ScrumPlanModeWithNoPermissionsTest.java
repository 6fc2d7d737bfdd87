/*
 * Browser tests of the Scrum backlog (plan mode) as seen by the user notadmin on the board named
 * "ANO board". That user is given browse rights but is expected to be refused sprint changes.
 * prepare looks the board up over REST and, only when it is missing, creates the ANO project and
 * board, attaches a copied default scheme granting everyone browse permission, and seeds an active
 * sprint, a future sprint holding one story, and one backlog story. It then logs in and binds the
 * plan-mode page object that each test drives. testGoalForActiveSprint turns on a site dark
 * feature, which tearDown switches off again using the sprintGoalEnabled flag.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintQueryClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.AllRapidViewsModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.ProjectControl;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintGoal;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;
import javax.inject.Inject;

import junit.framework.TestCase;

import org.hamcrest.CoreMatchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests Scrum Plan Mode, without necessary permissions.
 */
@RestoreOnce ("active-sprint-data.zip")
public class ScrumPlanModeWithNoPermissionsTest extends AbstractGreenHopperWebTest
{
    // The lookup by this name decides whether prepare seeds new data, so a mismatch sends prepare
    // into the creation branch on every run.
    private static final String ANONYMOUS_RAPID_VIEW_NAME = "ANO board";

    @Inject
    private RapidViewClient rapidViewClient;

    @Inject
    private WelcomeClient welcomeClient;

    @Inject
    private SprintClient sprintClient;

    @Inject
    private SprintQueryClient sprintQueryClient;

    @Inject
    private ClientUtils clientUtils;

    // Testkit controls built at construction from the environment data; only the creation branch
    // of prepare uses them, to attach a new permission scheme to the created project.
    private ProjectControl projectControl = new ProjectControl(getEnvironmentData());
    private PermissionSchemesControl permissionSchemesControl = new PermissionSchemesControl(getEnvironmentData());

    // Bound at the end of prepare and read by every test; testGoalForActiveSprint replaces it with
    // the page of a different board.
    private ScrumPlanModePage planMode;
    // Set only after the sprint goal feature is enabled, so tearDown disables the feature only
    // when a test turned it on.
    private boolean sprintGoalEnabled;

    @Override
    protected void login()
    {
        // Called at the end of prepare, so the board is opened as notadmin rather than as an
        // administrator.
        login("notadmin");
    }

    @BeforeClass
    @AfterClass
    public static void ensureLoggedOut()
    {
        // Runs before the first and after the last test of the class, so no earlier session
        // carries into these tests and the notadmin session does not carry out of them.
        logOut();
    }

    @Override
    public void tearDown()
    {
        super.tearDown();

        // The flag is cleared after disabling, so a later tearDown does not disable the feature
        // again.
        if (sprintGoalEnabled)
        {
            backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
            sprintGoalEnabled = false;
        }
    }

    @Override
    public void prepare()
    {
        Long rapidViewId;
        // finds ANO board rapidview (created below if not found)
        try
        {
            // assertOk fails the setup on a non-OK response before the view list is read.
            // Iterables.find throws NoSuchElementException when no view has the name, and that
            // exception is what routes control into the creation branch.
            final List<RapidView> views = ResponseStatusCodeMatcher.assertOk(rapidViewClient.getAllViews()).views;
            rapidViewId =  Iterables.find(views, new Predicate<RapidView>()
            {
                @Override
                public boolean apply(@Nullable final RapidView rapidView)
                {
                    return rapidView.name.equals(ANONYMOUS_RAPID_VIEW_NAME);
                }
            }).id;
        }
        catch (final NoSuchElementException e)
        {
            // maybe it wasn't created before, create new board/project
            final WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder().withKey("ANO")
                    .withProjectName("Anonymous")
                    .build();
            final CreatedProjectAndBoard createdProjectAndBoardResponse = ResponseStatusCodeMatcher.assertOk(
                    welcomeClient.putCreateProject(createProjectRequest));
            rapidViewId = createdProjectAndBoardResponse.rapidView.id;
            CreatedProjectAndBoard.ProjectTemplate projectTemplate = createdProjectAndBoardResponse.project;
            CreatedProjectAndBoard.RapidViewTemplate rapidView = createdProjectAndBoardResponse.rapidView;
            // gives everyone browse permission on the new project
            final Long newDefaultSchemeId = permissionSchemesControl.copyDefaultScheme(
                    "New default scheme");
            permissionSchemesControl.addEveryonePermission(newDefaultSchemeId,
                    ProjectPermissions.BROWSE_PROJECTS);
            projectControl.setPermissionScheme(projectTemplate.id,
                    newDefaultSchemeId);
            // The active sprint is created and started with no issues. The future sprint is
            // created separately so that its id can take the second story, while the first story
            // stays in the backlog.
            final String activeSprintName = "Active sprint";
            clientUtils.createAndStartSprint(activeSprintName,
                    rapidView.id);
            SprintModel futureSprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(rapidView.id));
            // represents issue which will be taken from backlog to sprint
            clientUtils.createIssue("Story", projectTemplate.key, "Issue from backlog");
            // represents issue which will be sent from sprint to top of backlog
            IssueCreateResponse issueFromSprint = clientUtils.createIssue("Story", projectTemplate.key, "Issue from sprint");
            // Only the second story goes into the future sprint, so after a fresh setup it is the
            // first issue of that sprint and the other story is the first backlog issue.
            clientUtils.addIssuesToSprint(futureSprint.id, issueFromSprint.key);
        }
        // Login comes after all REST setup and before the page is opened.
        login();

        // prepareScrumPlanMode opens the board by name and id. The page is then bound again
        // through the navigator, and that second binding is the object the tests use.
        planMode = prepareScrumPlanMode(ANONYMOUS_RAPID_VIEW_NAME, rapidViewId);
        planMode = navigator.bind(ScrumPlanModePage.class);
    }

    @Test
    public void testCannotAssignToSprintWithNoPermissions()
    {
        List<SprintContainer> sprintContainers = planMode.getActiveSprints();
        List<SprintContainer> plannedSprints = planMode.getPlannedSprints();

        // The first active sprint and the first planned sprint are taken; in the seeded data these
        // are the sprints created in prepare, and both are expanded before the backlog issue is
        // read.
        SprintContainer sprintContainerPO = sprintContainers.get(0);
        sprintContainerPO.expand();

        SprintContainer futureSprintPO = plannedSprints.get(0);
        futureSprintPO.expand();

        BacklogIssue issue = planMode.getBacklog().getIssues().get(0);

        //issue can be moved to future sprint
        issue.select().activateContextMenu().getSendToSprintAction(Long.valueOf(futureSprintPO.getSprintId())).click();
        // The same page object is reused for the second attempt below, so the test relies on the
        // issue still being present after the first action.
        issue.ensurePresent();

        //trying to move issue to active sprint fails
        issue.select().activateContextMenu().getSendToSprintAction(Long.valueOf(sprintContainerPO.getSprintId())).click();
        // Sending to an active sprint raises a confirmation dialog, which must be confirmed for
        // the move to be attempted; the issue is then expected to stay present.
        planMode.getAddIssuesToActiveSprintDialog().confirm();
        issue.ensurePresent();
    }

    @Test
    public void testCannotMoveOrRemoveFromSprintWithNoPermissions()
    {
        List<SprintContainer> plannedSprints = planMode.getPlannedSprints();

        SprintContainer futureSprintPO = plannedSprints.get(0);
        futureSprintPO.expand();

        // The first issue of the first planned sprint, which after a fresh setup is the "Issue
        // from sprint" story.
        BacklogIssue issue = futureSprintPO.getIssues().get(0);

        // issue cannot be moved away from future sprint
        issue.select().activateContextMenu().getSendToTopOfBacklogAction().click();
        issue.ensurePresent();
    }

    @Test
    public void testCannotCreateOrStartSprintWithoutPermissions()
    {
        // Both controls are checked by their "disabled" CSS class rather than by clicking them.
        TestCase.assertTrue("Should no be able to click on create sprint button", planMode.getCreateSprintButton().hasClass("disabled"));
        TestCase.assertTrue("Should no be able to click on start sprint link", planMode.getSprintButton().hasClass("disabled"));
    }

    @Test
    public void testGoalForActiveSprint() throws Exception
    {
        // The flag is set straight after enabling, so tearDown still disables the feature if an
        // assertion below fails.
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
        sprintGoalEnabled = true;
        
        // Switches to the SCRUM board of the restored active-sprint data set and dismisses the
        // migration prompt before any sprints are read.
        planMode = goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        planMode.dismissMigration();

        List<SprintContainer> activeSprints = planMode.getActiveSprints();
        // Exactly one active sprint is required, so index 0 below is that sprint.
        Assert.assertThat("Should be one active sprint", 1, CoreMatchers.equalTo(activeSprints.size()));

        SprintContainer sprint = activeSprints.get(0);

        SprintGoal goal = sprint.getSprintGoal();
        // The goal must be empty, while its menu entry exists but is not active.
        Assert.assertFalse("Sprint should not have a goal", goal.hasGoal());
        TestCase.assertTrue("There should be a meatball menu option", goal.hasMenuOption());
        Assert.assertFalse("The meatball menu option should not be active", goal.hasMenuOptionActive());
    }

}
