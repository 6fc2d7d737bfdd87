package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.StartSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CreateSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintRequest;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Sprint;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintActions;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.SprintReportView;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.dialog.EditActiveSprintDialog;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;

/**
 * Tests for Synced Sprint feature in Scrum Plan Mode and Reports.
 * */
@Restore("active-sprint-data.zip")
public class SyncedSprintTest extends AbstractGreenHopperWebTest {
    /**
     * The board comes from the restored data set, so every sprint created here is attached to that
     * board.
     */
    private static final Long BOARD_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;
    /**
     * The sprint that is already active in the restored data; it has to be completed before
     * another sprint on the same board can be started.
     */
    private static final Long ACTIVE_SPRINT_ID = 3L;
    /**
     * A sub-task in the active sprint that is moved to another status before that sprint is
     * completed.
     */
    private final String offendingSubTaskKey = "PRO-11";
    /**
     * The REST clients are static because they are built once in prepareClass and shared by every
     * test.
     */
    private static SprintClient sprintClient;
    private static StartSprintClient startSprintClient;
    private static CompleteSprintClient completeSprintClient;
    private static ClientUtils clientUtils;
    private SprintModel syncedSprintModel;
    private SprintModel notSyncedSprintModel;

    @BeforeClass
    public static void prepareClass() {
        sprintClient = new SprintClient(getEnvironmentData());
        startSprintClient = new StartSprintClient(getEnvironmentData());
        completeSprintClient = new CompleteSprintClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
    }

    /**
     * Runs before each test, so every test gets a fresh synced sprint and a fresh normal sprint
     * with new ids, and the feature flag is on before either sprint is created.
     */
    @Before
    public void prepareTests() {
        // The feature flag is switched on before the sprints are created and before any page is
        // opened, so the synced marker can be sent in the create request and shown in the UI.
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SYNCED_SPRINTS);

