/*
 * Lists a board's sprints, with an overload that can also ask for past or future ones.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintsModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** The sprints of a board: {base}/rest/greenhopper/1.0/sprintquery/{rapidViewId}. */
public class SprintQueryClient extends GreenHopperRestClient<SprintQueryClient>
{
    @Inject
    public SprintQueryClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** The board's open sprints. */
    public Response<SprintsModel> getSprintsForRapidView(Long rapidViewId)
    {
        // No flags are sent here, so what gets included is left to the host's defaults.
        return get(gh().path("sprintquery").path(String.valueOf(rapidViewId)), SprintsModel.class);
    }

    public Response<SprintsModel> getSprintsForRapidView(Long rapidViewId, boolean includeHistoricSprints, boolean includeFutureSprints)
    {
        // Both flags are always sent, as the strings true or false, so (true, false) asks for
        // historic sprints but not for future ones.
        return get(gh().path("sprintquery").path(String.valueOf(rapidViewId))
                .queryParam("includeHistoricSprints", String.valueOf(includeHistoricSprints))
                .queryParam("includeFutureSprints", String.valueOf(includeFutureSprints)), SprintsModel.class);
    }
}
