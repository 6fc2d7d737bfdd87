/*
 * Browser tests for the actions dropdown on a board's sprint report. They check which of the
 * reopen, edit, delete and view-in-issue-navigator actions show, hide or are disabled for active
 * and closed sprints, for a user without rights and with feature flags off, and that reopen, edit
 * and delete take effect. setUp runs before each test as admin, and each test then opens the
 * report through gotoSprintReportViewAndSelectSprint and works on the SprintReportView it returns.
 * Some tests also change sprints through the REST clients, so results depend on the sprint data
 * loaded by the Restore annotation.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.framework.util.TimedQueryFactory;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartSelector;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.SprintReportView;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.dialog.EditSprintDialog;
import com.atlassian.webdriver.greenhopper.dialog.ReopenSprintDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The sprint ids passed to the helpers refer to sprints in the restored data file, and the tests
 * read them by state: 3 as active and 2 and 4 as closed.
 */
@SuppressWarnings("unchecked")
@Restore("reopen-sprints-data.zip")
public class ActionsDropdownOnSprintReportTest extends AbstractGreenHopperWebTest {
    /**
     * Used as both username and password in quickLogin; the permission test expects this user to
     * see the sprint actions disabled.
     */
    private static final String USER_WITHOUT_BOARD_PERMISSIONS = "abcd";

    /**
     * Built at field initialisation from the environment data and used to delete, fetch and
     * complete sprints directly, outside the browser.
     */
    private SprintClient sprintClient = new SprintClient(getEnvironmentData());
    private CompleteSprintClient completeSprintClient = new CompleteSprintClient(getEnvironmentData());

    @Inject
    private GlobalMessageHandler globalMessageHandler;

    @Inject
    private TimedQueryFactory timedQueryFactory;

    @Inject
    private AUIFlags flags;

