/*
 * Replacement, written for this suite, of the test-kit client's issue REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.RemoteIssueLinkCreateOrUpdateRequest;
import com.atlassian.jira.rest.api.util.StringList;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

public class IssueClient extends RestApiClient<IssueClient>
{
    public IssueClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Issue get(String issueKey, Issue.Expand... expand)
    {
        return call(() -> issue(issueKey, expand).get(ClientResponse.class), Issue.class);
    }

    /** Only the named fields, e.g. StringList.fromList("summary", "customfield_10000"). */
    public Issue getPartially(String issueKey, StringList fields)
    {
        return call(() -> createResource().path("issue").path(issueKey).queryParam("fields", fields.toQueryParam())
                .get(ClientResponse.class), Issue.class);
    }

    public IssueCreateResponse create(IssueUpdateRequest request)
    {
        return call(() -> createResource().path("issue").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(request)), IssueCreateResponse.class);
    }

    public void update(String issueKey, IssueUpdateRequest request)
    {
        call(() -> put(issueKey, request));
    }

    /** The same call as update; kept apart because the suite uses both names. */
    public void edit(String issueKey, IssueUpdateRequest request)
    {
        update(issueKey, request);
    }

    public Response<Void> updateResponse(String issueKey, IssueUpdateRequest request)
    {
        return toResponse(() -> put(issueKey, request));
    }

    /** Deletes the issue; deleteSubtasks null leaves the host's default. */
    public Response<Void> delete(String issueKey, String deleteSubtasks)
    {
        return toResponse(() -> {
            WebResource resource = createResource().path("issue").path(issueKey);
            if (deleteSubtasks != null)
            {
                resource = resource.queryParam("deleteSubtasks", deleteSubtasks);
            }
            return resource.delete(ClientResponse.class);
        });
    }

    public List<Map<String, Object>> getRemoteIssueLinks(String issueKey)
    {
        return call(() -> createResource().path("issue").path(issueKey).path("remotelink").get(ClientResponse.class),
                new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    public Response<Map<String, Object>> createOrUpdateRemoteIssueLink(String issueKey, RemoteIssueLinkCreateOrUpdateRequest request)
    {
        return toResponse(() -> createResource().path("issue").path(issueKey).path("remotelink").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(request)), new TypeToken<Map<String, Object>>() {}.getType());
    }

    private ClientResponse put(String issueKey, IssueUpdateRequest request)
    {
        return createResource().path("issue").path(issueKey).type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, GSON.toJson(request));
    }

    private WebResource issue(String issueKey, Issue.Expand... expand)
    {
        final WebResource resource = createResource().path("issue").path(issueKey);
        return expand.length == 0 ? resource
                : resource.queryParam("expand", Arrays.stream(expand).map(Enum::name).collect(Collectors.joining(",")));
    }
}
