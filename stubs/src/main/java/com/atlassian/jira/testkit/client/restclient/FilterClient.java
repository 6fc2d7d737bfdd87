/*
 * Replacement, written for this suite, of the test-kit client's filter REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;

public class FilterClient extends RestApiClient<FilterClient>
{
    public FilterClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Filter> postFilterResponse(Filter filter)
    {
        return toResponse(() -> createResource().path("filter").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(filter)), Filter.class);
    }
}
