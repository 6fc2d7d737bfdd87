/*
 * A browser test that drives the reopen-sprint flow through the board UI, mirroring the REST test
 * with the same name. Issues are created and sprints started through REST clients and backdoor
 * calls. Completing sprints and opening the reopen dialog go through the work mode and the sprint
 * report pages. The dialog's three counts are checked first, then the reopen is clicked and the
 * issues in the reopened sprint's pool are counted.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartSelector;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.SprintReportView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.dialog.ReopenSprintDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotBad;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

@RestoreOnce ("test-data.zip")
public class ReopenSprintFeatureWebTest extends AbstractGreenHopperWebTest
{
    // Every sprint in this test is created, completed and reopened on this one board.
    private static final Long RAPID_BOARD_ID = DefaultDataSet.RapidViews.ASD.id;

    private ClientUtils clientUtils;
    private TransitionsClient transitionsClient;

    // Injected helper for AUI flags, used to close open flags before completing a sprint.
    @Inject
    private AUIFlags flags;

    // Enables parallel sprints before each test, since s8 and s9 are active at the same time in
    // the test below.
    @Before
    public void setUp()
    {
        login("admin");
        clientUtils = new ClientUtils(getEnvironmentData());
        transitionsClient = new TransitionsClient(new TestKitLocalEnvironmentData());
        featuresClient.putParallelSprintsToggle(true);
    }

    // Same setup as the REST version: s7 gets three issues, one stays active in s8, and one is
    // resolved and completed in s9. The dialog should therefore report 1, 1 and 1.
    @Test
    @EnableAUIFlags
    public void canOnlyBringPartialListOfIssuesBackToTheReopenedSprint()
    {
        final String issueMovedBack = createIssue("Issue moved back");
        final String issueInAnotherActiveSprint = createIssue("Issue in another active sprint");
        final String issueCompletedInAnotherSprint = createIssue("Issue completed in another sprint");

        final Long sprintId7 = createAndStartSprintWithIssues("s7", issueMovedBack, issueInAnotherActiveSprint, issueCompletedInAnotherSprint);
        completeSprint(sprintId7);

        createAndStartSprintWithIssues("s8", issueInAnotherActiveSprint);
        final Long sprintId9 = createAndStartSprintWithIssues("s9", issueCompletedInAnotherSprint);

        resolveIssue(issueCompletedInAnotherSprint);

        completeSprint(sprintId9);

        final ReopenSprintDialog reopenSprintDialog = attemptToReopenSprint(sprintId7, "s7");
        reopenSprintDialog.assertThatIssuesArePartOfAnotherActiveSprint(1);
        reopenSprintDialog.assertThatIssuesHaveBeenCompletedInAnotherSprint(1);
        reopenSprintDialog.assertThatIssuesWillBeMovedBack(1);

        // After the reopen, the work view is set to the id passed here, sprintId7. The issue count
        // is then taken from that view's pool.
        Pool reopenedSprintPool = getReopenedSprintPool(reopenSprintDialog, sprintId7);
        assertThat("There should be only 1 issue moved back to sprint", reopenedSprintPool.getTotalIssueCount(), is(1));
    }

    private Pool getReopenedSprintPool(ReopenSprintDialog reopenSprintDialog, Long sprintId)
    {
        final WorkMode workMode = reopenSprintDialog.clickReopen().setSprint(sprintId);
        return workMode.getPool();
    }

    // Creates and starts the sprint through REST, then loads work mode on the board. Only the id
    // is returned, since the UI steps need nothing else.
    private Long createAndStartSprintWithIssues(String sprintName, String... issueKeys)
    {
        final SprintModel sprintModel = clientUtils.createAndStartSprint(sprintName, RAPID_BOARD_ID, issueKeys);
        goToWorkMode(RAPID_BOARD_ID);
        return sprintModel.id;
    }

    // Completes the sprint by clicking in work mode. Any flags left by earlier actions are closed
    // first.
    private void completeSprint(Long sprintId)
    {
        final WorkMode workmode = goToWorkMode(RAPID_BOARD_ID);
        flags.closeAllFlags();
        workmode.completeSprint(sprintId);
    }

    // Opens the sprint report for the sprint and clicks its reopen button. It waits for the dialog
    // before returning it, so callers can assert on the dialog at once.
    private ReopenSprintDialog attemptToReopenSprint(Long sprintId, String sprintName)
    {
        final SprintReportView sprintReportView = gotoSprintReportViewAndSelectSprint(sprintId, sprintName);
        final ReopenSprintDialog reopenSprintDialog = sprintReportView.clickReopenSprintButton();
        reopenSprintDialog.waitForDialog();

        return reopenSprintDialog;
    }

    private String createIssue(String summary)
    {
        return backdoor().issues().createIssue("EMPTY", summary).key();
    }

    // Loads report mode, makes sure the sprint report is shown and selects the given sprint. The
    // assertion fails early if a different sprint ended up selected.
    private SprintReportView gotoSprintReportViewAndSelectSprint(long sprintId, String sprintName)
    {
        final RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(RAPID_BOARD_ID);
        final ReportMode reportMode = rapidBoardPage.getReportMode();

        final ChartView chartView = reportMode.getChartView();
        chartView.ensureChartLoaded();
        final ChartSelector chartSelector = chartView.getChartSelector();
        chartSelector.waitUntil();

        // The board may open on another chart, so the sprint report is selected only when it is
        // not already the current chart.
        if (Charts.SPRINT_REPORT != chartSelector.getSelectedChart())
        {
            chartSelector.selectChart(Charts.SPRINT_REPORT);
            chartView.ensureChartLoaded();
        }
        final SprintReportView chart = reportMode.getChart(SprintReportView.class);
        chart.ensureChartLoaded();
        chart.selectSprint(sprintId, sprintName);

        assertThat("Selected sprint id is not as expected", chart.getSelectedSprintId(), is(sprintId));

        // Switch to another chart and back to the sprint report to refresh the view.
        chartSelector.selectChart(Charts.BURNDOWN_CHART);
        chartView.ensureChartLoaded();
        chartSelector.selectChart(Charts.SPRINT_REPORT);
        chartView.ensureChartLoaded();
        return chart;
    }

    private void resolveIssue(String issueKey)
    {
        final Response response = transitionsClient.postResponse(issueKey, new IssueUpdateRequest().transition(ResourceRef.withId("2")));
        assertNotBad(response);
    }

}
