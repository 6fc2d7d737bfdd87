package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.dialogs.LogWorkDialog;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.TimeTracking;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.TimeTrackingSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.EstimatePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.CardEstimatePane;
import com.atlassian.webdriver.greenhopper.dialog.AssignedWorkDialog;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;

/**
 * Tests the Assigned Work Dialog.
 */
@Restore ("active-sprint-data.zip")
public class AssignedWorkDialogTest extends AbstractGreenHopperWebTest
{
    // This must be the active sprint's id in active-sprint-data.zip.
    private static final Long ACTIVE_SPRINT_ID = 3L;
    private static final Long BOARD_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;
    private static final String BOARD_NAME = ActiveSprintDataSet.RapidViews.SCRUM.name;
    // This must be the logged-in user, because one test assigns with assignToMe and then reads the
    // row under this name.
    private static final String ASSIGNEE = "admin";
    private static final String LOG_WORK_CLASSNAME = "issueaction-log-work";

    // The dialog is expected to show the estimate in the same form it was entered, so assertions
    // compare against this exact string.
    private static final String EXAMPLE_TIME_ESTIMATE = "1w 2d 3h";
    // The dialog shows zero remaining time as "0".
    private static final String DEFAULT_TIME_ESTIMATE = "0";
    @Inject
    private PageBinder binder;

    private AssignedWorkDialog dialog;
    private ScrumPlanModePage planMode;
    private Backlog backlog;

    @Before
    public void setup()
    {
        // This runs before every test, so each test starts with estimate-based time tracking on.
        // Tests that need another setting change it afterwards and reload plan mode.
        setTimeTrackingEstimate(true); // Set board config to 'timetracking'
        planMode = prepareScrumPlanMode(BOARD_NAME, BOARD_ID);
        backlog = planMode.getBacklog();
    }

    /**
     * If time tracking is disabled, then the remaining time estimate should not appear
     * in the assigned work dialog.
     */
    @Test
    public void testRemainingTimeEstimateNotPresentWhenTimeTrackingDisabled()
    {
        // This switches off time tracking for the whole application, not only this board, and then
        // reloads plan mode.
        disableTimeTracking();
        backlog.getSummaryOfAssignedWorkButton().click();
        dialog = binder.bind(AssignedWorkDialog.class);
        Poller.waitUntilTrue(dialog.isVisible());
        Poller.waitUntilFalse(dialog.isRemainingTimeEstimatePresent());
    }

    /**
     * If time tracking is enabled but tracking by estimate is not set for the board,
     * then the remaining time estimate should not appear in the assigned work dialog.
     */
    @Test
    public void testRemainingTimeEstimateNotPresentWhenTrackingEstimateNotSet()
    {
        // The helper reloads plan mode, so the changed board setting is in effect before the
        // dialog opens.
        setTimeTrackingEstimate(false);
        backlog.getSummaryOfAssignedWorkButton().click();
        dialog = binder.bind(AssignedWorkDialog.class);
        Poller.waitUntilTrue(dialog.isVisible());
        Poller.waitUntilFalse(dialog.isRemainingTimeEstimatePresent());
    }

    /**
     * If the time tracking is enabled and tracking via estimate is set, then the
     * remaining time estimate should appear in the assigned work dialog.
     */
    @Test
    public void testRemainingTimeEstimatePresentAndDisplayed()
    {
        backlog.getSummaryOfAssignedWorkButton().click();
        dialog = binder.bind(AssignedWorkDialog.class);
        Poller.waitUntilTrue(dialog.isVisible());
        Poller.waitUntilTrue(dialog.isRemainingTimeEstimatePresent());
        Poller.waitUntilTrue(dialog.isRemainingTimeEstimateDisplayed());
    }


    /**
     * If the remaining time has been set on an issue assigned to a user,
     * then that value will show under that user in the remaining
     * estimate column.
     */
    @Test
    public void testRemainingTimeEstimateAfterSettingRemainingValueInIssue()
    {
        SprintContainer activeSprint = planMode.getActiveSprint(ACTIVE_SPRINT_ID);
        BacklogIssue issue = activeSprint.getFirstUnresolvedIssue();
        issue.openDetailsView();
        // This edits whichever issue's details view is open, so the issue must be opened first.
        setRemainingTimeEstimateForIssue(EXAMPLE_TIME_ESTIMATE);

        backlog.getSummaryOfAssignedWorkButton().click();
        dialog = binder.bind(AssignedWorkDialog.class);
        Poller.waitUntilEquals(EXAMPLE_TIME_ESTIMATE, dialog.getRemainingTimeEstimateByAssignee(ASSIGNEE));
    }

