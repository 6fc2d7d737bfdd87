/*
 * Replacement, written for this suite, of the test-kit client's project-role REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class ProjectRoleClient extends RestApiClient<ProjectRoleClient>
{
    public ProjectRoleClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** The project's roles: role name to the role's URL, whose last segment is its id. */
    public Map<String, String> get(String projectKey)
    {
        return call(() -> createResource().path("project").path(projectKey).path("role").get(ClientResponse.class),
                new TypeToken<Map<String, String>>() {}.getType());
    }

    /** Adds groups and users (either may be null) to the project's role of that name. */
    public Response<Map<String, Object>> addActors(String projectKey, String roleName, String[] groupNames, String... userNames)
    {
        final String roleUrl = get(projectKey).get(roleName);
        if (roleUrl == null)
        {
            throw new IllegalArgumentException("Project " + projectKey + " has no role named " + roleName);
        }
        final String roleId = roleUrl.substring(roleUrl.lastIndexOf('/') + 1);
        final Map<String, Object> actors = new LinkedHashMap<>();
        if (groupNames != null)
        {
            actors.put("group", Arrays.asList(groupNames));
        }
        if (userNames != null)
        {
            actors.put("user", Arrays.asList(userNames));
        }
        return toResponse(() -> createResource().path("project").path(projectKey).path("role").path(roleId)
                .type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, GSON.toJson(actors)),
                new TypeToken<Map<String, Object>>() {}.getType());
    }
}
