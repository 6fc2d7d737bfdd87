/*
 * Replacement, written for this suite, of the test-kit client's issue-link REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;

public class LinkIssueClient extends RestApiClient<LinkIssueClient>
{
    public LinkIssueClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> linkIssues(LinkRequest linkRequest)
    {
        return toResponse(() -> createResource().path("issueLink").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(linkRequest)));
    }
}