        CreateSprintRequest createSyncedSprintRequest = CreateSprintRequest.builder()
            .name("Synced Sprint")
            .synced(true)
            .build();
        CreateSprintRequest createNotSyncedSprintRequest = CreateSprintRequest.builder()
            .name("Normal Sprint")
            .synced(false)
            .build();
        // assertOk fails setup unless both creates succeed, so the tests can use the returned ids
        // without checking them.
        syncedSprintModel = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(BOARD_ID, createSyncedSprintRequest));
        notSyncedSprintModel = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(BOARD_ID, createNotSyncedSprintRequest));
    }

    /**
     * Scenario
     * <ul>
     * <li>The sprint {@code Synced Sprint} was created using the API and have a property {@code synced: true}</li>
     * <li>There is a second sprint {@code Normal Sprint} which was created using the API and have a property {@code synced: false}</li>
     * </ul>
     * Result
     * <ul>
     * <li>It's checked if Synced Sprint has the synced status icon</li>
     * <li>It's checked if Synced Sprint has correct tooltip message</li>
     * <li>It's checked if after the click on the icon, correct explanation in the info dialog is present</li>
     * <li>It's checked if the Normal Sprint doesn't have the any synced status icon</li>
     * </ul>
     */
    @Test
    public void testSyncedSprintHasJiraAlignIconInBacklogView() {
        ScrumPlanModePage planMode = goToScrumPlanMode(BOARD_ID);
        // Both sprints are looked up by the id the API returned, so the check does not depend on
        // their names or their order on the board.
        SprintContainer syncedSprintContainer = planMode.getActiveSprint(syncedSprintModel.id);
        SprintContainer notSyncedSprintContainer = planMode.getActiveSprint(notSyncedSprintModel.id);
        Assert.assertTrue("Synced status is present for Synced Sprint", syncedSprintContainer.isSyncedSprintStatusPresent());
        Assert.assertFalse("Synced status is not present for normal Sprint", notSyncedSprintContainer.isSyncedSprintStatusPresent());

        PageElement syncedSprintIcon = syncedSprintContainer.getSyncedSprintIcon();
        // The tooltip is only read after hovering, so the hover must come before the label lookup.
        syncedSprintContainer.hoverElement(syncedSprintIcon);
        Assert.assertThat("Synced Sprint has correct tooltip message", syncedSprintContainer.getSyncedSprintTooltipLabel(), Matchers.is("This sprint was created in Jira Align. Click for more details"));
        // The info dialog is expected to say that data could not be fetched from Jira Align,
        // because the test environment has no Jira Align connection.
        syncedSprintIcon.click();
        Assert.assertTrue("Synced status dialog is visible after icon click", planMode.isSyncedSprintStatusDialogVisible());
        Assert.assertThat("Synced status dialog has correct message", planMode.getSyncedSprintStatusDialogMessage(), Matchers.containsString("We couldn't fetch sprint data from Jira Align. Contact your system administrator."));
    }

    /**
     * Scenario
     * <ul>
     * <li>The sprint {@code Synced Sprint} was created using the API and have a property {@code synced: true}</li>
     * <li>The edit dialog of the synced sprint is opened</li>
     * </ul>
     * Result
     * <ul>
     * <li>It's checked if Synced Sprint has disabled start and end date field</li>
     * <li>It's checked if Synced Sprint has a lock icon in start and end date field</li>
     * <li>It's checked if Synced Sprint has correct tooltip message after hovering on lock icon in end date field</li>
     * <li>It's checked if Synced Sprint has correct tooltip message after hovering on lock icon in start date field</li>
     * </ul>
     */
    @Test
    public void testSyncedSprintHasDisabledDatePickersInEditDialog() {
        ScrumPlanModePage planMode = goToScrumPlanMode(BOARD_ID);
        // A newly created sprint has not been started, so here it is looked up as a future sprint.
        Sprint syncedSprint = planMode.getFutureSprint(syncedSprintModel.id);
        EditActiveSprintDialog editSyncedSprintDialog = syncedSprint.openEditSprintDialog();
        Assert.assertFalse("Start date input is disabled for Synced Sprint", editSyncedSprintDialog.getStartDateInput().isEnabled());
        Assert.assertFalse("End date input is disabled for Synced Sprint", editSyncedSprintDialog.getEndDateInput().isEnabled());
        PageElement startDateSuffixIcon = editSyncedSprintDialog.getStartDateSuffixIcon();
        PageElement endDateSuffixIcon = editSyncedSprintDialog.getEndDateSuffixIcon();
        Assert.assertThat("Start date suffix icon is correct", startDateSuffixIcon.getCssClasses(), Matchers.hasItem("aui-iconfont-lock-filled"));
        Assert.assertThat("End date suffix icon is correct", endDateSuffixIcon.getCssClasses(), Matchers.hasItem("aui-iconfont-lock-filled"));

        // Each icon is hovered just before the shared tooltip is read, so each assertion checks
        // the tooltip of the icon that was just hovered.
        editSyncedSprintDialog.hoverElement(endDateSuffixIcon);
        Assert.assertThat("End date lock icon has correct tooltip message", editSyncedSprintDialog.getTooltipMessage(), Matchers.is("The sprint dates have been set in Jira Align and can't be edited here"));
        editSyncedSprintDialog.hoverElement(startDateSuffixIcon);
        Assert.assertThat("Start date lock icon has correct tooltip message", editSyncedSprintDialog.getTooltipMessage(), Matchers.is("The sprint dates have been set in Jira Align and can't be edited here"));
    }

    /**
     * Scenario
     * <ul>
     * <li>The sprint {@code Synced Sprint} was created using the API and have a property {@code synced: true}</li>
     * <li>The name and goal of the synced sprint are changed via the sprint edit dialog</li>
     * </ul>
     * Result
     * <ul>
     * <li>It's checked if editing the synced sprint didn't change its synced status, synced status is still present</li>
     * </ul>
     */
    @Test
    public void testSyncedSprintIsStillSyncedAfterEdit() {
        ScrumPlanModePage planMode = goToScrumPlanMode(BOARD_ID);
        Sprint syncedSprint = planMode.getFutureSprint(syncedSprintModel.id);
        EditActiveSprintDialog editSyncedSprintDialog = syncedSprint.openEditSprintDialog();
        editSyncedSprintDialog.setName("New synced sprint name")
            .setGoal("This is still a synced sprint.")
            .saveSprint();
        // After saving, the same sprint id is looked up again, so the check shows that the synced
        // flag survives the edit.
        SprintContainer syncedSprintContainer = planMode.getActiveSprint(syncedSprintModel.id);
        Assert.assertTrue("Synced status is present for Synced Sprint", syncedSprintContainer.isSyncedSprintStatusPresent());
    }

    /**
     * Scenario
     * <ul>
     * <li>The sprint {@code Synced Sprint} was created using the API and have a property {@code synced: true}</li>
     * </ul>
     * Result
     * <ul>
     * <li>It's checked if opening the actions dropdown for synced sprint, the delete action item is disabled</li>
     * <li>It's checked if after hovering on disabled delete action, correct tooltip message is present</li>
     * </ul>
     */
    @Test
    public void testSyncedSprintHasDeleteActionDisabled() {
        ScrumPlanModePage planMode = goToScrumPlanMode(BOARD_ID);
        Sprint syncedSprint = planMode.getFutureSprint(syncedSprintModel.id);
        PageElement sprintActionsDropdown = syncedSprint.getSprintActions().open().getView();

        // The dropdown is opened again here before the delete option is checked.
        Assert.assertFalse("Delete action is disabled for Synced Sprint", syncedSprint.getSprintActions().open().isOptionEnabled(SprintActions.Actions.DELETE_SPRINT));
        // The disabled delete item is found by its own element id, which is separate from the
        // normal delete action.
        PageElement deleteLinkButton = sprintActionsDropdown.find(By.id("gh-sprint-delete-disabled"));
        syncedSprint.hoverElement(deleteLinkButton);
        Assert.assertThat("Disabled delete action has correct tooltip message", syncedSprint.getTooltipMessage(), Matchers.is("This sprint has been created in Jira Align and can't be deleted"));
    }

    /**
     * Scenario
     * <ul>
     * <li>Synced sprint {@code Synced Sprint} and non-synced sprint {@code Normal Sprint} were created</li>
     * <li>A sub-task of the existing active sprint is transitioned and that sprint is completed</li>
     * <li>Two backlog issues are added to {@code Synced Sprint}</li>
     * <li>{@code Synced Sprint} is started and then completed</li>
     * </ul>
     * Result
     * <ul>
     * <li>It's checked if in the sprint report of the completed synced sprint, the delete action item is disabled</li>
     * <li>It's checked if after hovering on disabled delete action, correct tooltip message is present</li>
     * </ul>
     */
    @Test
    public void testSyncedSprintReportHasDeleteActionDisabled() {
        // The sub-task is moved with transition id 5 before the active sprint is completed, and
        // the completion call has to return OK.
        clientUtils.transitionIssue(offendingSubTaskKey, "5");
        ResponseStatusCodeMatcher.assertOk(completeSprintClient.postCompleteSprint(ACTIVE_SPRINT_ID, BOARD_ID));

        ScrumPlanModePage planMode = goToScrumPlanMode(BOARD_ID);
        Sprint syncedSprint = planMode.getFutureSprint(syncedSprintModel.id);
        // Two backlog issues are added, so the synced sprint has issues when it is started and
        // later shows up in the sprint report.
        syncedSprint.addIssuesByRightClick(2, planMode.getBacklog());

        // The start request is built from the start model the server returns for this sprint, so
        // it carries the values the server expects.
        StartSprintModel startSprintModel = startSprintClient.getStartSprintModel(BOARD_ID, syncedSprintModel.id).body;
        StartSprintRequest startSprintRequest = StartSprintRequest.create(startSprintModel);
        startSprintClient.startSprint(startSprintRequest);

        // Completing the synced sprint makes it a completed sprint, so its delete action can be
        // checked in the sprint report.
        ResponseStatusCodeMatcher.assertOk(completeSprintClient.postCompleteSprint(syncedSprintModel.id, BOARD_ID));
        ReportMode reportMode = goToReportMode(BOARD_ID);
        reportMode.getChartView()
            .getChartSelector()
            .selectChart(Charts.SPRINT_REPORT);
        SprintReportView sprintReportChartView = reportMode.getChart(SprintReportView.class);
        PageElement deleteLinkButton = sprintReportChartView.getActionsDropdown().getActionElement(SprintReportView.SprintActions.DELETE);
        Assert.assertThat("Delete action is disabled for Synced Sprint", deleteLinkButton.getCssClasses(), Matchers.hasItem("disabled"));
        // The hover goes through the plan-mode sprint component, while the element being hovered
        // belongs to the report page.
        syncedSprint.hoverElement(deleteLinkButton);
        Assert.assertThat("Disabled delete action has correct tooltip message", syncedSprint.getTooltipMessage(), Matchers.is("This sprint has been created in Jira Align and can't be deleted"));
    }
}
