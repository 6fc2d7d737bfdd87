/*
 * Browser tests for completing a Scrum sprint whose one issue is either still open or already
 * resolved. Before each test, setUp creates a story over REST and starts a sprint that holds it.
 * The tests that need destination sprints call setupFutureSprints first. Each test then opens work
 * mode, completes the sprint through the sprint meta panel and the completion dialog, and waits
 * for report mode and the success message. Finally it opens plan mode and checks where the issue
 * ended up.
 */
package it.com.tormevex.greenhopper.rapid.sprint;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.SprintMetaPanel;
import com.atlassian.webdriver.greenhopper.dialog.CompleteSprintDialog;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;
import java.util.Optional;

import junit.framework.Assert;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.junit.Before;
import org.junit.Test;

@Restore("test-data.zip")
@EnableAUIFlags
public class CompleteSprintUnresolvedIssuesTest extends AbstractGreenHopperWebTest {
    /**
     * Every sprint in these tests is created on this board, so all of them appear in its work and
     * plan modes.
     */
    private static final Long RAPID_BOARD_ID = DefaultDataSet.RapidViews.ASD.id;

    @Inject private ClientUtils clientUtils;
    @Inject private PageElementFinder pageElementFinder;
    @Inject private PageBinder pageBinder;
    @Inject private GlobalMessageHandler globalMessageHandler;
    @Inject private AUIFlags flags;

    private String activeSprintName = "Sprint 1";
    private Long activeSprintId;

    private String sprint2Name = "Sprint 2";
    private String sprint3Name = "Sprint 3";

    private Long sprint2Id;
    private Long sprint3Id;

    private String issueKey;
    /**
     * Kept as an int because the plan-mode components look issues up by numeric id, and parseInt
     * throws NumberFormatException if the REST id does not fit in an int.
     */
    private int issueId;

    @Before
    public void setUp() throws Exception {
        IssueCreateResponse issueCreateResponse = clientUtils.createIssue("Story", "EMPTY", "Issue 1");
        issueId = Integer.parseInt(issueCreateResponse.id);
        issueKey = issueCreateResponse.key;
        // The started sprint holds only the new issue, and its id is later used to bind that
        // sprint's meta panel.
        activeSprintId = clientUtils.createAndStartSprint(activeSprintName, RAPID_BOARD_ID, issueKey).id;
    }

    /**
     * Called before work mode is opened, so both sprints already exist when the completion dialog
     * is bound.
     */
    private void setupFutureSprints() {
        sprint2Id = clientUtils.createSprint(sprint2Name, RAPID_BOARD_ID).id;
        sprint3Id = clientUtils.createSprint(sprint3Name, RAPID_BOARD_ID).id;
    }

    @Test
    public void testDropdownSendsUnresolvedIssuesToCorrectSprint() throws Exception {
        setupFutureSprints();
        goToWorkMode(RAPID_BOARD_ID);
        // Shown AUI flags are closed before the sprint panel is used.
        flags.closeAllFlags();

        // Sprint 3 was created after Sprint 2, so a pass shows that the picked entry was used and
        // not the earlier one.
        completeSprintAndSendUnresolvedIssuesToFutureSprint(activeSprintId, sprint3Name);

        ScrumPlanModePage planMode = goToScrumPlanMode(RAPID_BOARD_ID);
        flags.closeAllFlags();
        assertIssueIsInSprint(planMode, issueId, sprint3Id);
    }

    @Test
    public void testDropdownSendsUnresolvedIssuesToBacklog() throws Exception {
        setupFutureSprints();
        goToWorkMode(RAPID_BOARD_ID);
        flags.closeAllFlags();

        completeSprintAndSendUnresolvedIssuesToBacklog(activeSprintId);

        ScrumPlanModePage planMode = goToScrumPlanMode(RAPID_BOARD_ID);
        flags.closeAllFlags();
        assertIssueIsInBacklog(planMode, issueId);
    }

