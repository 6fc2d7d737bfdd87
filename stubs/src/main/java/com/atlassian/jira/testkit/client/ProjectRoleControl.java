/*
 * Replacement, written for this suite, of the test-kit client's project-roles control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST projectRoles/{projectKey}/{roleName} {"groups":[...],"users":[...]}; DELETE projectRoles/{projectKey}/{roleName}/groups/{group}.
 */
public class ProjectRoleControl extends BackdoorControl<ProjectRoleControl>
{
    public ProjectRoleControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Adds groups and users (either may be null) to the project's role. */
    public void addActors(String projectKey, String roleName, String[] groupNames, String... userNames)
    {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("groups", groupNames == null ? Collections.emptyList() : Arrays.asList(groupNames));
        body.put("users", userNames == null ? Collections.emptyList() : Arrays.asList(userNames));
        call(() -> createResource().path("projectRoles").path(projectKey).path(roleName).type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(body)));
    }

    public void deleteGroup(String projectKey, String roleName, String groupName)
    {
        call(() -> createResource().path("projectRoles").path(projectKey).path(roleName).path("groups").path(groupName)
                .delete(ClientResponse.class));
    }
}
