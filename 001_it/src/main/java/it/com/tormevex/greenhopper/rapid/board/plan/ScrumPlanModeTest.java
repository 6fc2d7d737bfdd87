/*
 * Browser-driven integration tests of the scrum board's plan mode, run against a data set that the
 * class annotation restores once. prepare creates a sprint holding one new "Bug" issue through
 * REST clients, sets a details-view feature key and opens plan mode with flags and the migration
 * notice dismissed. deletesSprint, run after each test, removes that sprint and issue and switches
 * off any feature flag that a test recorded in one of two boolean fields. Tests drive page objects
 * such as the backlog, sprint containers, epic and version panels and the details view, and check
 * results in the page or by polling REST clients. Private helpers find issues by key and assert
 * where they sit in the backlog or a sprint.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.VersionsClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.AllRapidViewsModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.EditSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.EditSprintModelNameMatcher;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.functest.framework.backdoor.VersionControl;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.sharing.SharePermissionUtils;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.ViewActions;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.DetailsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.SubTasksSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssueKeyMatcher;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Epic;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Sprint;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintGoal;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Version;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.VersionsPanel;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.data.User;
import com.atlassian.webdriver.greenhopper.dialog.jira.CommentDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.JiraDialogs;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.Keys;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Tests depend on fixed ids and keys from the restored data, such as the SCRUM board from
 * ActiveSprintDataSet, active sprint 3 and issues PRO-1 to PRO-11, so the data and these literals
 * must change together.
 */
@RestoreOnce ("active-sprint-data.zip")
@EnableAUIFlags
public class ScrumPlanModeTest extends AbstractGreenHopperWebTest
{
    // Current plan-mode page object. Tests that reload the board reassign it, and every helper
    // below reads this field, so helpers act on whichever page was loaded last.
    private ScrumPlanModePage planMode;

    @Inject
    private RapidViewConfigClient rapidViewConfigClient;
    @Inject
    private ClientUtils clientUtils;
    @Inject
    private RapidViewClient rapidViewClient;
    @Inject
    private VersionsClient versionsClient;
    @Inject
    private FeaturesClient featuresClient;
    @Inject
    private SprintClient sprintClient;
    @Inject
    private CompleteSprintClient completeSprintClient;
    @Inject
    private WelcomeClient welcomeClient;
    @Inject
    private Timeouts timeouts;
    @Inject
    private GlobalMessageHandler globalMessageHandler;
    @Inject
    private AUIFlags flags;

    // Built in prepare from the environment data. Only the version-panel test uses it, to delete
    // the version it created.
    private VersionControl versionControl;
    // Sprint created in prepare. deletesSprint and getCreatedIssue read its id.
    private SprintModel createdSprint;
    // Issue created in prepare and placed in createdSprint. Its key is used for lookups, for
    // teardown and, through its summary "summary", by the search-filter test.
    private IssueCreateResponse createdIssue;
    // Set by the test that switches on the editable details view, so that teardown switches the
    // feature back off for the site.
    private boolean editableDetailsViewEnabled;
    // Set by the sprint-goal tests after they enable the feature, so teardown disables it again
    // and resets the flag for the next test.
    private boolean sprintGoalEnabled;


    @Override
    public void prepare()
    {
        // The base setup runs first, so the backdoor and navigator are ready before anything here
        // uses them.
        super.prepare();
        // The sprint and issue are created before the board is opened, so the first page load
        // already shows them.
        createSprintAndIssue();
        // This sets the feature's emergency-disabled key, not the feature key. One test later
        // clears the same key to turn the editable view on.
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        // The page is opened last, after the data and feature state it should reflect have been
        // set.
        planMode = prepareScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();
        planMode.dismissMigration();
        versionControl = new VersionControl(getEnvironmentData());

    }

