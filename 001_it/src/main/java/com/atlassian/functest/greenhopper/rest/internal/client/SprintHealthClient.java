/*
 * Reads the sprint health gadget's model for one sprint on one board.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintHealthModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** The sprint health gadget's data: {base}/rest/greenhopper/1.0/gadgets/sprints/health. */
public class SprintHealthClient extends GreenHopperRestClient<SprintHealthClient>
{
    @Inject
    public SprintHealthClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<SprintHealthModel> getHealth(Long rapidViewId, Long sprintId)
    {
        // Both ids are boxed Longs passed through String.valueOf, so a null id is sent as the text
        // null rather than omitted.
        return get(gh().path("gadgets").path("sprints").path("health")
                .queryParam("rapidViewId", String.valueOf(rapidViewId))
                .queryParam("sprintId", String.valueOf(sprintId)), SprintHealthModel.class);
    }
}
