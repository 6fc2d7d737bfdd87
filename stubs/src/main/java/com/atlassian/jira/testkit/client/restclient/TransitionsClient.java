/*
 * Replacement, written for this suite, of the test-kit client's issue-transitions REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;

public class TransitionsClient extends RestApiClient<TransitionsClient>
{
    public TransitionsClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public IssueTransitionsMeta get(String issueKey)
    {
        return call(() -> createResource().path("issue").path(issueKey).path("transitions").get(ClientResponse.class),
                IssueTransitionsMeta.class);
    }

    /** Moves the issue through the transition the request names, with its field values. */
    public Response<Void> postResponse(String issueKey, IssueUpdateRequest request)
    {
        return toResponse(() -> createResource().path("issue").path(issueKey).path("transitions").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(request)));
    }
}
