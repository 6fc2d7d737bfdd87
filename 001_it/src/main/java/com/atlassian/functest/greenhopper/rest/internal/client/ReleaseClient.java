/*
 * Reads the release dialog's model for one column of a board and posts the release request,
 * returning raw responses without checking their status.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.release.ReleaseRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.release.ReleaseResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.release.ReleaseViewModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Releasing a kanban board's done column as a version: {base}/rest/greenhopper/1.0/release. */
public class ReleaseClient extends GreenHopperRestClient<ReleaseClient>
{
    @Inject
    public ReleaseClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<ReleaseViewModel> getModel(long rapidViewId, long columnId)
    {
        // Both ids are primitive longs, so neither can be null and each is always sent as a query
        // parameter.
        return get(gh().path("release").path("model").queryParam("rapidViewId", String.valueOf(rapidViewId))
                .queryParam("columnId", String.valueOf(columnId)), ReleaseViewModel.class);
    }

    public Response<ReleaseResponse> postRelease(ReleaseRequest request)
    {
        return post(gh().path("release"), request, ReleaseResponse.class);
    }
}
