/*
 * Reads the status of one host task by id with a GET on "task/{taskId}". It returns the parsed
 * body and throws IllegalStateException when the status is not exactly 200.
 */
package com.atlassian.functest.greenhopper.rest.internal.client.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.GreenHopperRestClient;
import com.atlassian.functest.greenhopper.rest.internal.model.workflow.JiraTaskStatus;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Progress of the host's long-running tasks: {base}/rest/greenhopper/1.0/task/{taskId}. */
public class JiraTaskClient extends GreenHopperRestClient<JiraTaskClient>
{
    @Inject
    public JiraTaskClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public JiraTaskStatus getTaskStatus(Long taskId)
    {
        final Response<JiraTaskStatus> response = get(gh().path("task").path(String.valueOf(taskId)), JiraTaskStatus.class);
        // A missing task, or any other non-200 answer, throws with the response text rather than
        // returning null.
        if (response.statusCode != 200)
        {
            throw new IllegalStateException("Could not read task " + taskId + ": " + response);
        }
        return response.body;
    }
}
