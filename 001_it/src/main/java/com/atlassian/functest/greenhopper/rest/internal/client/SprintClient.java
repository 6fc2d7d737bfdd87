/*
 * Creates, edits, deletes, swaps and looks up sprints, each call building its path from sprint()
 * and returning the raw response. The three createSprint overloads all end in the one that takes a
 * request, so they differ only in the body they send.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CreateSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.EditSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintPickerModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SwapSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.UpdateSprintRequest;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.WebResource;

import javax.inject.Inject;

/** The internal sprint resource: {base}/rest/greenhopper/1.0/sprint. */
public class SprintClient extends GreenHopperRestClient<SprintClient>
{
    @Inject
    public SprintClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    private WebResource sprint()
    {
        return gh().path("sprint");
    }

    /** A new sprint on the board, named by the host. */
    public Response<SprintModel> createSprint(Long rapidViewId)
    {
        // An empty CreateSprintRequest leaves the choice of name to the host.
        return createSprint(rapidViewId, new CreateSprintRequest());
    }

    public Response<SprintModel> createSprint(Long rapidViewId, String name)
    {
        return createSprint(rapidViewId, CreateSprintRequest.builder().name(name).build());
    }

    public Response<SprintModel> createSprint(Long rapidViewId, CreateSprintRequest request)
    {
        // The create path holds the board id, whereas update, delete and the calls below put the
        // sprint id in that same position.
        return post(sprint().path(String.valueOf(rapidViewId)), request, SprintModel.class);
    }

    public Response<SprintModel> updateSprint(Long sprintId, UpdateSprintRequest request)
    {
        return put(sprint().path(String.valueOf(sprintId)), request, SprintModel.class);
    }

    /** Deletes the sprint; the board is sent along where the caller names one. */
    public Response<Void> deleteSprint(Long sprintId, Long rapidViewId)
    {
        WebResource resource = sprint().path(String.valueOf(sprintId));
        if (rapidViewId != null)
        {
            // With a null board the parameter is left out entirely, not sent as the text null.
            resource = resource.queryParam("rapidViewId", String.valueOf(rapidViewId));
        }
        return delete(resource, Void.class);
    }

    public Response<EditSprintModel> getEditSprintModel(Long sprintId)
    {
        return get(sprint().path(String.valueOf(sprintId)).path("edit").path("model"), EditSprintModel.class);
    }

    public Response<SprintPickerModel> getSprintPickerResults(String query)
    {
        // The picker is searched by text alone; no board is sent.
        return get(sprint().path("picker").queryParam("query", query), SprintPickerModel.class);
    }

    /** Exchanges the ranks of the sprint and the one the request names. */
    public Response<Void> swapSprint(Long sprintId, SwapSprintRequest request)
    {
        return put(sprint().path(String.valueOf(sprintId)).path("swap"), request, Void.class);
    }
}
