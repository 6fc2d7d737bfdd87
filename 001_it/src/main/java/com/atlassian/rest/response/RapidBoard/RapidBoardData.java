/*
 * Captures one planning-mode response and one work-mode response for a scrum board. Before each
 * test, setup creates that board from the "scrum" preset with sample data. setup also builds the
 * clients each test needs and keeps the created project and board in projectAndBoard. One test
 * adds three epics and then reads planning data. The other reads work data as setup left it, and
 * both pass their response to storeResponse under a scenario name and a "rapidboard" path.
 */
package com.atlassian.rest.response.RapidBoard;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WorkClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkData;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;

import org.junit.Before;
import org.junit.Test;

/**
 * Generates planning mode and work mode data for a sample scrum board.
 */
@Restore ("active-sprint-data.zip")
public class RapidBoardData extends AbstractRestResponseGenerator
{
    private PlanningModeClient planModeClient;
    private WelcomeClient welcomeClient;
    // Holds the create-project result: project.key places new epics, and rapidView.id selects the
    // board to read.
    private CreatedProjectAndBoard projectAndBoard;
    private ClientUtils clientUtils;
    private WorkClient workClient;

    @Before
    public void setup()
    {
        welcomeClient = new WelcomeClient(getEnvironmentData());
        planModeClient = new PlanningModeClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        workClient = new WorkClient(getEnvironmentData());

        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("CONFIG")
                .withProjectName("Config Project")
                .withPreset("scrum")
                .withLead("admin")
                .withSampleData(true)
                .build();

        Response<CreatedProjectAndBoard> response = welcomeClient.putCreateProject(request);

        projectAndBoard = response.body;
    }

    @Test
    public void getDataWithEpicsNoIssues()
    {
        // The three epics are created before getData, so they appear in the planning data captured
        // below. No issues are added to them, matching the scenario name.
        clientUtils.createEpic(projectAndBoard.project.key, "First Epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "EPIC1");
        clientUtils.createEpic(projectAndBoard.project.key, "Second Epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "EPIC2");
        clientUtils.createEpic(projectAndBoard.project.key, "Third Epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "EPIC3");

        Response<PlanningData> response3 = planModeClient.getData(projectAndBoard.rapidView.id);

        storeResponse("SampleScrumBoardWithEpicsAdded", response3, "rapidboard/plan/data");
    }

    @Test
    public void getWorkModeData()
    {
        // Nothing is added first, so this records the work view of the sample data created in
        // setup.
        Response<WorkData> response = workClient.getWorkData(projectAndBoard.rapidView.id);

        storeResponse("SampleScrumBoardWorkMode", response, "rapidboard/work");
    }
}
