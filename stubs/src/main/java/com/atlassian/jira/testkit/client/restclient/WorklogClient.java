/*
 * Replacement, written for this suite, of the test-kit client's worklog REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;

public class WorklogClient extends RestApiClient<WorklogClient>
{
    public WorklogClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Worklog> post(String issueKey, Worklog worklog)
    {
        return toResponse(() -> createResource().path("issue").path(issueKey).path("worklog").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(worklog)), Worklog.class);
    }

    /** Updates the worklog with the id the given one carries. */
    public Response<Worklog> put(String issueKey, Worklog worklog)
    {
        return toResponse(() -> createResource().path("issue").path(issueKey).path("worklog").path(worklog.id)
                .type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, GSON.toJson(worklog)), Worklog.class);
    }
}
