/*
 * Builds a scrum project with sample data, fills it with stories in chosen states, starts a sprint
 * holding them and captures the sprint health response. Before each test, setup creates the
 * clients and the "SH" project. getSprintHealth fixes how many stories go in each state, and
 * generateMockIssuesAndKeys creates and transitions them and returns their keys in creation order.
 * Those keys go into a new sprint, and the sprint id and the board's rapid view id are used to
 * fetch health, which is stored under "dashboarditems/sprinthealth".
 */
package com.atlassian.rest.response.RapidBoard;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintHealthClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintHealthModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Generates Sprint Health data
 */

@Restore ("active-sprint-data.zip")
public class SprintHealthData extends AbstractRestResponseGenerator
{
    private WelcomeClient welcomeClient;
    private ClientUtils clientUtils;
    private CreatedProjectAndBoard projectAndBoard;
    private SprintHealthClient sprintHealthClient;

    @Before
    public void setup()
    {
        welcomeClient = new WelcomeClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        sprintHealthClient = new SprintHealthClient(getEnvironmentData());

        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("SH")
                .withProjectName("Sprint Health Test Project")
                .withPreset("scrum")
                .withLead("admin")
                .withSampleData(true)
                .build();

        Response<CreatedProjectAndBoard> response = welcomeClient.putCreateProject(request);

        projectAndBoard = response.body;
    }

    @Test
    public void getSprintHealth()
    {
        // The three state counts add up to the total, so every created issue falls into exactly
        // one section.
        int numberOfMockIssues = 10;
        int numberOfIssuesToDo = 1;
        int numberOfIssuesInProgress = 4;
        int numberOfIssuesDone = 5;

        List<String> issueKeys = generateMockIssuesAndKeys(projectAndBoard.project.key, numberOfMockIssues,
                numberOfIssuesToDo, numberOfIssuesInProgress, numberOfIssuesDone);

        // The sprint is created and started with all ten keys. The array is sized from the list,
        // so toArray fills it in place.
        SprintModel sprint = clientUtils.createAndStartSprint("Mock Sprint 1.1", projectAndBoard.rapidView.id, issueKeys.toArray(new String[issueKeys.size()]));

        Response<SprintHealthModel> sprintHealthModelResponse = sprintHealthClient.getHealth(projectAndBoard.rapidView.id, sprint.id);

        storeResponse("SprintHealth", sprintHealthModelResponse, "dashboarditems/sprinthealth");
    }

    // Creates numberOfIssues stories in projectKey and assigns them by index to consecutive
    // ranges: the first numberToDo get no transition, the next numberInProgress get transition
    // "21" and the next numberDone get "31". With 1, 4 and 5 the bounds are 1, 5 and 10, so index
    // 0 stays put, indexes 1 to 4 are started and indexes 5 to 9 are done. Any index past the last
    // bound gets no transition.
    private List<String> generateMockIssuesAndKeys(String projectKey, int numberOfIssues, int numberToDo, int numberInProgress, int numberDone)
    {
        List<String> issueKeys = new ArrayList<>();

        int toDoSection = numberToDo;
        int inProgressSection = toDoSection + numberInProgress;
        int doneSection = inProgressSection + numberDone;

        for (int i = 0; i < numberOfIssues; i++)
        {
            // Every story gets the same points value in the same custom field, so each state's
            // point total is proportional to its issue count.
            IssueCreateResponse issueCreateResponse = clientUtils.createStoryWithPoints(projectKey, "Mock Issue Summary " + i, "10", "customfield_10002");
            String issueKey = issueCreateResponse.key();

            if (i >= toDoSection && i < inProgressSection)
            {
                // start backlog issue
                clientUtils.transitionIssue(issueKey, "21");
            }
            else if (i >= inProgressSection && i < doneSection)
            {
                // move issue to done
                clientUtils.transitionIssue(issueKey, "31");
            }

            issueKeys.add(issueKey);
        }

        return issueKeys;
    }

}