    /**
     * If a existing time estimated issue is moved to the sprint using the context menu,
     * then the remaining time estimate should get updated correctly.
     */
    @Test
    public void testMovingTimeEstimatedIssueToSprint()
    {
        //assign
        BacklogIssue issue = backlog.getFirstUnresolvedIssue();
        issue.openDetailsView();
        EditableDetailsView detailsView = planMode.getDetailsView();
        detailsView.goToDetailsSection().getPeopleSection().getAssigneePicker().assignToMe();
        setRemainingTimeEstimateForIssue(EXAMPLE_TIME_ESTIMATE);

        //move it to a sprint via right click and Send to sprint Menu item. 
        IssueContextMenu contextMenu = issue.activateContextMenu();
        contextMenu.getSendToSprintAction(ACTIVE_SPRINT_ID).click();
        // Sending an issue to an active sprint asks for confirmation, and nothing moves until it
        // is confirmed.
        planMode.getAddIssuesToActiveSprintDialog().confirm();

        //Check that the remaining estimate is added correctly.
        backlog.getSummaryOfAssignedWorkButton().click();
        dialog = binder.bind(AssignedWorkDialog.class);
        // The expected total equals this one issue's estimate, so the data set must add no other
        // remaining time to the total.
        Poller.waitUntilEquals(EXAMPLE_TIME_ESTIMATE, dialog.getTotalRemainingTimeEstimate());
        Poller.waitUntilEquals(EXAMPLE_TIME_ESTIMATE, dialog.getRemainingTimeEstimateByAssignee(ASSIGNEE));
    }
    
    /**
     * If you log work equal to the remaining estimate, then it should become 0.
     */
    @Test
    public void testRemainingTimeEstimateAfterReducingEstimate()
    {
        SprintContainer activeSprint = planMode.getActiveSprint(ACTIVE_SPRINT_ID);
        BacklogIssue issue = activeSprint.getFirstUnresolvedIssue();

        // Both time tracking values are set through the backdoor rather than the UI, so the UI is
        // only used for logging work.
        IssueFields issueFields = new IssueFields()
                .timeTracking(new TimeTracking(EXAMPLE_TIME_ESTIMATE, EXAMPLE_TIME_ESTIMATE));
        backdoor().issues().setIssueFields(issue.getKey(), issueFields);

        // The page is reloaded because the backdoor change does not show on the already rendered
        // board.
        navigator.goToRapidBoardScrumPlanMode(BOARD_ID);
        issue.openDetailsView();

        EditableDetailsView detailsView = planMode.getDetailsView();
        detailsView.openToolsMenu().getView().find(By.className(LOG_WORK_CLASSNAME)).click();

        LogWorkDialog logWork = binder.bind(LogWorkDialog.class);
        // Logging exactly the remaining estimate is what brings it to zero: 1w 2d 3h logged
        // against 1w 2d 3h leaves "0".
        logWork.setTimeSpent(EXAMPLE_TIME_ESTIMATE);
        logWork.submit();

        backlog.getSummaryOfAssignedWorkButton().click();
        dialog = binder.bind(AssignedWorkDialog.class);
        Poller.waitUntilEquals(DEFAULT_TIME_ESTIMATE, dialog.getRemainingTimeEstimateByAssignee(ASSIGNEE));
        Poller.waitUntilEquals(DEFAULT_TIME_ESTIMATE, dialog.getTotalRemainingTimeEstimate());
    }

    /**
     * Sets the remaining time estimate inline for the issue shown in the
     * currently open details view.
     *
     * @param timeEstimate the remaining estimate to enter
     */
    private void setRemainingTimeEstimateForIssue(String timeEstimate)
    {
        // set remaining estimate inline in the details view
        EditableDetailsView detailsView = planMode.getDetailsView();

        TimeTrackingSection trackingSection = detailsView.getTimeTrackingSection();
        EstimatePicker remainingEstimateField = trackingSection.getRemainingEstimateField();

        // waitForSuccess blocks until the inline save finishes, so the assigned work dialog reads
        // the stored value.
        remainingEstimateField.startInlineEdit()
                .type(timeEstimate)
                .submitByReturn()
                .waitForSuccess();
    }

    /**
     * Turns off general time tracking.
     */
    private void disableTimeTracking()
    {
        jira.backdoor().applicationProperties().setOption("jira.option.timetracking", false);
        goToScrumPlanMode(BOARD_ID);
    }

    /**
     * Navigates to board config page and sets time tracking to using estimate.
     *
     * @param enable whether to enable timetracking using estimate config
     */
    private void setTimeTrackingEstimate(boolean enable)
    {
        navigator.gotoConfigureBoard(BOARD_ID);
        // The page is bound after navigation so its elements are resolved on the loaded config
        // page.
        RapidViewConfigurationPage boardConfigPage = navigator.bind(RapidViewConfigurationPage.class);
        CardEstimatePane estimatePane = boardConfigPage.getTabs().getEstimatePane();
        // The pane must be visible before it can be toggled.
        estimatePane.waitUntilVisible();

        if (enable)
        {
            estimatePane.enableTimetracking();
        }
        else
        {
            estimatePane.disableTimeTracking();
        }

        // Navigate back to scrum plan mode page
        goToScrumPlanMode(BOARD_ID);
    }
}
