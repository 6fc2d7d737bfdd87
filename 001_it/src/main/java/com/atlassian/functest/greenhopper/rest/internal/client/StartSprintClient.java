/*
 * Reads the start dialog's model for a sprint on a board, then starts that sprint with a request
 * that carries the sprint's own id.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintRequest;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Starting a sprint: {base}/rest/greenhopper/1.0/sprint/{sprintId}/start. */
public class StartSprintClient extends GreenHopperRestClient<StartSprintClient>
{
    @Inject
    public StartSprintClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<StartSprintModel> getStartSprintModel(Long rapidViewId, Long sprintId)
    {
        // The board id comes first among the arguments, but the sprint id goes into the path and
        // the board id into the query.
        return get(gh().path("sprint").path(String.valueOf(sprintId)).path("start").path("model")
                .queryParam("rapidViewId", String.valueOf(rapidViewId)), StartSprintModel.class);
    }

    public Response<SprintModel> startSprint(StartSprintRequest request)
    {
        // The sprint id in the path is read from the request, so it must be set before the call; a
        // null id becomes the path segment null.
        return put(gh().path("sprint").path(String.valueOf(request.sprintId)).path("start"), request, SprintModel.class);
    }
}