    @Test
    public void testNoDropdownWhenNoUnresolvedIssues() throws Exception {
        setupFutureSprints();
        // Resolve the issue
        clientUtils.transitionIssue(issueKey, "5");
        goToWorkMode(RAPID_BOARD_ID);
        flags.closeAllFlags();

        // With the only issue resolved, the dialog is expected to offer no destination sprint.
        completeSprintAndAssertNoDropdown(activeSprintId);

        ScrumPlanModePage planMode = goToScrumPlanMode(RAPID_BOARD_ID);
        flags.closeAllFlags();
        // A resolved issue in a completed sprint is expected not to move to the backlog.
        assertIssueNotInBacklog(planMode, issueId);
    }

    private void assertIssueIsInSprint(ScrumPlanModePage planMode, int issueId, Long sprintId) {
        List<SprintContainer> plannedSprints = planMode.getPlannedSprints();

        // The panel reports its id as a string, so it is parsed before comparing. With a Long
        // operand, == unboxes it and compares values, so "42" matches a Long of 42, and a null
        // sprintId would throw.
        Optional<SprintContainer> matchingSprint = plannedSprints.stream()
                .filter(sprint -> Long.parseLong(sprint.getSprintId()) == sprintId)
                .findFirst();

        MatcherAssert.assertThat("Expected to find a sprint with id: " + sprintId,
                matchingSprint.isPresent(),
                Is.is(true));

        // get() cannot fail here, because the assertion above stops the test when no sprint
        // matched.
        MatcherAssert.assertThat("Expected sprint to contain issue with id: " + issueId,
                matchingSprint.get().containsIssue(issueId),
                Is.is(true));
    }

    private void assertIssueIsInBacklog(ScrumPlanModePage planMode, int issueId) {
        BacklogIssue backlogIssue = planMode.getBacklog().getIssueById(issueId);
        // A null result from getIssueById means the issue is not listed in the backlog, which is
        // the same test the negative helper below uses.
        Assert.assertNotNull(backlogIssue);
    }

    private void assertIssueNotInBacklog(ScrumPlanModePage planMode, int issueId) {
        BacklogIssue backlogIssue = planMode.getBacklog().getIssueById(issueId);
        org.junit.Assert.assertNull(backlogIssue);
    }

    /**
     * Completes the active sprint and sends unresolved issues to the specified sprint
     *
     * @param sprintId the id of the sprint to complete
     * @param sendIssuesToSprint the name of the sprint to send unfinished issues to (null if sent to backlog)
     */
    private void completeSprintAndSendUnresolvedIssuesToFutureSprint(long sprintId, String sendIssuesToSprint) {
        // Opens the completion dialog from the meta panel of the given sprint, then binds the
        // dialog that appears.
        pageBinder.bind(SprintMetaPanel.class, sprintId).clickComplete();
        CompleteSprintDialog completeSprintDialog = pageBinder.bind(CompleteSprintDialog.class);
        // When null, nothing is picked and the destination the dialog preselects is kept.
        if (sendIssuesToSprint != null) {
            completeSprintDialog.pickDestinationSprint(sendIssuesToSprint);
        }
        completeSprintDialog.clickComplete();
        // Binding ReportMode waits until completion has switched the board to its report view.
        pageBinder.bind(ReportMode.class);

        // Waits for the completion message and dismisses it, failing with the first string if it
        // never shows.
        globalMessageHandler.waitForSuccessMessageAndDismiss("Expected success message on sprint completion", "Sprint successfully completed");
    }

    private void completeSprintAndSendUnresolvedIssuesToBacklog(long sprintId) {
        //send to backlog by default
        completeSprintAndSendUnresolvedIssuesToFutureSprint(sprintId, null);
    }

    private void completeSprintAndAssertNoDropdown(long sprintId) {
        pageBinder.bind(SprintMetaPanel.class, sprintId).clickComplete();
        CompleteSprintDialog completeSprintDialog = pageBinder.bind(CompleteSprintDialog.class);
        // Checked before clicking complete, because the dialog closes once completion is
        // submitted.
        MatcherAssert.assertThat(completeSprintDialog.isSprintDropdownVisible(), Is.is(false));
        completeSprintDialog.clickComplete();
        pageBinder.bind(ReportMode.class);

        globalMessageHandler.waitForSuccessMessageAndDismiss("Expected success message on sprint completion", "Sprint successfully completed");
    }
}
