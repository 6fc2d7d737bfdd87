/*
 * Reads the reopen dialog's model and posts the reopen, both for one sprint as seen from one
 * board; these methods take the sprint id before the board id.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.ReopenSprintViewModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;

/** Reopening a closed sprint: {base}/rest/greenhopper/1.0/sprint/{sprintId}/reopen. */
public class ReopenSprintClient extends GreenHopperRestClient<ReopenSprintClient>
{
    @Inject
    public ReopenSprintClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<ReopenSprintViewModel> getReopenSprintViewModel(long sprintId, long rapidViewId)
    {
        // The board goes as a query parameter on this model read, but in the JSON body
        // {"rapidViewId": id} on the post below.
        return get(gh().path("sprint").path(String.valueOf(sprintId)).path("reopen").path("model")
                .queryParam("rapidViewId", String.valueOf(rapidViewId)), ReopenSprintViewModel.class);
    }

    public Response<ReopenSprintResponse> postReopenSprint(long sprintId, long rapidViewId)
    {
        // rapidViewId is a primitive long boxed into the map, so ImmutableMap.of never meets a
        // null here.
        return post(gh().path("sprint").path(String.valueOf(sprintId)).path("reopen"),
                ImmutableMap.of("rapidViewId", rapidViewId), ReopenSprintResponse.class);
    }

    /** The reopened sprint. */
    public static class ReopenSprintResponse
    {
        public Long id;
        public String name;
        public String state;
    }
}
