/*
 * Replacement, written for this suite, of the test-kit client's search REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MediaType;

public class SearchClient extends RestApiClient<SearchClient>
{
    public SearchClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public SearchResult getSearch(SearchRequest request)
    {
        return call(() -> get(request), SearchResult.class);
    }

    public SearchResult postSearch(SearchRequest request)
    {
        return call(() -> post(request), SearchResult.class);
    }

    public Response<SearchResult> postSearchResponse(SearchRequest request)
    {
        return toResponse(() -> post(request), SearchResult.class);
    }

    private ClientResponse post(SearchRequest request)
    {
        return createResource().path("search").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, GSON.toJson(request));
    }

    private ClientResponse get(SearchRequest request)
    {
        WebResource resource = createResource().path("search");
        if (request.jql != null)
        {
            resource = resource.queryParam("jql", request.jql);
        }
        return resource.get(ClientResponse.class);
    }
}
