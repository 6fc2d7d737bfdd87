/*
 * Creates, deletes and inspects projects for test set-up through the host's core REST API, not the
 * boards resources. Creation posts a JSON map and returns the new id read through idOf. The
 * statuses read parses a typed list, and both of these results pass through RapidViewClient.check.
 * Deletion and permission-scheme changes instead throw IllegalStateException on any status outside
 * 200 to 299.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.Status;
import com.google.common.collect.ImmutableMap;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import static com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient.check;

/** Projects through the host's core API: {base}/rest/api/2/project. */
public class ProjectControl extends GreenHopperRestClient<ProjectControl>
{
    @Inject
    public ProjectControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** A software project led by the user; answers its id. */
    public Long addProjectAndGetId(String name, String key, String lead)
    {
        return addProjectAndGetId(name, key, lead, "software");
    }

    /** A project of the given type ("software", "business", ...) led by the user; answers its id. */
    public Long addProjectAndGetId(String name, String key, String lead, String projectTypeKey)
    {
        // A HashMap is used rather than ImmutableMap.of, so null arguments do not throw here.
        final Map<String, Object> body = new HashMap<>();
        body.put("key", key);
        body.put("name", name);
        body.put("lead", lead);
        body.put("projectTypeKey", projectTypeKey);
        // Passing Map.class reads the reply as a plain map. The id is then taken from its id
        // entry, which idOf accepts as either a number or text.
        final Response<Map<String, Object>> response = post(createResource().path("project"), body, Map.class);
        return idOf(check(response, "create project " + key).get("id"));
    }

    public void deleteProject(String projectKey)
    {
        final Response<Void> response = delete(createResource().path("project").path(projectKey), Void.class);
        // Any status from 200 to 299 passes, such as 204. A status of 300 or above throws, with
        // the response in the message.
        if (response.statusCode < 200 || response.statusCode >= 300)
        {
            throw new IllegalStateException("Could not delete project " + projectKey + ": " + response);
        }
    }

    /** Each issue type of the project with the statuses its workflow holds. */
    public List<IssueTypeWithStatuses> getProjectStatuses(String projectKey)
    {
        // The anonymous TypeToken keeps the element type, which a plain List.class would lose, so
        // each entry is read as IssueTypeWithStatuses.
        final Response<List<IssueTypeWithStatuses>> response = get(createResource().path("project").path(projectKey).path("statuses"),
                new TypeToken<List<IssueTypeWithStatuses>>() {}.getType());
        return check(response, "read the statuses of project " + projectKey);
    }

    public void setPermissionScheme(Long projectId, Long permissionSchemeId)
    {
        final Response<Void> response = put(createResource().path("project").path(String.valueOf(projectId)).path("permissionscheme"),
                ImmutableMap.of("id", permissionSchemeId), Void.class);
        if (response.statusCode < 200 || response.statusCode >= 300)
        {
            throw new IllegalStateException("Could not set permission scheme " + permissionSchemeId + " on project " + projectId + ": " + response);
        }
    }

    /**
     * Represents one entry of the statuses reply: an issue type, whether it is a sub-task type,
     * and the Status objects its workflow holds. getStatuses returns the field's own list.
     */
    public static class IssueTypeWithStatuses
    {
        public String id;
        public String name;
        public boolean subtask;
        public List<Status> statuses = new ArrayList<>();

        public List<Status> getStatuses()
        {
            return statuses;
        }
    }
}
