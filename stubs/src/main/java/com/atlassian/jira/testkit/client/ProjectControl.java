/*
 * Replacement, written for this suite, of the test-kit client's project control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST project {"name","key","lead","type"} -> {"id":10000,"key":"PRO"}; DELETE project/{key}; POST project/{id}/archive;
 * POST project/{key}/restore; GET project/{id}/keys -> ["PRO","OLD"]. Reading a project and its permission scheme uses /rest/api/2.
 */
public class ProjectControl extends BackdoorControl<ProjectControl>
{
    public ProjectControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Creates a project of the host's default type; gives its id. */
    public long addProject(String name, String key, String lead)
    {
        return addProject(name, key, lead, null);
    }

    /** Creates a project of the given type ("software", "business"); gives its id. */
    public long addProject(String name, String key, String lead, String projectTypeKey)
    {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("key", key);
        body.put("lead", lead);
        body.put("type", projectTypeKey);
        final Project created = call(() -> createResource().path("project").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(body)), Project.class);
        return created.id;
    }

    public void deleteProject(String projectKey)
    {
        call(() -> createResource().path("project").path(projectKey).delete(ClientResponse.class));
    }

    public Project getProject(String projectKey)
    {
        return call(() -> coreResource().path("project").path(projectKey).get(ClientResponse.class), Project.class);
    }

    public ProjectAssigneeType getProjectDefaultAssignee(String projectKey)
    {
        return getProject(projectKey).assigneeType;
    }

    public void setPermissionScheme(long projectId, long permissionSchemeId)
    {
        call(() -> coreResource().path("project").path(String.valueOf(projectId)).path("permissionscheme")
                .type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, json(Collections.singletonMap("id", permissionSchemeId))));
    }

    public void archiveProject(String projectId)
    {
        call(() -> createResource().path("project").path(projectId).path("archive").post(ClientResponse.class));
    }

    public void restoreProject(String projectKey)
    {
        call(() -> createResource().path("project").path(projectKey).path("restore").post(ClientResponse.class));
    }

    /** Every key the project has had, the current one first. */
    public List<String> getProjectKeys(long projectId)
    {
        return call(() -> createResource().path("project").path(String.valueOf(projectId)).path("keys").get(ClientResponse.class),
                new TypeToken<List<String>>() {}.getType());
    }

    public static class Project
    {
        public long id;
        public String key;
        public String name;
        public String description;
        public String projectTypeKey;
        public ProjectAssigneeType assigneeType;
    }

    public enum ProjectAssigneeType
    {
        PROJECT_LEAD, UNASSIGNED
    }
}
