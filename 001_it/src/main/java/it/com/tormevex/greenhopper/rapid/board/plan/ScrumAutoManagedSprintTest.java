/*
 * Exercises sprints whose start and completion the board manages on its own. prepare turns on the
 * auto-management feature and creates a fresh scrum board whose id every test reads. Two tests
 * build the sprint through the create-sprint dialog, toggle auto-management and submit. They then
 * check the edit dialog, the work-mode countdown text and the SCHEDULED and ACTIVE lozenges. The
 * third test creates and starts its sprint through REST, completes it from work mode and expects
 * to land on report mode.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CreateSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Sprint;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.dialog.CreateSprintDialog;
import com.atlassian.webdriver.greenhopper.dialog.EditActiveSprintDialog;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Test;

@Restore ("test-data.zip")
public class ScrumAutoManagedSprintTest extends AbstractGreenHopperWebTest
{
    private static final String SCRUM_BOARD_NAME = "SCRUM_BOARD";

    @Inject
    private ClientUtils clientUtils;

    @Inject
    private AUIFlags flags;

    private Long scrumBoardId;

    @Override
    public void prepare()
    {
        // The base preparation runs before the feature flag and board are set up, so scrumBoardId
        // is only valid after this method returns.
        super.prepare();
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SPRINT_AUTO_MANAGEMENT);
        // create a scrum board
        scrumBoardId = clientUtils.createScrumBoard(SCRUM_BOARD_NAME, DefaultDataSet.Projects.SCRUM_PROJECT_ID);
    }

    @Test
    public void testCreateSprintModal_withAutoManagementEnabled()
    {
        // Truncates now to the whole minute, so 10:42:17.503 becomes 10:42:00.000, and the end
        // date is 10:42:00.000 two weeks later.
        DateTime startDate = DateTime.now().withMillisOfSecond(0).withSecondOfMinute(0);
        DateTime endDate = startDate.plusWeeks(2);
        CreateSprintDialog createSprintDialog = createSprint("Sprint", startDate, endDate);
        createSprintDialog
                .toggleAutoManaged()
                .createSprint();


        ScrumPlanModePage planMode = goToScrumPlanMode(scrumBoardId);
        // The id 1 is hard-coded, so the test relies on the dialog-created sprint being given id 1
        // in the restored data.
        Sprint newSprint = planMode.getFutureSprint(1L);
        EditActiveSprintDialog editSprintDialog = newSprint.openEditSprintDialog();
        // Reopening the saved sprint's edit dialog shows whether the auto-managed checkbox value
        // was stored, not just toggled on screen.
        Assert.assertTrue("Auto start/complete checkbox value wasn not saved properly.", editSprintDialog.getAutoManaged());

        SprintContainer newPlanedSprint = planMode.getPlannedSprints().get(0);
        Assert.assertTrue("SCHEDULED lozenge was not rendered.", newPlanedSprint.isScheduledLozengePresent());
    }

    @EnableAUIFlags
    @Test
    public void manuallyStartAutoManagedSprint()
    {
        DateTime startDate = DateTime.now().withMillisOfSecond(0).withSecondOfMinute(0);
        DateTime endDate = startDate.plusWeeks(2);
        CreateSprintDialog createSprintDialog = createSprint("Sprint", startDate, endDate);

        flags.closeAllFlags();
        createSprintDialog
                .toggleAutoManaged()
                .createSprint();

        clientUtils.addIssuesToSprint(1L, "SCRUM-1");
        ScrumPlanModePage planMode = goToScrumPlanMode(scrumBoardId);
        WorkMode workModePage = planMode.getFutureSprint(1L).start();
        // Starting the sprint from plan mode leads to work mode, whose days-left text names the
        // automatic completion.
        Assert.assertThat(workModePage.getDaysLeft().getText(), CoreMatchers.containsString("Completes automatically in"));

        // Plan mode is loaded again so the lozenges reflect the sprint's new active state.
        planMode = goToScrumPlanMode(scrumBoardId);
        SprintContainer activeSprint = planMode.getActiveSprint(1L);
        Assert.assertTrue("ACTIVE lozenge was not rendered.", activeSprint.isActiveLozengePresent());
        Assert.assertFalse("SCHEDULED lozenge should not be rendered.", activeSprint.isScheduledLozengePresent());
    }

    @EnableAUIFlags
    @Test
    public void manuallyCompleteAutoManagedSprint()
    {
        // Unlike the dialog path, the dates here are sent through REST as they are, without
        // dropping seconds.
        CreateSprintRequest createSprintRequest = CreateSprintRequest.builder()
                .startDate(DateTime.now())
                .endDate(DateTime.now().plusWeeks(2))
                .autoStartStop(true)
                .build();
        SprintModel sprint = clientUtils.createSprint(scrumBoardId, createSprintRequest);
        clientUtils.addIssuesToSprint(sprint.id, "SCRUM-1");
        clientUtils.startSprint(scrumBoardId, sprint.id);

        WorkMode workMode = goToWorkMode(scrumBoardId);
        flags.closeAllFlags();

        workMode.completeSprint(sprint.id);
        // Completing the sprint is expected to move the browser to report mode, and the wait fails
        // the test if it does not.
        Poller.waitUntilTrue("Should be on report mode", pageTypeDetector.isReportMode());
    }

    private CreateSprintDialog createSprint(String name, DateTime startDate, DateTime endDate)
    {
        ScrumPlanModePage planMode = goToScrumPlanMode(scrumBoardId);
        CreateSprintDialog createSprintDialog = planMode.showCreateSprintDialog();
        createSprintDialog.waitForDialog();
        createSprintDialog.setName(name)
                .setDuration("custom")
                .setStartDate(startDate)
                .setEndDate(endDate);
        // The dialog is returned without being submitted, so each caller decides whether to toggle
        // auto-management before creating the sprint.
        return createSprintDialog;
    }
}
