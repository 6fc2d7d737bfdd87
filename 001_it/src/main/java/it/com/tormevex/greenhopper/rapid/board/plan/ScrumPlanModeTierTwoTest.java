/*
 * Browser-driven integration tests for scrum plan mode, run against the restored active-sprint
 * data set, covering sprint renaming, parallel sprint starts, moving and removing issues between
 * sprints and the backlog, and sprint goals. prepare opens plan mode for the scrum board, closes
 * open flags, turns on parallel sprints and enables a site dark feature; tearDown turns that dark
 * feature off again and turns off the sprint goal feature only when a test recorded that it
 * enabled it. Most tests follow the same pattern: create sprints, pull issues from the backlog by
 * right-click, start a sprint, then navigate to plan mode again and check issue counts through
 * fresh page objects. The counts each test expects build on the data set's existing backlog plus
 * the issues a test creates through clientUtils.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Sprint;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintGoal;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.dialog.RemoveIssuesFromSprintDialog;
import com.atlassian.webdriver.greenhopper.dialog.StartSprintDialog;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.joda.time.DateTime;
import org.junit.Ignore;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.greaterThan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@Restore("active-sprint-data.zip")
public class ScrumPlanModeTierTwoTest extends AbstractGreenHopperWebTest
{
    /**
     * Reassigned by tests each time they navigate, so later steps must read this field rather than
     * an earlier page reference.
     */
    private ScrumPlanModePage planMode;
    @Inject
    private FeaturesClient featuresClient;
    @Inject
    private ClientUtils clientUtils;
    @Inject
    private AUIFlags flags;
    /**
     * Set only by the sprint goal tests right after they enable that feature, so tearDown knows to
     * disable it and reset the flag for the next test.
     */
    private boolean sprintGoalEnabled;

    @Override
    public void prepare()
    {
        super.prepare();
        // Every test starts on the scrum board's plan mode, with the page object kept in planMode.
        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();
        // Parallel sprints are on by default for every test; testCannotStartParallelSprints
        // switches the toggle off itself.
        featuresClient.putParallelSprintsToggle(true);
        backdoor().darkFeatures().enableForSite(DarkFeature.SCRUM_PLAN_BACKLOG_STICKY_HEADER_DISABLED.getKey());
    }

    @Override
    public void tearDown()
    {
        // Feature cleanup runs after the base teardown, and the sprint goal feature is disabled
        // only if this test turned it on.
        super.tearDown();
        if (sprintGoalEnabled)
        {
            backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
            sprintGoalEnabled = false;
        }
        backdoor().darkFeatures().disableForSite(DarkFeature.SCRUM_PLAN_BACKLOG_STICKY_HEADER_DISABLED.getKey());
    }

    @Override
    public void login()
    {
        // Login as sysadmin
        jira.quickLoginAsSysadmin();
    }

    @Test
    public void testEditingActiveSprintName()
    {
        // Sprint id 3 is looked up as an active sprint in the restored data set.
        SprintContainer activeSprint = planMode.getActiveSprint(3L);
        activeSprint.expand();
        assertThat(activeSprint.isExpanded(), is(true));
        activeSprint.collapse();
        assertThat(activeSprint.isCollapsed(), is(true));
        activeSprint.expand();
        // The new name is typed and submitted, then polled for rather than read once, so the check
        // waits until the displayed name matches.
        activeSprint.triggerEditName().typeName("GreenHooper Sprint").submitEdit();
        Poller.waitUntilEquals("GreenHooper Sprint", activeSprint.getTimedName());
    }

    @Ignore
    @Test
    public void testEditingActiveSprintDates() throws InterruptedException
    {
        SprintContainer activeSprint = planMode.getActiveSprint(3L);
        // Start and end are both shifted by the same seven days, so the sprint keeps its length.
        final DateTime newStartDate = activeSprint.getStartDate().plusDays(7);
        final DateTime newEndDate = activeSprint.getEndDate().plusDays(7);
        activeSprint.triggerEditStartDate().chooseStartDate(newStartDate);
        assertThat(activeSprint.getStartDate(), equalTo(newStartDate));
        activeSprint.triggerEditEndDate().chooseEndDate(newEndDate);
        assertThat(activeSprint.getEndDate(), equalTo(newEndDate));
    }

    @Test
    public void testEditingFutureSprint()
    {
        // The sprint is created but never started, so this exercises the future-sprint header
        // rather than the active one.
        Sprint newSprint = planMode.createNewSprint();
        newSprint.expand();
        assertThat(newSprint.isExpanded(), is(true));
        newSprint.collapse();
        assertThat(newSprint.isCollapsed(), is(true));
        newSprint.expand();
        newSprint.triggerEditName().typeName("Some Future Sprint").submitEdit();
        Poller.waitUntilEquals("Some Future Sprint", newSprint.getTimedName());
    }

    /**
     * Hamcrest matcher that accepts a date on the same calendar day as the expected one, ignoring
     * the time of day.
     */
    private static class IsSameDayMatcher extends TypeSafeMatcher<DateTime>
    {

        private DateTime expectedDate;

        public IsSameDayMatcher(final DateTime expectedDate)
        {
            this.expectedDate = expectedDate;
        }

        @Override
        public boolean matchesSafely(final DateTime actualDate)
        {
            // Joda equality compares the instant and chronology, so identical values return early
            // before the field comparison.
            if (actualDate.equals(expectedDate))
            {
                return true;
            }
            // Day, month and year are each read in the DateTime's own zone, so two instants at
            // different hours of one calendar day match, while the same instant seen in zones that
            // fall on different days does not.
            return actualDate.getDayOfMonth() == expectedDate.getDayOfMonth() && actualDate.getMonthOfYear() == expectedDate.getMonthOfYear() && actualDate.getYear() == expectedDate.getYear();
        }

        @Override
        public void describeTo(final Description description)
        {
            // Text Hamcrest shows as the expected side when an assertion using this matcher fails.
            description.appendText("dates are not the same");
        }
    }

    @Test
    @EnableAUIFlags
    public void testStartingParallelSprints()
    {
        // The toggle is set again and the page reloaded, so the board is read with parallel
        // sprints on.
        featuresClient.putParallelSprintsToggle(true);
        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        // Create a 2-issue sprint and start it
        Sprint sprint1 = planMode.createNewSprint();
        final Long firstSprintId = sprint1.getId();
        // Moves two backlog issues into the new sprint via the right-click menu.
        sprint1.addIssuesByRightClick(2, planMode.getBacklog());
        flags.closeAllFlags();

        // After starting, plan mode is opened again and the sprint is looked up by the id saved
        // before the start.
        sprint1.start();
        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        // Verify the first sprint is active with 2 issues
        SprintContainer activeSprint = planMode.getActiveSprint(firstSprintId);
        assertThat(activeSprint.issueCount(), is(2));

        // Create a 2-issue sprint and start it
        Sprint sprint2 = planMode.createNewSprint();
        final Long secondSprintId = sprint2.getId();
        sprint2.addIssuesByRightClick(2, planMode.getBacklog());
        flags.closeAllFlags();

        sprint2.start();
        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        // Verify the second sprint is active with 2 issues
        SprintContainer secondActiveSprint = planMode.getActiveSprint(secondSprintId);
        assertThat(secondActiveSprint.issueCount(), is(2));
    }

    @Test
    public void testCannotStartParallelSprints()
    {
        // With the toggle off and the page reloaded, the data set's existing active sprint,
        // asserted next, should block starting another one.
        featuresClient.putParallelSprintsToggle(false);
        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);

        assertThat(planMode.getActiveSprints().size(), greaterThan(0));

        Sprint newSprint = planMode.createNewSprint();
        newSprint.addIssuesByRightClick(2, planMode.getBacklog());

        // The new sprint has issues, so a disabled start button points to the single-active-sprint
        // rule, not to an empty sprint.
        assertThat(newSprint.isStartButtonEnabled(), is(false));
    }

    @Test
    @EnableAUIFlags
    public void testMoveAndRemoveWithMultipleActiveSprints()
    {
        featuresClient.putParallelSprintsToggle(true);
        // Create 5 issues to work with
        clientUtils.createIssue("Story", "PRO", "A new issue");
        clientUtils.createIssue("Story", "PRO", "A new issue");
        clientUtils.createIssue("Story", "PRO", "A new issue");
        clientUtils.createIssue("Story", "PRO", "A new issue");
        clientUtils.createIssue("Story", "PRO", "A new issue");

        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();


        // Create a 3-issue sprint and start it
        Sprint sprint1 = planMode.createNewSprint();
        final Long firstSprintId = sprint1.getId();
        sprint1.addIssuesByRightClick(3, planMode.getBacklog());
        flags.closeAllFlags();

        sprint1.start();
        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        // Create a 3-issue sprint and start it
        sprint1 = planMode.createNewSprint();
        final Long secondSprintId = sprint1.getId();
        sprint1.addIssuesByRightClick(3, planMode.getBacklog());
        flags.closeAllFlags();

        sprint1.start();

        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        planMode.getBacklog().getIssueCount();

        // Remove a card using the details view.
        SprintContainer activeSprint1 = planMode.getActiveSprint(firstSprintId);
        assertThat(activeSprint1.issueCount(), is(3));
        // Takes the first card of the first active sprint and selects it so the details view opens
        // for that issue.
        BacklogIssue issue = activeSprint1.getIssues().get(0);
        issue.select();

        AbstractDetailsView details = planMode.getDetailsView(issue.getKey());
        details.goToDetailsSection();
        details.openToolsMenu().removeFromSprint();

        // Removing from an active sprint opens a confirmation dialog that must be confirmed before
        // the issue moves.
        RemoveIssuesFromSprintDialog dialog = navigator.bind(RemoveIssuesFromSprintDialog.class);
        dialog.confirm();
        // The wait expects five backlog issues: one more than before, as the removed issue returns
        // to the backlog.
        planMode.getBacklog().waitUntilHasIssueCount(5);

        // Verify that the first sprint now has 2 issues
        assertThat(activeSprint1.issueCount(), is(2));

        // Create a new sprint with 2 of the issues
        sprint1 = planMode.createNewSprint();
        // This third sprint is never started, so it stays a future sprint; it takes two issues
        // from the backlog.
        sprint1.addIssuesByRightClick(2, planMode.getBacklog());
        assertThat(sprint1.issueCount(), is(2));

        // Remove an issue from the 2nd sprint using the details view
        SprintContainer activeSprint2 = planMode.getActiveSprint(secondSprintId);
        assertThat(activeSprint2.issueCount(), is(3));
        issue = activeSprint2.getIssues().get(0);
        issue.select();

        details = planMode.getDetailsView(issue.getKey());
        details.goToDetailsSection();
        details.openToolsMenu().removeFromSprint();

        dialog = navigator.bind(RemoveIssuesFromSprintDialog.class);
        dialog.confirm();

        // The second active sprint drops from 3 to 2 issues.
        activeSprint2.waitUntilHasIssueCount(2);

        // Make sure our issue is now in the 3rd
        assertThat(sprint1.issueCount(), is(3));

        // Move an issue from the 1st sprint to the 2nd using issue context menu
        activeSprint1.getIssues().get(0).activateContextMenu().getSendToSprintAction(secondSprintId).click();

        dialog = navigator.bind(RemoveIssuesFromSprintDialog.class);
        dialog.confirm();

        // Verify 2nd sprint has 3 again, and 1st has 1 left
        assertThat(activeSprint2.issueCount(), is(3));
        assertThat(activeSprint1.issueCount(), is(1));

    }

    @Test
    public void testMoveAndRemoveWithFutureSprints()
    {
        // Create 5 issues to work with
        clientUtils.createIssue("Story", "PRO", "A new issue");
        clientUtils.createIssue("Story", "PRO", "A new issue");
        clientUtils.createIssue("Story", "PRO", "A new issue");
        clientUtils.createIssue("Story", "PRO", "A new issue");
        clientUtils.createIssue("Story", "PRO", "A new issue");

        planMode = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);


        // Create a 3-issue future sprint
        Sprint sprint1 = planMode.createNewSprint();
        final Long firstSprintId = sprint1.getId();
        sprint1.addIssuesByRightClick(3, planMode.getBacklog());

        // Create a 3-issue future sprint
        sprint1 = planMode.createNewSprint();
        final Long secondSprintId = sprint1.getId();
        sprint1.addIssuesByRightClick(3, planMode.getBacklog());

        planMode.getBacklog().getIssueCount();

        // Remove a card using the details view.
        Sprint futureSprint1 = planMode.getFutureSprint(firstSprintId);
        assertThat(futureSprint1.issueCount(), is(3));

        List<BacklogIssue> sprint1Issues = futureSprint1.getIssues();
        BacklogIssue issue = sprint1Issues.get(0);
        issue.select();

        AbstractDetailsView details = planMode.getDetailsView(issue.getKey());
        details.goToDetailsSection();
        // No confirmation dialog is bound here, unlike removal from an active sprint; the test
        // goes straight to waiting on counts.
        details.openToolsMenu().removeFromSprint();

        // The test expects both the backlog and the second future sprint to settle at four issues
        // after the removal.
        planMode.getBacklog().waitUntilHasIssueCount(4);

        // 2nd sprint should now have 4 as well
        Sprint futureSprint2 = planMode.getFutureSprint(secondSprintId);
        futureSprint2.waitUntilHasIssueCount(4);


        // Verify that the first sprint now has 2 issues
        assertThat(futureSprint1.issueCount(), is(2));

        // Move an issue from second sprint to the first
        List<BacklogIssue> sprint2Issues = futureSprint2.getIssues();
        issue = sprint2Issues.get(0);
        // Moving one issue from the second future sprint to the first takes them to 4 - 1 = 3 and
        // 2 + 1 = 3.
        issue.activateContextMenu().getSendToSprintAction(firstSprintId).click();

        // 2nd sprint should now have 3 again
        futureSprint2.waitUntilHasIssueCount(3);

        // 1st sprint should now have 3
        assertThat(futureSprint1.issueCount(), is(3));
    }

    /**
     * Verify in a multiple active sprints case, that when a sprint is started with a new goal, the goal stays with the sprint.
     */
    @Test
    @EnableAUIFlags
    public void testGoalForFutureSprintStaysAfterSprintStart() throws Exception
    {
        featuresClient.putParallelSprintsToggle(true);
        // The flag is set immediately after enabling, so tearDown disables the sprint goal feature
        // even if an assertion below fails.
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
        sprintGoalEnabled = true;

        planMode = goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        // Create a future sprint and verify there's a menu option
        Sprint sprint1 = planMode.createNewSprint();
        final Long firstSprintId = sprint1.getId();
        sprint1.addIssuesByRightClick(3, planMode.getBacklog());
        SprintGoal sprint1Goal = sprint1.getSprintGoal();
        assertFalse("Sprint should not have a goal", sprint1Goal.hasGoal());
        // Before a goal exists the sprint offers an active menu option for adding one; once a goal
        // is added that option is hidden.
        assertTrue("There should be a meatball menu option", sprint1Goal.hasMenuOption());
        assertTrue("The meatball menu option should be active", sprint1Goal.hasMenuOptionActive());

        sprint1Goal.addGoal("This is a test");
        assertFalse("The meatball menu option should not be visible", sprint1Goal.hasMenuOption());
        assertTrue("Sprint should have a goal", sprint1Goal.hasGoal());
        assertEquals("This is a test", sprint1Goal.getGoal());

        flags.closeAllFlags();
        // Flags are closed before starting so the start action is not blocked, and the page is
        // reloaded so the goal is read from the started sprint.
        sprint1.start();
        planMode = goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();

        SprintContainer activeSprint1 = planMode.getActiveSprint(firstSprintId);
        sprint1Goal = activeSprint1.getSprintGoal();
        // On an active sprint the goal menu is not shown at all, but the goal text set on the
        // future sprint is kept.
        assertFalse("Meatball menu should not be visible", sprint1Goal.hasMenu());
        assertTrue("Sprint should have a goal", sprint1Goal.hasGoal());
        assertEquals("This is a test", sprint1Goal.getGoal());
    }

    /**
     * Tests that a sprint with a goal updates the goal when started with a new goal.
     */
    @Test
    public void testUpdateGoalOnSprintStart()
    {
        // Relies on parallel sprints being enabled in prepare, since the data set already holds an
        // active sprint.
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
        sprintGoalEnabled = true;

        planMode = goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);

        // Create a future sprint and verify there's a menu option
        Sprint sprint1  = planMode.createNewSprint();
        final Long sprintId = sprint1.getId();
        sprint1.addIssuesByRightClick(3, planMode.getBacklog());
        SprintGoal sprintGoal = sprint1.getSprintGoal();
        assertFalse("Sprint should not have a goal", sprintGoal.hasGoal());
        assertTrue("There should be a meatball menu option", sprintGoal.hasMenuOption());
        assertTrue("The meatball menu option should be active", sprintGoal.hasMenuOptionActive());

        sprintGoal.addGoal("This is a test");
        assertFalse("The meatball menu option should not be visible", sprintGoal.hasMenuOption());
        assertTrue("Sprint should have a goal", sprintGoal.hasGoal());
        assertEquals("This is a test", sprintGoal.getGoal());

        // Starting through the dialog with a new goal is expected to replace the goal typed on the
        // future sprint.
        StartSprintDialog dialog = sprint1.openStartSprintDialog();
        dialog.setSprintGoal("This is updated goal");
        dialog.clickStart();

        planMode = goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        SprintContainer activeSprint = planMode.getActiveSprint(sprintId);
        sprintGoal = activeSprint.getSprintGoal();
        assertFalse("Meatball menu should not be visible", sprintGoal.hasMenu());
        assertTrue("Sprint should have a goal", sprintGoal.hasGoal());
        // After reloading, the active sprint shows the goal from the start dialog, not the earlier
        // one.
        assertEquals("This is updated goal", sprintGoal.getGoal());
    }
}
