/*
 * Replacement, written for this suite, of the test-kit client's permission-scheme REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.beans.PermissionSchemeBean;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.stream.Collectors;

public class PermissionSchemeRestClient extends RestApiClient<PermissionSchemeRestClient>
{
    public PermissionSchemeRestClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** The scheme the project uses. */
    public Response<PermissionSchemeBean> getAssignedScheme(String projectKeyOrId, Expand... expand)
    {
        return toResponse(() -> expand(createResource().path("project").path(projectKeyOrId).path("permissionscheme"), expand)
                .get(ClientResponse.class), PermissionSchemeBean.class);
    }

    public Response<PermissionSchemeBean> getScheme(Long schemeId, Expand... expand)
    {
        return toResponse(() -> expand(createResource().path("permissionscheme").path(String.valueOf(schemeId)), expand)
                .get(ClientResponse.class), PermissionSchemeBean.class);
    }

    private static WebResource expand(WebResource resource, Expand... expand)
    {
        return expand.length == 0 ? resource
                : resource.queryParam("expand", Arrays.stream(expand).map(Enum::name).collect(Collectors.joining(",")));
    }

    public enum Expand
    {
        permissions, user, group, projectRole, field, all
    }
}
