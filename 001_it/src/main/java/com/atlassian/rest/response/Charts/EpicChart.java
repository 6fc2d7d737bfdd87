/*
 * Creates a scrum project with sample data before each test and adds an epic to it. Some tests
 * then link issues to the epic and move some of them through a workflow transition. The epic
 * report and epic progress chart are fetched for the project's board and stored as JavaScript
 * fixtures via storeResponse. The three tests cover an epic with no issues, one with linked
 * issues, and the same linked set after the board's estimation configuration is changed.
 * projectAndBoard, set in setup, supplies the project key and board id every test reads.
 */
package com.atlassian.rest.response.Charts;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.EpicClient;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidChartClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.EpicProgressChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.EpicReportModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Test;

@Restore("test-data.zip")
public class EpicChart extends AbstractRestResponseGenerator
{
    private WelcomeClient welcomeClient;
    private RapidChartClient rapidChartClient;
    private PlanningModeClient planningModeClient;
    private ClientUtils clientUtils;
    private EpicClient epicClient;
    private RapidViewConfigClient rapidViewConfigClient;
    private CreatedProjectAndBoard projectAndBoard;
    
    /**
     * Runs before each test, so each test works on a project created for it; all clients share the
     * same environment data.
     */
    @Before
    public void setup()
    {
        welcomeClient = new WelcomeClient(getEnvironmentData());
        rapidChartClient = new RapidChartClient(getEnvironmentData());
        planningModeClient = new PlanningModeClient(getEnvironmentData());
        epicClient = new EpicClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("EPICS").withProjectName("Epics Project").withPreset("scrum").withLead("admin").withSampleData(true).build();
        Response<CreatedProjectAndBoard> response = welcomeClient.putCreateProject(request);
        projectAndBoard = response.body;
    }

    @Test
    public void getEpicReportDataWithStoryPoints()
    {
        // Passes the epic label custom field id from the default data set together with the label
        // "EPIC1"; later calls link issues to the returned key.
        IssueCreateResponse epic = clientUtils.createEpic(projectAndBoard.project.key,"An Epic", DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID,"EPIC1");

        String epicKey = epic.key;
        Response<PlanningData> data = planningModeClient.getData(projectAndBoard.rapidView.id);
        List<RapidBoardIssue> issues = data.body.issues;

        // The sprint ids and the issues list come from one planning snapshot taken before any
        // linking.
        PlanningData.SprintPlanEntry firstOpenSprint = getFirstOpenSprint(data);

        // Stops with a clear message instead of a NullPointerException on
        // firstOpenSprint.issuesIds below.
        MatcherAssert.assertThat("Should have got at least one open sprint", firstOpenSprint, CoreMatchers.notNullValue());
        List<Long> sprintIssues = firstOpenSprint.issuesIds;

        // Each of the five iterations links one planning issue and one sprint issue by position,
        // ten link calls in all. Fewer than five entries in either list makes get(i) throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < 5 ; i++)
        {
            RapidBoardIssue issue = issues.get(i);
            epicClient.addIssuesToEpic(epicKey, issue.key);

            // Sprint entries hold numeric ids, so each is looked up to get the key the epic client
            // needs.
            String sprintIssueKey = clientUtils.getIssueKey(sprintIssues.get(i));
            epicClient.addIssuesToEpic(epicKey, sprintIssueKey);
        }
        // Transition one backlog issue and one sprint issue
        clientUtils.transitionIssue(issues.get(0).key, "31");
        // The transitions come after linking and before the report is fetched, so both feed into
        // the stored outputs.
        clientUtils.transitionIssue(clientUtils.getIssueKey(sprintIssues.get(0)), "31");

        Response<EpicReportModel> response = rapidChartClient.getEpicChartModel(projectAndBoard.rapidView.id, epicKey);
        // Written as target/jsdata/charts/epic/epicreportwithstorypoints.js; the chart uses
        // another name in the same directory, so neither overwrites the other.
        storeResponse("EpicReportWithStoryPoints", response,"charts/epic");
        Response<EpicProgressChartModel> chartResponse = rapidChartClient.getEpicProgressChart(projectAndBoard.rapidView.id, epicKey);
        storeResponse("EpicProgressChartWithStoryPoints", chartResponse,"charts/epic");
    }