    // Removes the sprint and issue that prepare created. A feature is switched off only when a
    // test set its boolean, and the boolean is then cleared so the next test starts false.
    @After
    public void deletesSprint()
    {
        sprintClient.deleteSprint(createdSprint.id, ActiveSprintDataSet.RapidViews.SCRUM.id);
        clientUtils.deleteIssue(createdIssue.key);
        if (editableDetailsViewEnabled)
        {
            backdoor().darkFeatures().disableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getKey());
            editableDetailsViewEnabled = false;
        }
        if (sprintGoalEnabled)
        {
            backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
            sprintGoalEnabled = false;
        }
    }

    // Binds the board page to whatever is loaded and checks that neither swimlane option is
    // offered while in plan mode.
    @Test
    public void testPlanModeMenuItems()
    {
        ViewActions viewActions = navigator.bind(RapidBoardPage.class).getViewActions();

        assertThat("Should not have Expand Swimlanes menu item", viewActions.isOptionPresent(ViewActions.Actions.EXPAND_ALL_SWIMLANES), is(false));
        assertThat("Should not have Collapse Swimlanes menu item", viewActions.isOptionPresent(ViewActions.Actions.COLLAPSE_ALL_SWIMLANES), is(false));
    }

    // Needs at least two backlog issues. Issue 0 is selected first, so opening the context menu on
    // issue 1 must move the selection to issue 1.
    @Test
    public void testRightClickUnselectedIssueSelectsIt()
    {
        List<BacklogIssue> issues = planMode.getBacklog().getIssues();

        issues.get(0).select();
        BacklogIssue issue1 = issues.get(1);
        issue1.activateContextMenu();
        issue1.ensureIsSelected();
    }

    // A Ctrl-click on the already selected issue toggles it off, and the details view that opened
    // on selection must then close.
    @Test
    public void testDeselectingAnIssueHidesDetailsView()
    {
        List<BacklogIssue> issues = planMode.getBacklog().getIssues();
        BacklogIssue issue = issues.get(0);

        issue.select();
        issue.ensureIsSelected();

        FixedDetailsView detailsView = planMode.getDetailsView();
        issue.selectWithKeyPressed(Keys.CONTROL);
        issue.ensureIsDeselected();
        detailsView.waitUntilClosed();
    }

    // The key is captured before the move because the check compares keys in the re-read backlog.
    // The moved issue must stay selected and end up last.
    @Test
    public void testSendToBottomOfBacklogActionWithSingleIssue()
    {
        BacklogIssue issue = planMode.getBacklog().getIssues().get(0);
        String issueKey = issue.getKey();

        issue.select().activateContextMenu().getSendToBottomOfBacklogAction().click();
        issue.ensureIsSelected();
        assertIssueWithKeyAtBottomOfBacklog(issueKey);
    }

    // Mirror of the bottom test: the last backlog issue, at index size - 1, is sent to the top and
    // must then be at index 0.
    @Test
    public void testSendToTopOfBacklog()
    {
        List<BacklogIssue> issues = planMode.getBacklog().getIssues();
        BacklogIssue issue = issues.get(issues.size() - 1);
        String issueKey = issue.getKey();

        issue.select().activateContextMenu().getSendToTopOfBacklogAction().click();
        issue.ensureIsSelected();
        assertIssueWithKeyAtTopOfBacklog(issueKey);
    }

    // Moves two backlog issues, index 1 and then index 0, into active sprint 3 through the context
    // menu and its confirmation dialog. After each move the issue must be gone from the backlog
    // and be last in the sprint, so the second issue lands after the first.
    @Test
    public void testSendToActiveSprint()
    {
        SprintContainer activeSprint = planMode.getActiveSprint(Long.valueOf(3L));
        activeSprint.expand();

        BacklogIssue issue = planMode.getBacklog().getIssues().get(1);
        String issueKey = issue.getKey();

        issue.select().activateContextMenu().getSendToSprintAction(3L).click();

        planMode.getAddIssuesToActiveSprintDialog().confirm();
        issue.ensureNotPresent();
        globalMessageHandler.waitForSuccessMessageAndDismiss("Selection successfully moved");
        assertIssueWithKeyNotInBacklog(issueKey);
        assertIssueWithKeyInSprint(issueKey, 3L);
        assertIssueWithKeyAtBottomOfSprint(issueKey, 3L);

        // The backlog is read again because the first move shifted the positions. Index 0 now
        // gives a different issue from the one chosen before.
        issue = planMode.getBacklog().getIssues().get(0);
        issueKey = issue.getKey();

        issue.select().activateContextMenu().getSendToSprintAction(3L).click();

        planMode.getAddIssuesToActiveSprintDialog().confirm();
        issue.ensureNotPresent();
        globalMessageHandler.waitForSuccessMessageAndDismiss("Selection successfully moved");
        assertIssueWithKeyNotInBacklog(issueKey);
        assertIssueWithKeyInSprint(issueKey, 3L);
        assertIssueWithKeyAtBottomOfSprint(issueKey, 3L);
    }

    // The context-menu action "send to top of backlog" on a sprint issue opens the removal dialog.
    // After removing, the issue must be out of sprint 3 and back in the backlog.
    @Test
    public void testRemoveFromSprint()
    {
        BacklogIssue issue = getFirstUnresolvedIssueInActiveSprint();
        // getFirstUnresolvedIssue can yield null when the sprint has no unresolved issue. This
        // assertion gives a clear message before getKey is called on it.
        assertThat("Sprint should contain an issue", issue, CoreMatchers.notNullValue());
        String issueKey = issue.getKey();

        issue.select().activateContextMenu().getSendToTopOfBacklogAction().click();
        planMode.getRemoveIssuesFromSprintDialog().getRemoveButton().click();
        issue.ensureNotPresent();
        assertIssueWithKeyNotInSprint(issueKey, 3L);
        assertIssueWithKeyInBacklog(issueKey);
    }

    // Expects exactly one active sprint in the list. It renames the sprint inline, waits for the
    // new name on the page, then polls the server model for sprint 3 until the stored name matches
    // too.
    @Test
    public void testInlineEditName() throws Exception
    {
        List<SprintContainer> activeSprints = planMode.getActiveSprints();
        assertThat("Should be one active sprint", 1, equalTo(activeSprints.size()));

        SprintContainer sprint = activeSprints.get(0).triggerEditName().typeName("Some Sprint thing").submitEdit();
        Poller.waitUntilEquals("Issue should have been added to Version", "Some Sprint thing", sprint.getTimedName());

        final EditSprintModelNameMatcher nameMatcher = new EditSprintModelNameMatcher("Some Sprint thing");
        // A fresh REST call on each poll, so the condition sees the stored name change rather than
        // one cached response.
        Supplier<EditSprintModel> nameSupplier = new Supplier<EditSprintModel>()
        {
            @Override
            public EditSprintModel get()
            {
                return sprintClient.getEditSprintModel(3L).body;
            }
        };

        // Polled with the UI_ACTION timeout from the injected Timeouts. The test fails if the
        // stored name never matches within that time.
        Poller.waitUntilTrue("Sprint name should match",
                Conditions.forMatcher(
                        Queries.forSupplier(timeouts, nameSupplier, TimeoutType.UI_ACTION),
                        nameMatcher));

    }

    // Enables sprint goals and records it for teardown. Plan mode is reopened because the page
    // from prepare was loaded before the feature was on.
    @Test
    public void testGoalForActiveSprint() throws Exception
    {
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
        sprintGoalEnabled = true;
        planMode = goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        planMode.dismissMigration();
        flags.closeAllFlags();
        List<SprintContainer> activeSprints = planMode.getActiveSprints();
        assertThat("Should be one active sprint", 1, equalTo(activeSprints.size()));
        SprintContainer sprint = activeSprints.get(0);
        SprintGoal goal = sprint.getSprintGoal();
        assertFalse("Sprint should not have a goal", goal.hasGoal());
        assertTrue("There should be a meatball menu option", goal.hasMenuOption());
        assertTrue("The meatball menu option should be active", goal.hasMenuOptionActive());
        // On the active sprint, the menu is hidden while a goal is set and shows again once the
        // goal is removed.
        goal.addGoal("This is a test");
        assertFalse("Meatball menu should not be visible", goal.hasMenu());
        assertTrue("Sprint should have a goal", goal.hasGoal());
        assertEquals("This is a test", goal.getGoal());
        goal.removeGoal();
        assertFalse("Sprint should not have a goal", goal.hasGoal());
        assertTrue("Meatball menu should be visible", goal.hasMenu());
    }

    // Same goal round trip on the single planned sprint. Here the menu option itself disappears
    // while a goal is set and comes back active after removal.
    @Test
    public void testGoalForFutureSprint() throws Exception
    {
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
        sprintGoalEnabled = true;
        planMode = goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        planMode.dismissMigration();
        List<SprintContainer> plannedSprints = planMode.getPlannedSprints();
        assertThat("Should be one planned sprint", 1, equalTo(plannedSprints.size()));
        SprintContainer sprint = plannedSprints.get(0);
        SprintGoal goal = sprint.getSprintGoal();
        assertFalse("Sprint should not have a goal", goal.hasGoal());
        assertTrue("There should be a meatball menu option", goal.hasMenuOption());
        assertTrue("The meatball menu option should be active", goal.hasMenuOptionActive());
        goal.addGoal("This is a test");
        assertFalse("The meatball menu option should not be visible", goal.hasMenuOption());
        assertTrue("Sprint should have a goal", goal.hasGoal());
        assertEquals("This is a test", goal.getGoal());
        goal.removeGoal();
        assertFalse("Sprint should not have a goal", goal.hasGoal());
        assertTrue("There should be a meatball menu option", goal.hasMenuOption());
        assertTrue("The meatball menu option should be active", goal.hasMenuOptionActive());
    }

    // PRO-3 starts with no sub-tasks and PRO-9 with three. After a board filter that excludes
    // PRO-10 is applied, PRO-9 shows two and the filtered message, so the change from 3 to 2 comes
    // from PRO-10 dropping out.
    @Test
    public void testSubTasksFiltered() throws Exception
    {
        planMode = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id).getScrumPlanMode();
        // Sprint 3 is expanded first so that selectIssue can reach PRO-3 and PRO-9.
        planMode.getActiveSprint(Long.valueOf(3L)).expand();

        BacklogIssue issueWithNoSubtasks = planMode.selectIssue("PRO-3");
        FixedDetailsView detailsView = planMode.getDetailsView(issueWithNoSubtasks.getKey());
        SubTasksSection noSubTasks = detailsView.goToSubTasksSection();

        assertThat("Sub-tasks should be empty", noSubTasks.getSubTasks().isEmpty(), is(true));

        BacklogIssue issueWithSubtasks = planMode.selectIssue("PRO-9");
        FixedDetailsView detailsViewWithSubtasks = planMode.getDetailsView(issueWithSubtasks.getKey());
        SubTasksSection someSubTasks = detailsViewWithSubtasks.goToSubTasksSection();

        assertThat("Should be 3 sub-tasks", someSubTasks.getSubTasks().size(), is(3));

        // Produces the filter "project = Project AND key != PRO-10 ORDER BY Rank" and points the
        // SCRUM board at it. The board is then reopened so the new filter takes effect on the
        // page.
        Long filterId = createSavedFilterToFilterIssue("PRO-10");
        rapidViewConfigClient.putFilterConfig(ActiveSprintDataSet.RapidViews.SCRUM.id, filterId);

        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        // A details view left open from before the reload would get in the way of the next
        // selection, so it is closed first.
        planMode.closeDetailsViewIfOpen();

        BacklogIssue issueWithFewerSubtasks = planMode.selectIssue("PRO-9");
        FixedDetailsView detailsViewWithFewerSubtasks = planMode.getDetailsView(issueWithFewerSubtasks.getKey());
        SubTasksSection fewerSubTasks = detailsViewWithFewerSubtasks.goToSubTasksSection();

        assertThat("Should be 2 sub-tasks", fewerSubTasks.getSubTasks().size(), is(2));
        assertTrue("Sub-tasks should currently be filtered", fewerSubTasks.isFilteredMessageVisible());
    }

    // Any details view left from setup is closed first. The test then opens the view for the
    // created issue, checks that the view shows that key, and closes it with the keyboard
    // shortcut. The issue must stay selected after the view closes.
    @Test
    public void testNavigationDetailsView()
    {
        if (planMode.isDetailsView()) {
            planMode.getDetailsView().closeDetailsViewKeyboardShortcut();
        }
        BacklogIssue issue = getCreatedIssue();
        assertThat("Sprint should contain an issue", issue, CoreMatchers.notNullValue());

        issue.openDetailsView();

        FixedDetailsView detailsView = planMode.getDetailsView(issue.getKey());
        assertEquals("Wrong issue opened", issue.getKey(), detailsView.getIssueKey());

        detailsView.closeDetailsViewKeyboardShortcut();

        assertFalse("Details view should be closed", planMode.isDetailsView());
        assertTrue("Issue should be selected", issue.isSelected());
    }

    // detailsSection keeps the element from the first jump to Details. After a later jump to
    // Attachments, that same element must have scrolled out of view, while Comments and Details
    // each scroll into view when jumped to.
    @Test
    public void testSectionNavigation()
    {
        if (planMode.isDetailsView()) {
            planMode.getDetailsView().closeDetailsViewKeyboardShortcut();
        }
        BacklogIssue selectedIssue = getCreatedIssue();
        assertThat("Sprint should contain an issue", selectedIssue, CoreMatchers.notNullValue());

        selectedIssue.openDetailsView();

        FixedDetailsView detailsView = planMode.getDetailsView(selectedIssue.getKey());
        detailsView.waitUntilVisible();

        DetailsSection detailsSection = detailsView.goToDetailsSection();
        detailsView.goToAttachmentSection();
        detailsView.getCommentsSection().ensureNotInTheViewPort();

        detailsView.goToCommentsSection().ensureInTheViewPort();
        detailsView.goToDetailsSection().ensureInTheViewPort();
        detailsView.goToAttachmentSection();
        detailsSection.ensureNotInTheViewPort();
        detailsView.closeDetailsViewKeyboardShortcut();
    }

    // Drags the first unresolved issue below the second one, at position 1. Afterwards the former
    // second issue must be first, found by comparing keys read before the drag.
    @Test
    public void testRankingIssuesByDrag()
    {
        Backlog backlog = planMode.getBacklog();
        BacklogIssue issue = backlog.getFirstUnresolvedIssue();
        BacklogIssue issueToRankBelow = backlog.getUnresolvedIssueInPosition(1);
        String keyToRankBelow = issueToRankBelow.getKey();

        assertThat("Backlog should contain at least one unresolved issue", issue, CoreMatchers.notNullValue());
        issue.reRankBelow(issueToRankBelow);
        assertThat(backlog.getFirstUnresolvedIssue().getKey(), is(keyToRankBelow));
    }

    // Drops a backlog issue onto sprint 3 with the sprint collapsed, collapsing it first when it
    // is expanded, then checks membership by issue id rather than by position.
    @Test
    public void testAddToActiveSprintByDrag()
    {
        Backlog backlog = planMode.getBacklog();
        BacklogIssue issue = backlog.getFirstUnresolvedIssue();
        int issueId = issue.getId();

        SprintContainer sprint = planMode.getActiveSprint(Long.valueOf(3L));
        boolean collapsed = sprint.isCollapsed();
        if (!collapsed)
        {
            sprint.collapse();
        }
        issue.addToActiveSprint(sprint);
        assertThat("Issue should have been added to Sprint", sprint.containsIssue(issueId), is(true));
    }

    // Reopens plan mode, then filters the page by the created issue's summary text "summary" and
    // drags that issue into sprint 3.
    @Test
    public void testAddToActiveSprintWithNoVisibleIssuesByDrag()
    {
        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        // Create search which excludes all issues in Active Sprint
        planMode.typeIntoSearchFilter("summary");
        // Found by the key from createSprintAndIssue. Its summary "summary" is what keeps it
        // visible under the filter.
        BacklogIssue visibleIssue = planMode.getIssue(createdIssue.key);

        // drag first visible issue to the active sprint
        SprintContainer activeSprint = planMode.getActiveSprint(Long.valueOf(3L));
        visibleIssue.addToActiveSprint(activeSprint);

        assertTrue("Active Sprint should contain the dragged in issue", activeSprint.containsIssue(visibleIssue.getId()));
    }

    // The epic is created through REST before the reload, so the epics panel lists it. Its count
    // goes from 0 to "1" after the created issue is dropped on it.
    @Test
    public void testDragToEpic()
    {
        //Add epic to project
        IssueCreateResponse epicResponse = clientUtils.createEpic("PRO", "Some Epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "Some Epic");

        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();
        BacklogIssue issue = getCreatedIssue();

        Epic epic = planMode.getEpicsPanel().toggleEpicColumn().getEpicByKey(epicResponse.key);

        epic.expand();
        // Assert epic has no issues
        assertThat("Epic should not contain any issues", epic.getIssueCount(), is(0));

        epic.addIssueByDragging(planMode.getBacklogColumn(), issue);
        // The epic element is looked up again after the drop, and its timed count is polled until
        // the new value appears.
        epic = planMode.getEpicsPanel().getEpicByKey(epicResponse.key);
        Poller.waitUntilEquals("Issue should have been added to epic", "1", epic.getTimedIssueCount());
    }

    // Same flow as the epic test, but with a version created in PROJECT_ID through createVersion.
    // The version is looked up by the id that the REST response returns.
    @Test
    public void testDragToVersion()
    {
        Response<VersionModel> response = createVersion("version name", ActiveSprintDataSet.PROJECT_ID);
        Long versionId = response.body.id;

        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();
        BacklogIssue issue = getCreatedIssue();

        //Open version panel
        VersionsPanel versionsPanel = planMode.getVersionsPanel();

        versionsPanel.expand();
        Version version = versionsPanel.getVersionById(versionId);
        version.expand();
        // Assert version has no issues
        assertThat("Version should not contain any issues", version.getIssueCount(), is(0));

        // Assert issue has been added
        version.addIssueByDragging(planMode.getBacklogColumn(), issue);
        // The version is fetched again after the drag before polling, as with the epic, so the
        // count is read from the panel after the drop.
        version = versionsPanel.getVersionById(versionId);
        Poller.waitUntilEquals("Issue should have been added to Version", "1", version.getTimedIssueCount());
    }

    // Four keys get fix version "1.0", yet the panel must show 3 under each of three
    // column-statistic settings. The count must therefore be the same whatever statistic the board
    // uses.
    @Test
    public void subtasksShouldNotBeCountedInVersionsPanel()
    {
        String[] issueKeys = {"PRO-1", "PRO-2", "PRO-3", "PRO-11"};
        String versionName = "1.0";

        // Stays null when createVersion throws, so the finally block deletes only a version that
        // was actually created.
        Long versionId = null;
        try {
            // Set the version and update the controller
            Response<VersionModel> response = createVersion(versionName, ActiveSprintDataSet.PROJECT_ID);
            versionId = response.body.id;
            Stream.of(issueKeys).forEach(key -> backdoor().issues().addFixVersion(key, versionName));

            // Each change to the statistic is followed by reopening plan mode, so the panel is
            // rebuilt under the new setting before it is counted.
            rapidViewConfigClient.putColumnStatistic(ActiveSprintDataSet.RapidViews.SCRUM.id, COLUMN_CONSTRAINT_ISSUE_COUNT_EXCL_SUBTASKS);
            planMode = prepareScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
            Version version = planMode.getVersionsPanel().getExpandedVersion(versionId);
            assertThat(version.getIssueCount(), equalTo(3));

            // Issue Count (not excluding sub-tasks) should also count all issues in Versions panel
            rapidViewConfigClient.putColumnStatistic(ActiveSprintDataSet.RapidViews.SCRUM.id, COLUMN_CONSTRAINT_NONE);
            planMode = prepareScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
            version = planMode.getVersionsPanel().getExpandedVersion(versionId);
            assertThat(version.getIssueCount(), equalTo(3));

            rapidViewConfigClient.putColumnStatistic(ActiveSprintDataSet.RapidViews.SCRUM.id, COLUMN_CONSTRAINT_ISSUE_COUNT);
            planMode = prepareScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
            version = planMode.getVersionsPanel().getExpandedVersion(versionId);
            assertThat(version.getIssueCount(), equalTo(3));
        } finally {
            if (Objects.nonNull(versionId)){
                versionControl.deleteVersion(versionId);
            }
        }
    }

    // Turns on parallel sprints, creates an empty sprint, fills it with 3 backlog issues by
    // right-click and starts it, which must switch the page to work mode.
    @Test
    public void testCreatingANewSprintWithIssues()
    {
        featuresClient.putParallelSprintsToggle(true);

        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        Sprint sprint = planMode.createNewSprint();
        assertThat("New sprint should be empty", sprint.issueCount(), CoreMatchers.is(0));

        Long sprintId = sprint.getId();

        sprint.addIssuesByRightClick(3, planMode.getBacklog());
        assertThat("Sprint should contain 3 issues", sprint.issueCount(), CoreMatchers.is(3));

        sprint.start();

        assertThat("Should switch to work mode", pageTypeDetector.isWorkMode(), is(true));

        //tear down
        ResponseStatusCodeMatcher.assertOk(completeSprintClient.postCompleteSprint(sprintId, ActiveSprintDataSet.RapidViews.SCRUM.id));
    }

    // The baseline count is read first because the data already holds future sprints. Four creates
    // must raise it by exactly 4, and deleting them all must leave 0.
    @Test
    public void testDeletingFutureSprints()
    {
        final int numberFutureSprints = planMode.getNumberFutureSprints();
        planMode.createNewSprint();
        planMode.createNewSprint();
        planMode.createNewSprint();
        planMode.createNewSprint();


        assertThat(planMode.futureSprintsCount(), CoreMatchers.is(numberFutureSprints + 4));
        planMode.deleteAllFutureSprints();
        assertThat(planMode.futureSprintsCount(), CoreMatchers.is(0));
    }

    // Clearing the emergency-disabled key switches the editable details view on, and the boolean
    // tells teardown to disable the feature. The test then goes through work mode back to plan
    // mode, so the page loads with the feature active.
    @Test
    public void commentShortcutShouldWorkClosedEditableDetailView() {
        //enable dark feature
        backdoor().darkFeatures().disableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        editableDetailsViewEnabled = true;

        goToWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        planMode = prepareScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        BacklogIssue issue = planMode.getBacklog().getIssues().get(0);
        RapidBoardPage board = navigator.bind(RapidBoardPage.class);
        issue.select();
        assertThat("Issue should be selected", issue.isSelected(), is(true));

        //close details view
        EditableDetailsView detailsView = planMode.getDetailsView(issue.getKey());
        detailsView.waitUntilVisible();
        // The comment shortcut is pressed only after the details view is closed. It must still act
        // on the selected issue, which is confirmed by the key in the success message.
        detailsView.closeDetailsView();
        //acitvate keyboard shortcut
        board.typeKeyboardShortcut(KeyboardShortcut.COMMENT);

        //add comment
        JiraDialogs jiraDialogs = board.getJiraDialogs();
        CommentDialog commentDialog = jiraDialogs.getCommentDialog();
        commentDialog.addComment("hello, world!");
        commentDialog.submit();
        globalMessageHandler.waitForSuccessMessageAndDismiss(
                "Success message with key of selected issue should have been displayed",
                String.format("%s has been updated with your comment", issue.getKey()));
    }

    // Builds a board whose global filter spans PRO, SP and ASP. Each of the two new projects gets
    // one version, and the test drags issues from both projects onto each version. A version's
    // count rises only by the issues from its own project.
    @Test
    public void testAssignIssuesFromMultipleProjectsToVersion() throws JSONException
    {
        //Create a couple more projects
        final Response<CreatedProjectAndBoard> project_1 = welcomeClient.putCreateProject(welcomeClient.createProjectRequestBuilder()
                .withKey("SP")
                .withProjectName("A Scrum project")
                .withLead("admin")
                .withPreset("scrum")
                .withSampleData(true)
                .build()
        );

        final Response<CreatedProjectAndBoard> project_2 = welcomeClient.putCreateProject(welcomeClient.createProjectRequestBuilder()
                .withKey("ASP")
                .withProjectName("Another Scrum project")
                .withLead("admin")
                .withPreset("scrum")
                .withSampleData(true)
                .build()
        );

        // Create a new version on each project
        final Long versionId_1 = createVersion("SP: 0.0.1", project_1.body.project.id).body.id;
        final Long versionId_2 = createVersion("ASP: 0.0.1", project_2.body.project.id).body.id;

        //Create a global filter with the 3 projects
        String filterId = createGlobalFilter("TheBig3", "Filter with 3 projects",
                "project in (PRO, SP, ASP) ORDER BY Rank ASC");

        // The board is created on the shared filter, whose id createGlobalFilter returns as a
        // String, with admin as owner.
        Long complexBoardId = rapidViewClient.createBoardWithFilterId("Complex Board", "scrum", filterId, "admin");

        planMode = navigator.goToRapidBoardScrumPlanMode(complexBoardId);
        flags.closeAllFlags();

        final List<String> issueKeys = ImmutableList.of("ASP-1", "ASP-2", "ASP-3", "SP-6", "SP-8", "SP-9");

        VersionsPanel versionsPanel = planMode.getVersionsPanel();
        versionsPanel.expand();

        Version version_1 = versionsPanel.getVersionById(versionId_1);
        version_1.expand();
        // Assert version has no issues
        assertThat("Version should not contain any issues", version_1.getIssueCount(), is(0));

        Version version_2 = versionsPanel.getVersionById(versionId_2);
        version_2.expand();
        // Assert version has no issues
        assertThat("Version should not contain any issues", version_2.getIssueCount(), is(0));

        // Assert issue are added
        final List<BacklogIssue> BacklogIssue = issueKeys.stream()
                .map(planMode::getIssue).collect(Collectors.toList());
        // All six issues go to the SP version and the count reaches "3", the three SP keys.
        version_1.addIssuesByDragging(planMode.getBacklogColumn(), BacklogIssue);
        version_1 = versionsPanel.getVersionById(versionId_1);
        Poller.waitUntilEquals("Issue should have been added to Version", "3", version_1.getTimedIssueCount());

        // Assert issue are added on invisible project
        version_2.addIssuesByDragging(planMode.getBacklogColumn(), BacklogIssue.subList(3, 6), true);
        version_2 = versionsPanel.getVersionById(versionId_2);
        Poller.waitUntilEquals("Issue should have been added to Version", "0", version_2.getTimedIssueCount());

        // Assert issue are added on visible project
        version_2.addIssuesByDragging(planMode.getBacklogColumn(), BacklogIssue.subList(0, 3));
        version_2 = versionsPanel.getVersionById(versionId_2);
        Poller.waitUntilEquals("Issue should have been added to Version", "3", version_2.getTimedIssueCount());
    }

    // Creates sprint "Sprint name" on the SCRUM board and a "Bug" in PRO with summary "summary",
    // then adds the issue to that sprint. Both results are kept in fields for teardown and
    // lookups.
    private void createSprintAndIssue()
    {
        Response<SprintModel> response = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id, "Sprint name");
        createdSprint = response.body;
        createdIssue = clientUtils.createIssue("Bug", "PRO", "summary");
        clientUtils.addIssuesToSprint(createdSprint.id, createdIssue.id);
    }

    // Finds the created sprint among the active-sprint containers by its id and expands it so its
    // issues are listed. Callers assert that the issue returned for the created key is non-null.
    private BacklogIssue getCreatedIssue()
    {
        SprintContainer sprint = planMode.getActiveSprint(createdSprint.id);
        sprint.expand();
        return sprint.getIssueByKey(createdIssue.key);
    }

    // Same lookup for sprint 3, returning the first unresolved issue, which callers check for
    // null.
    private BacklogIssue getFirstUnresolvedIssueInActiveSprint()
    {
        SprintContainer sprint = planMode.getActiveSprint(Long.valueOf(3L));
        sprint.expand();
        return sprint.getFirstUnresolvedIssue();
    }

    // Creates a filter owned by admin, named "Filter Out <key>" with an empty description, whose
    // JQL drops the one key. The backdoor returns the id as text, and Long.parseLong throws
    // NumberFormatException if it is not numeric.
    private Long createSavedFilterToFilterIssue(String issueKey)
    {
        return Long.parseLong(backdoor().searchRequests().createFilter("admin",
                "project = Project AND key != " + issueKey + " ORDER BY Rank", "Filter Out " + issueKey, ""));
    }

    // Passes when any issue in the re-read backlog has the key, matched through
    // BacklogIssueKeyMatcher.
    private void assertIssueWithKeyInBacklog(String issueKey)
    {
        List<BacklogIssue> issues = planMode.getBacklog().getIssues();
        assertThat("Expected backlog to contain issue[key=" + issueKey + "]", issues, hasItem(new BacklogIssueKeyMatcher(issueKey)));
    }

    // Negation of the check above. It fails if any backlog issue carries the key.
    private void assertIssueWithKeyNotInBacklog(String issueKey)
    {
        List<BacklogIssue> issues = planMode.getBacklog().getIssues();
        assertThat("Expected backlog to NOT contain issue[key=" + issueKey + "]", issues, not(hasItem(new BacklogIssueKeyMatcher(issueKey))));
    }

    // This helper uses the getActiveSprint overload that takes the id as a String, while the
    // others pass the Long.
    private void assertIssueWithKeyInSprint(String issueKey, Long sprintId)
    {
        SprintContainer sprint = planMode.getActiveSprint(sprintId.toString());
        assertThat("Expected sprint to contain issue[key=" + issueKey + "]", sprint.getIssues(), hasItem(new BacklogIssueKeyMatcher(issueKey)));
    }

    // Fails on the first issue whose key matches. An empty sprint, or one without the key, passes.
    private void assertIssueWithKeyNotInSprint(String issueKey, Long sprintId)
    {
        List<BacklogIssue> issues = planMode.getActiveSprint(sprintId).getIssues();
        for (BacklogIssue issue : issues)
        {
            if (issue.getKey().equals(issueKey))
            {
                fail("Expected sprint to NOT contain issue[key=" + issueKey + "]");
            }
        }
    }

    // Compares the key of the last issue, at index size - 1. An empty backlog throws
    // IndexOutOfBoundsException instead of failing the assertion.
    private void assertIssueWithKeyAtBottomOfBacklog(String issueKey)
    {
        List<BacklogIssue> issues = planMode.getBacklog().getIssues();
        assertEquals("Expected issue[key=" + issueKey + "] to be at the bottom of the backlog", issues.get(issues.size() - 1).getKey(), issueKey);
    }

    // Compares only index 0, so an empty backlog also throws here.
    private void assertIssueWithKeyAtTopOfBacklog(String issueKey)
    {
        List<BacklogIssue> issues = planMode.getBacklog().getIssues();
        assertEquals("Expected issue[key=" + issueKey + "] byOffset be at the top of the backlog", issues.get(0).getKey(), issueKey);
    }

    // Last issue of the given active sprint, read fresh from the page, so it reflects moves made
    // just before the call.
    private void assertIssueWithKeyAtBottomOfSprint(String issueKey, Long sprintId)
    {
        List<BacklogIssue> issues = planMode.getActiveSprint(sprintId).getIssues();
        assertEquals("Expected issue[key=" + issueKey + "] byOffset be at the bottom of the active sprint", issues.get(issues.size() - 1).getKey(), issueKey);
    }

    @SuppressWarnings ("unused")
    private void assertIssueWithKeyAtTopOfSprint(String issueKey, Long sprintId)
    {
        List<BacklogIssue> issues = planMode.getActiveSprint(sprintId).getIssues();
        assertEquals("Expected issue[key=" + issueKey + "] byOffset be at the top of the active sprint", issues.get(0).getKey(), issueKey);
    }

    @SuppressWarnings ("unused")
    private void assertIssueInSprintSelected(String issueKey, Long sprintId)
    {
        planMode.getActiveSprint(sprintId).getIssueByKey(issueKey).ensureIsSelected();
    }

    @SuppressWarnings ("unused")
    private void assertIssueInBacklogSelected(String issueKey)
    {
        planMode.getBacklog().getIssueByKey(issueKey).ensureIsSelected();
    }

    private void assertBoardCreated(String newViewName)
    {
        Response<AllRapidViewsModel> allViewResult = rapidViewClient.getAllViews();
        assertThat(allViewResult.body, CoreMatchers.notNullValue());

        List<RapidView> allViews = allViewResult.body.views;

        RapidView newView = null;
        for (RapidView view : allViews)
        {
            if (view.name.equals(newViewName))
            {
                newView = view;
                break;
            }
        }
        if (newView == null)
        {
            fail(String.format("Could not find newly created view '%s' in list of all views", newViewName));
        }

        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(newView.id);

        assertEquals("Admin should be the owner", User.ADMIN.getLogin(), editModel.body.owner.userName);
        assertEquals("Wrong saved filter", ActiveSprintDataSet.SavedFilters.PROJECT.name, editModel.body.filterConfig.name);
    }

    // Posts a model carrying only the project id and name. Callers take the new id from
    // response.body.id.
    private Response<VersionModel> createVersion(String versionName, Long projectId)
    {
        VersionModel model = new VersionModel();
        model.projectId = projectId;
        model.name = versionName;
        return versionsClient.postVersion(model);
    }

    private Response<VersionModel> removeVersion(String versionName, Long projectId)
    {
        VersionModel model = new VersionModel();
        model.projectId = projectId;
        model.name = versionName;
        return versionsClient.postVersion(model);
    }

    // Serialises the GLOBAL share permission set to a JSON array so the filter is shared globally.
    // The filter id comes back as the backdoor's String.
    private String createGlobalFilter(String name, String description, String jql) throws JSONException
    {
        return backdoor().searchRequests().createFilter(
                "admin", jql, name, description,
                SharePermissionUtils.toJsonArray(SharedEntity.SharePermissions.GLOBAL.getPermissionSet()).toString()
        );
    }
}