    /**
     * Runs before every test, so both site flags are on unless a test turns one off again, as
     * testEditDeleteSprintShouldBeHiddenWhenFeatureFlagIsOff does.
     */
    @Before
    public void setUp() {
        login("admin");
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.CLOSED_SPRINT_EDIT_DELETE);
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
    }

    /**
     * Picks the sprint by its default name, e.g. id 4 selects "Sprint 4"; after a rename this no
     * longer matches, so the two-argument overload must be used instead.
     */
    private SprintReportView gotoSprintReportViewAndSelectSprint(long sprintId) {
        return gotoSprintReportViewAndSelectSprint(sprintId, "Sprint " + sprintId);
    }

    /**
     * Same as above, but selects the sprint by id and the given current name.
     */
    private SprintReportView gotoSprintReportViewAndSelectSprint(long sprintId, String sprintName) {
        // Opens board 6 in report mode and switches to the sprint report only when another chart
        // is selected. It waits for the chart to load in both cases before selecting the sprint,
        // so selection is not attempted on a chart that is still rendering.
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(6L);
        ReportMode reportMode = rapidBoardPage.getReportMode();
        ChartView chartView = reportMode.getChartView();
        ChartSelector chartSelector = chartView.getChartSelector();
        if (Charts.SPRINT_REPORT != chartSelector.getSelectedChart()) {
            chartSelector.selectChart(Charts.SPRINT_REPORT);
            chartView.ensureChartLoaded();
        }
        SprintReportView chart = reportMode.getChart(SprintReportView.class);
        chart.ensureChartLoaded();
        chart.selectSprint(sprintId, sprintName);
        return chart;
    }

    @Test
    public void testReopenButtonInvisibleOnActiveSprint() {
        SprintReportView chart = gotoSprintReportViewAndSelectSprint(3);
        // Polls until the timeout, so a button that appears late still fails the test.
        Poller.waitUntilFalse(
                "Reopen button is invisible on an active sprint",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.REOPEN).timed()
                        .isVisible());
    }

    @Test
    public void testReopenButtonVisibleOnCompletedSprint() {
        SprintReportView chart = gotoSprintReportViewAndSelectSprint(4);

        assertThat("the correct sprint is selected", chart.getSelectedSprintId(), is(4L));
        Poller.waitUntilTrue(
                "reopen button is visible",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.REOPEN).timed()
                        .isVisible());
    }

    @Test
    public void testReopenButtonDisabledIfParallelSprintsDisabled() {
        // Turns parallel sprints off for this test only; the finally block turns them back on even
        // when an assertion fails, so later tests see the usual setting.
        featuresClient.putParallelSprintsToggle(false);
        try {
            SprintReportView chart = gotoSprintReportViewAndSelectSprint(4);

            assertThat("the correct sprint is selected", chart.getSelectedSprintId(), is(4L));
            Poller.waitUntilTrue(
                    "reopen button is visible",
                    chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.REOPEN).timed()
                            .isVisible());

            // The button stays visible but carries the disabled class; the visibility wait above
            // ensures it has rendered before this one-off check reads its class.
            assertTrue(
                    "the reopen button is disabled",
                    chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.REOPEN).hasClass(
                            "disabled"));

            // The explanation is read from the original-title attribute, which must mention
            // Parallel Sprints.
            assertThat(
                    "the reopen button contains the right title text",
                    chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.REOPEN)
                            .getAttribute("original-title"),
                    containsString("Parallel Sprints"));
        } finally {
            featuresClient.putParallelSprintsToggle(true);
        }
    }

    @EnableAUIFlags
    @Test
    public void testReopen() {
        final SprintReportView chart = gotoSprintReportViewAndSelectSprint(1L);
        // Open flags are closed before the dialog is used, so the success-message check below acts
        // on this reopen and not on a flag left over from page load.
        flags.closeAllFlags();
        ReopenSprintDialog reopenSprintDialog = chart.clickReopenSprintButton();
        reopenSprintDialog.clickReopen();
        globalMessageHandler.waitForSuccessMessageAndDismiss(
                "Expected success message on sprint reopening",
                "Sprint successfully reopened");
    }

    @EnableAUIFlags
    @Test
    public void testEdit() {
        SprintReportView chart = gotoSprintReportViewAndSelectSprint(1L);
        flags.closeAllFlags();
        EditSprintDialog editSprintDialog = chart.clickEditSprintButton();
        // The dialog must open pre-filled with the sprint's current default name and an empty
        // goal.
        Poller.waitUntilEquals("Sprint 1", editSprintDialog.getName());
        Poller.waitUntilEquals("", editSprintDialog.getGoal());
        final String newSprintName = "new sprint name";
        final String newSprintGoal = "new sprint goal";
        // save returns the refreshed report, whose sprint name and goal must already show the new
        // values without a reload.
        chart = editSprintDialog.setName(newSprintName).setGoal(newSprintGoal).save();
        Poller.waitUntilEquals(newSprintName, chart.getSelectedSprintName());
        Poller.waitUntilEquals(newSprintGoal, chart.getSprintGoal());
        editSprintDialog = chart.clickEditSprintButton();
        Poller.waitUntilEquals(newSprintName, editSprintDialog.getName());
        Poller.waitUntilEquals(newSprintGoal, editSprintDialog.getGoal());
        // The sprint now has a new name, so the default "Sprint 1" lookup would fail; the page is
        // reloaded and the sprint picked by its new name to prove the change was stored.
        chart = gotoSprintReportViewAndSelectSprint(1L, newSprintName);
        flags.closeAllFlags();
        Poller.waitUntilEquals(newSprintName, chart.getSelectedSprintName());
        Poller.waitUntilEquals(newSprintGoal, chart.getSprintGoal());
        editSprintDialog = chart.clickEditSprintButton();
        Poller.waitUntilEquals(newSprintName, editSprintDialog.getName());
        Poller.waitUntilEquals(newSprintGoal, editSprintDialog.getGoal());
        // Confirms there is no error before the empty-name save, so the error that follows comes
        // from that save.
        Poller.waitUntilFalse(editSprintDialog.isErrorMessagePresent());
        // The same dialog object is still used after save(false), and the test expects the
        // required-name error to show on it.
        editSprintDialog.setName("").save(false);
        Poller.waitUntilTrue(editSprintDialog.isErrorMessageVisible());
        Poller.waitUntilEquals("Sprint name is required", editSprintDialog.getErrorMessage());
    }

    @Test
    public void testDelete() {
        long sprintId = 1L;
        final SprintReportView report = gotoSprintReportViewAndSelectSprint(sprintId);
        report.deleteSprint().confirm();
        // Polled until the report has moved away from the deleted sprint; the lambda captures
        // sprintId, which is effectively final.
        Poller.waitUntilTrue(timedQueryFactory.forSupplier(() -> {
            return report.getSelectedSprintId() != sprintId;
        }));
        // The REST lookup returning 404 shows the sprint was removed on the server, not just
        // hidden in the page.
        assertThat(sprintClient.getSprint(sprintId).statusCode, is(404));
    }

    @Test
    public void testDeleteLastSprint() {
        // Removes the other sprints over REST and completes sprint 3 on board 6, the same board
        // the helper opens, so the report can select it and deleting it leaves the board with no
        // sprint to report on.
        sprintClient.deleteSprint(1L);
        sprintClient.deleteSprint(2L);
        sprintClient.deleteSprint(5L);
        sprintClient.deleteSprint(4L);
        long sprintId = 3L;
        completeSprintClient.postCompleteSprint(sprintId, 6L);
        final SprintReportView report = gotoSprintReportViewAndSelectSprint(sprintId);
        report.deleteSprint().confirm();
        // Unlike testDelete, nothing here waits for the report to change before the REST check and
        // the one-off element checks.
        assertThat(sprintClient.getSprint(sprintId).statusCode, is(404));
        // With no sprint left, the dropdown trigger, sprint selector and chart intro are gone and
        // only the chart help is shown.
        assertFalse(report.isActionsDropdownTriggerPresent());
        assertFalse(report.isReportSelectorVisible());
        assertFalse(report.isChartIntroVisible());
        assertTrue(report.isChartHelpVisible());
    }

    @Test
    public void testViewInIssueNavigatorShouldBeVisibleForActiveSprints() {
        SprintReportView chart = gotoSprintReportViewAndSelectSprint(3L);

        assertThat("the correct sprint is selected", chart.getSelectedSprintId(), is(3L));
        Poller.waitUntilTrue(
                "View in issue nav is visible on an active sprint",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.VIEW_IN_ISSUENAV).timed().isVisible());
        // Clicking the action moves the browser to the issue navigator.
        chart.getActionsDropdown().click(SprintReportView.SprintActions.VIEW_IN_ISSUENAV);
        // Polls the current URL until it contains the expected URL-encoded jql query for the
        // sprint, matched as an exact substring.
        Poller.waitUntilTrue(timedQueryFactory.forSupplier(() -> {
            return this.webDriver.getCurrentUrl().contains("?jql=issueKey%20in%20(RSP-5%2CRSP-6%2CRSP-7%2CRSP-8%2CRSP-9)");
        }));
    }

    @Test
    public void testViewInIssueNavigatorShouldBeVisibleForClosedSprints() {
        // Same check as for the active sprint, using closed sprint 2 and its own expected query.
        SprintReportView chart = gotoSprintReportViewAndSelectSprint(2L);

        assertThat("the correct sprint is selected", chart.getSelectedSprintId(), is(2L));
        Poller.waitUntilTrue(
                "View in issue nav is visible on an closed sprint",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.VIEW_IN_ISSUENAV)
                        .timed()
                        .isVisible());
        chart.getActionsDropdown().click(SprintReportView.SprintActions.VIEW_IN_ISSUENAV);
        Poller.waitUntilTrue(timedQueryFactory.forSupplier(() -> {
            return this.webDriver.getCurrentUrl().contains("?jql=issueKey%20in%20(RSP-4%2CRSP-5%2CRSP-6)");
        }));
    }

    @Test
    public void testReopenEditDeleteSprintShouldBeDisabledWhenUserHasNoPermissions() {
        // Replaces the admin session opened in setUp, so the report is rendered for a user without
        // board rights.
        jira.quickLogin(USER_WITHOUT_BOARD_PERMISSIONS, USER_WITHOUT_BOARD_PERMISSIONS);

        SprintReportView chart = gotoSprintReportViewAndSelectSprint(4L);

        assertThat("the correct sprint is selected", chart.getSelectedSprintId(), is(4L));

        // For this user the edit, reopen and delete options are still rendered but each must carry
        // the disabled class; each check polls through a timed query.
        Poller.waitUntilTrue(
                "Edit option is disabled",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.EDIT)
                        .timed()
                        .hasClass("disabled"));
        Poller.waitUntilTrue(
                "Reopen option is disabled",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.REOPEN)
                        .timed()
                        .hasClass("disabled"));
        Poller.waitUntilTrue(
                "Delete option is disabled",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.DELETE)
                        .timed()
                        .hasClass("disabled"));
    }

    @Test
    public void testEditDeleteSprintShouldBeHiddenWhenFeatureFlagIsOff() {
        // Undoes the flag that setUp enabled, so edit and delete must be absent from the page
        // entirely, not just hidden, while reopen and view-in-issue-navigator stay visible.
        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.CLOSED_SPRINT_EDIT_DELETE);

        SprintReportView chart = gotoSprintReportViewAndSelectSprint(4L);

        assertThat("the correct sprint is selected", chart.getSelectedSprintId(), is(4L));
        Poller.waitUntilFalse(
                "edit button is not present",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.EDIT)
                        .timed()
                        .isPresent());
        Poller.waitUntilTrue(
                "reopen button is visible",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.REOPEN)
                        .timed()
                        .isVisible());
        Poller.waitUntilFalse(
                "delete button is not present",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.DELETE)
                        .timed()
                        .isPresent());

        Poller.waitUntilTrue(
                "view in issue nav button is visible",
                chart.getActionsDropdown().getActionElement(SprintReportView.SprintActions.VIEW_IN_ISSUENAV)
                        .timed()
                        .isVisible());
    }
}