    /**
     * Returns the first sprint, in response order, whose state equals "active" ignoring case. Null
     * entries are skipped, and null is returned when no sprint matches.
     */
    private PlanningData.SprintPlanEntry getFirstOpenSprint(Response<PlanningData> data)
    {
        List<PlanningData.SprintPlanEntry> sprints = data.body.sprints;
        Collection<PlanningData.SprintPlanEntry> openSprints = Collections2.filter(sprints, new Predicate<PlanningData.SprintPlanEntry>()
        {
            @Override
            public boolean apply(@Nullable PlanningData.SprintPlanEntry input)
            {
                return input != null && "active".equalsIgnoreCase(input.state);
            }
        });
        return openSprints.isEmpty() ? null : openSprints.iterator().next();
    }


    @Test
    public void getEpicReportDataWithNoStories()
    {
        // No issues are linked, so the stored report and chart show an empty epic.
        IssueCreateResponse epic = clientUtils.createEpic(projectAndBoard.project.key,"An Epic", DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID,"EPIC1");
        String epicKey = epic.key;
        
        Response<EpicReportModel> response = rapidChartClient.getEpicChartModel(projectAndBoard.rapidView.id, epicKey);
        storeResponse("EpicReportWithNoStories", response,"charts/epic");
        Response<EpicProgressChartModel> chartResponse = rapidChartClient.getEpicProgressChart(projectAndBoard.rapidView.id, epicKey);
        storeResponse("EpicProgressChartWithNoStories", chartResponse,"charts/epic");
    }
    
    @Test
    public void getEpicReportDataWithIssueCount()
    {
        IssueCreateResponse epic = clientUtils.createEpic(projectAndBoard.project.key,"An Epic", DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID,"EPIC1");
        String epicKey = epic.key;

        // Changes the board's estimation settings before planning data is read; apart from this
        // call and the output names, the steps match getEpicReportDataWithStoryPoints.
        rapidViewConfigClient.putEstimationConfig(projectAndBoard.rapidView.id,"issueCount_","none_");
        
        Response<PlanningData> data = planningModeClient.getData(projectAndBoard.rapidView.id);
        List<RapidBoardIssue> issues = data.body.issues;

        PlanningData.SprintPlanEntry firstOpenSprint = getFirstOpenSprint(data);

        MatcherAssert.assertThat("Should have got at least one open sprint", firstOpenSprint, CoreMatchers.notNullValue());
        List<Long> sprintIssues = firstOpenSprint.issuesIds;

        for (int i = 0; i < 5 ; i++)
        {
            RapidBoardIssue issue = issues.get(i);
            epicClient.addIssuesToEpic(epicKey, issue.key);

            String sprintIssueKey = clientUtils.getIssueKey(sprintIssues.get(i));
            epicClient.addIssuesToEpic(epicKey, sprintIssueKey);
        }
        // Transition one backlog issue and one sprint issue
        clientUtils.transitionIssue(issues.get(0).key, "31");
        clientUtils.transitionIssue(clientUtils.getIssueKey(sprintIssues.get(0)), "31");
        
        Response<EpicReportModel> response = rapidChartClient.getEpicChartModel(projectAndBoard.rapidView.id, epicKey);
        storeResponse("EpicReportWithIssueCount", response,"charts/epic");
        
        Response<EpicProgressChartModel> chartResponse = rapidChartClient.getEpicProgressChart(projectAndBoard.rapidView.id, epicKey);
        storeResponse("EpicProgressChartWithIssueCount", chartResponse,"charts/epic");
    }
}
