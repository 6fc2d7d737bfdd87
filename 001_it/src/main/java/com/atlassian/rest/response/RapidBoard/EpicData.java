/*
 * Captures the epic-list response for a newly created scrum board with no epics added, with one
 * epic and with three epics. Before each test, setup builds the welcome, utility and planning-mode
 * clients. It then sends a create-project request with sample data and keeps the returned project
 * and board in projectAndBoard. Each test creates its epics in that project, fetches the epics for
 * the board's rapid view id and passes the result to storeResponse under "rapidboard/epics".
 */
package com.atlassian.rest.response.RapidBoard;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;

import org.junit.Before;
import org.junit.Test;

/**
 * Test data for epics. Appears in the 'Epics' swimlane of the planning mode
 */
@Restore ("active-sprint-data.zip")
public class EpicData extends AbstractRestResponseGenerator
{
    private WelcomeClient welcomeClient;
    private ClientUtils clientUtils;
    private PlanningModeClient planningModeClient;
    // Body of the create-project response. Tests read project.key to place epics and rapidView.id
    // to query the board.
    private CreatedProjectAndBoard projectAndBoard;

    @Before
    public void setup()
    {
        welcomeClient = new WelcomeClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        planningModeClient = new PlanningModeClient(getEnvironmentData());

        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("CONFIG")
                .withProjectName("Config Project")
                .withPreset("scrum")
                .withLead("admin")
                .withSampleData(true)
                .build();

        Response<CreatedProjectAndBoard> response = welcomeClient.putCreateProject(request);

        // Only the body is kept, so every test relies on it carrying both the project and the
        // rapidView.
        projectAndBoard = response.body;
    }

    @Test
    public void getEpicList()
    {
        // Each epic gets a summary, the epic label field id from ActiveSprintDataSet and its own
        // label, EPIC1 to EPIC3.
        clientUtils.createEpic(projectAndBoard.project.key, "First Epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "EPIC1");
        clientUtils.createEpic(projectAndBoard.project.key, "Second Epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "EPIC2");
        clientUtils.createEpic(projectAndBoard.project.key, "Third Epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "EPIC3");

        Response<PlanningData.EpicData> epics = planningModeClient.getEpics(projectAndBoard.rapidView.id);

        storeResponse("EpicsList", epics, "rapidboard/epics");
    }

    @Test
    public void getEmptyEpicsList()
    {
        // No epics are added before this request, so it captures the board exactly as setup left
        // it.
        Response<PlanningData.EpicData> epics = planningModeClient.getEpics(projectAndBoard.rapidView.id);

        storeResponse("EmptyEpicsList", epics, "rapidboard/epics");
    }

    @Test
    public void getSingleEpicList()
    {
        // The same first epic as in getEpicList is created, so the one-epic response can be
        // compared with the three-epic one.
        clientUtils.createEpic(projectAndBoard.project.key, "First Epic", ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "EPIC1");

        Response<PlanningData.EpicData> epics = planningModeClient.getEpics(projectAndBoard.rapidView.id);

        storeResponse("SingleEpicList", epics, "rapidboard/epics");
    }
}
