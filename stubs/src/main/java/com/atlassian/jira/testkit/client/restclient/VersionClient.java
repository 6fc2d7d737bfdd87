/*
 * Replacement, written for this suite, of the test-kit client's version REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;

public class VersionClient extends RestApiClient<VersionClient>
{
    public VersionClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Version create(Version version)
    {
        return call(() -> post(version), Version.class);
    }

    public Response<Version> putResponse(Version version)
    {
        return toResponse(() -> createResource().path("version").path(String.valueOf(version.id)).type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, GSON.toJson(version)), Version.class);
    }

    public Response<Void> delete(String versionId)
    {
        return toResponse(() -> createResource().path("version").path(versionId).delete(ClientResponse.class));
    }

    public Response<Version> move(String versionId, VersionMove move)
    {
        return toResponse(() -> createResource().path("version").path(versionId).path("move").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(move)), Version.class);
    }

    private ClientResponse post(Version version)
    {
        return createResource().path("version").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, GSON.toJson(version));
    }
}
