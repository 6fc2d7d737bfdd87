/*
 * Checks that a sprint goal appears in the sprint report both while the sprint is active and after
 * it is completed. Before each test an admin logs in and the sprint goal feature is enabled for
 * the site. The test first sees sprint 3 with no goal, then writes a goal through the sprint REST
 * client and reopens the report to see it. It then transitions an issue, completes the sprint from
 * work mode, and reopens the report to see the goal again.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.EditSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.UpdateSprintRequest;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.SprintReportView;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;

@RestoreOnce ("active-sprint-data.zip")
public class SprintReportTest extends AbstractGreenHopperWebTest
{

    @Inject
    private SprintClient sprintClient;

    @Inject
    private AUIFlags flags;

    @Before
    public void setUp(){
        login("admin");
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SPRINT_GOAL);
    }
    // Opens the scrum board's report mode and picks the sprint report only if another chart is
    // selected. It waits for both the chart area and the report to load, then picks the sprint by
    // id and label, e.g. 3 with "Sprint 3".
    private SprintReportView gotoSprintReportViewAndSelectSprint(long sprintId){
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        ReportMode reportMode = rapidBoardPage.getReportMode();
        ChartView chartView = reportMode.getChartView();

        // Only select the sprint report if it isn't already the selected chart
        if (!Charts.SPRINT_REPORT.getName().equals(reportMode.getSelectedChartName()))
        {
            chartView.getChartSelector().selectChart(Charts.SPRINT_REPORT);
        }
        chartView.ensureChartLoaded();

        SprintReportView chart = reportMode.getChart(SprintReportView.class, false);

        chart.ensureChartLoaded();
        chart.selectSprint(sprintId,"Sprint "+sprintId);
        return chart;
    }

    @Test
    @EnableAUIFlags
    public void testSprintGoalInSprintReports()
    {
        SprintReportView chart = gotoSprintReportViewAndSelectSprint(3);

        // Closes any flags shown on the page before polling the goal element.
        flags.closeAllFlags();

        // The goal element must be absent before a goal is set.
        Poller.waitUntilFalse(chart.isSprintGoalPresent());

        // Built from the sprint's current fields, so the goal is the only value that differs in
        // the update.
        UpdateSprintRequest updateSprint = createUpdateSprintRequest(3L);
        String goal = "Some very important goal";

        updateSprint.goal = goal;
        sprintClient.updateSprint(3L, updateSprint);

        chart = gotoSprintReportViewAndSelectSprint(3);
        flags.closeAllFlags();
        Poller.waitUntilTrue(chart.isSprintGoalVisible());

        Poller.waitUntilEquals(goal, chart.getSprintGoal());

        // Moves issue PRO-11 with transition id 2 before the sprint is completed.
        backdoor().issues().transitionIssue("PRO-11",2);

        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);

        flags.closeAllFlags();
        rapidBoardPage.getWorkMode().completeSprint(3L);

        chart = gotoSprintReportViewAndSelectSprint(3);
        flags.closeAllFlags();
        Poller.waitUntilTrue(chart.isSprintGoalVisible());
        Poller.waitUntilEquals(goal, chart.getSprintGoal());
    }

    // Copies name, start date, end date and goal from the sprint's edit model into a new request,
    // so an update sent with it keeps those values unless the caller changes one.
    private UpdateSprintRequest createUpdateSprintRequest(Long sprintId) {

        Response<EditSprintModel> actualSprintModelResponse = sprintClient.getEditSprintModel(sprintId);

        UpdateSprintRequest updateSprintRequest = new UpdateSprintRequest();
        updateSprintRequest.name = actualSprintModelResponse.body.sprint.name;
        updateSprintRequest.startDate = actualSprintModelResponse.body.sprint.startDate;
        updateSprintRequest.endDate = actualSprintModelResponse.body.sprint.endDate;
        updateSprintRequest.goal = actualSprintModelResponse.body.sprint.goal;

        return updateSprintRequest;
    }


}
