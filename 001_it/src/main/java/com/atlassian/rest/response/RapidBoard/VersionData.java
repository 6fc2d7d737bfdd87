/*
 * Captures the versions list for a newly created scrum board. Before each test, setup builds the
 * welcome and planning-mode clients, creates the "CONFIG" project with the "scrum" preset and
 * sample data, and keeps the returned project and board. getVersionList then asks the
 * planning-mode client for the versions on that board's rapid view id. It passes the response to
 * storeResponse under "rapidboard/versions".
 */
package com.atlassian.rest.response.RapidBoard;

import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;

import org.junit.Before;
import org.junit.Test;

/**
 * Test data for versions. Appears in the 'Releases' swimlane of the planning mode
 */
@Restore ("active-sprint-data.zip")
public class VersionData extends AbstractRestResponseGenerator
{
    private PlanningModeClient planModeClient;
    private WelcomeClient  welcomeClient;
    private CreatedProjectAndBoard projectAndBoard;

    @Before
    public void setup()
    {
        welcomeClient = new WelcomeClient(getEnvironmentData());
        planModeClient = new PlanningModeClient(getEnvironmentData());

        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("CONFIG")
                .withProjectName("Config Project")
                .withPreset("scrum")
                .withLead("admin")
                .withSampleData(true)
                .build();

        Response<CreatedProjectAndBoard> response = welcomeClient.putCreateProject(request);

        // Only the body is kept; the test reads rapidView.id from it to choose the board.
        projectAndBoard = response.body;
    }

    @Test
    public void getVersionList()
    {
        // No versions are created first, so the list shows only what the restored data set and the
        // sample data provide.
        Response<PlanningData> response = planModeClient.getVersions(projectAndBoard.rapidView.id);

        storeResponse("VersionList", response, "rapidboard/versions");
    }

}
