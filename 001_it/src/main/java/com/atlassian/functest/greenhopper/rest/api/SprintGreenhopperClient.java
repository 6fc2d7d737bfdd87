/*
 * Reads the boards plug-in's pre-start data for a sprint on a given board and decodes it into
 * StartSprintJson inside the host's response.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.functest.greenhopper.rest.api.bean.StartSprintJson;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** The boards plug-in's own sprint resource: GET {base}/rest/greenhopper/1.0/sprint/{id}/start?rapidViewId= -> the pre-start check. */
public class SprintGreenhopperClient extends AbstractAgileClient<SprintGreenhopperClient>
{
    @Inject
    public SprintGreenhopperClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<StartSprintJson> getStartSprint(long sprintId, long rapidViewId)
    {
        // Both ids go in as text, the sprint in the path and the board as rapidViewId, so sprint 5
        // on board 2 gives sprint/5/start?rapidViewId=2.
        return toResponse(() -> get(greenhopperResource().path("sprint").path(String.valueOf(sprintId)).path("start")
                .queryParam("rapidViewId", String.valueOf(rapidViewId))), StartSprintJson.class);
    }
}
