/*
 * Replacement, written for this suite, of the test-kit client's issue control (outside code that
 * no registry serves): creates and changes issues through the host's core REST API; changing the
 * "updated" date, which that API cannot do, goes to the backdoor. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

/**
 * POST issues/{key}/updated {"updated":<epoch ms>} sets the issue's updated date; POST issues/{key}/touch sets it to now.
 */
public class IssuesControl extends BackdoorControl<IssuesControl>
{
    public IssuesControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public IssueCreateResponse createIssue(String projectKey, String summary)
    {
        return createIssue(projectKey, summary, null, null, null);
    }

    public IssueCreateResponse createIssue(long projectId, String summary)
    {
        return create(new IssueFields().project(ResourceRef.withId(String.valueOf(projectId))).summary(summary)
                .issueType(ResourceRef.withId(standardIssueTypeId(String.valueOf(projectId)))));
    }

    /** assignee, priority (name or id) and issueType (name) may be null for the host's defaults. */
    public IssueCreateResponse createIssue(String projectKey, String summary, String assignee, String priority, String issueType)
    {
        final IssueFields fields = new IssueFields().project(ResourceRef.withKey(projectKey)).summary(summary)
                .issueType(issueType == null ? ResourceRef.withId(standardIssueTypeId(projectKey)) : ResourceRef.withName(issueType));
        if (assignee != null)
        {
            fields.assignee(ResourceRef.withName(assignee));
        }
        if (priority != null)
        {
            fields.priority(priority.chars().allMatch(Character::isDigit) ? ResourceRef.withId(priority) : ResourceRef.withName(priority));
        }
        return create(fields);
    }

    public IssueCreateResponse createSubtask(String projectId, String parentKey, String summary)
    {
        final String subtaskTypeId = issueTypes(projectId).stream().filter(type -> type.subtask).map(type -> type.id).findFirst()
                .orElseThrow(() -> new IllegalStateException("Project " + projectId + " has no sub-task issue type"));
        return create(new IssueFields().project(ResourceRef.withId(projectId)).summary(summary)
                .issueType(ResourceRef.withId(subtaskTypeId)).parent(ResourceRef.withKey(parentKey)));
    }

    public Issue getIssue(String issueKey, Issue.Expand... expand)
    {
        WebResource resource = coreResource().path("issue").path(issueKey);
        if (expand.length > 0)
        {
            resource = resource.queryParam("expand", Arrays.stream(expand).map(Enum::name).collect(Collectors.joining(",")));
        }
        final WebResource target = resource;
        return call(() -> target.get(ClientResponse.class), Issue.class);
    }

    public void setIssueFields(String issueKey, IssueFields fields)
    {
        edit(issueKey, new IssueUpdateRequest().fields(fields));
    }

    /** An empty or null user name leaves the issue unassigned. */
    public void assignIssue(String issueKey, String username)
    {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", username == null || username.isEmpty() ? null : username);
        call(() -> coreResource().path("issue").path(issueKey).path("assignee").type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, GSON.newBuilder().serializeNulls().create().toJson(body)));
    }

    public void transitionIssue(String issueKey, int transitionId)
    {
        final IssueUpdateRequest request = new IssueUpdateRequest().transition(ResourceRef.withId(String.valueOf(transitionId)));
        call(() -> coreResource().path("issue").path(issueKey).path("transitions").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(request)));
    }

    public void addFixVersion(String issueKey, String versionName)
    {
        update(issueKey, "fixVersions", Collections.singletonMap("add", Collections.singletonMap("name", versionName)));
    }

    public void addLabel(String issueKey, String label)
    {
        update(issueKey, "labels", Collections.singletonMap("add", label));
    }

    /** Comments as the logged-in user, visible only to the given group or role. */
    public void commentIssueWithVisibility(String issueKey, String comment, String visibilityType, String visibilityValue)
    {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("body", comment);
        final Map<String, String> visibility = new LinkedHashMap<>();
        visibility.put("type", visibilityType);
        visibility.put("value", visibilityValue);
        body.put("visibility", visibility);
        call(() -> coreResource().path("issue").path(issueKey).path("comment").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(body)));
    }

    public void changeUpdated(String issueKey, Date updated)
    {
        call(() -> createResource().path("issues").path(issueKey).path("updated").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(Collections.singletonMap("updated", updated.getTime()))));
    }

    /** Sets the issue's updated date to now, as any change would. */
    public void touch(String issueKey)
    {
        call(() -> createResource().path("issues").path(issueKey).path("touch").post(ClientResponse.class));
    }

    private IssueCreateResponse create(IssueFields fields)
    {
        return call(() -> coreResource().path("issue").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(new IssueUpdateRequest().fields(fields))), IssueCreateResponse.class);
    }

    private void edit(String issueKey, IssueUpdateRequest request)
    {
        call(() -> coreResource().path("issue").path(issueKey).type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, json(request)));
    }

    private void update(String issueKey, String field, Map<String, ?> operation)
    {
        final Map<String, List<Map<String, ?>>> update = Collections.singletonMap(field, Collections.singletonList(operation));
        call(() -> coreResource().path("issue").path(issueKey).type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, json(Collections.singletonMap("update", update))));
    }

    /** The first issue type of the project that is not a sub-task type. */
    private String standardIssueTypeId(String projectIdOrKey)
    {
        return issueTypes(projectIdOrKey).stream().filter(type -> !type.subtask).map(type -> type.id).findFirst()
                .orElseThrow(() -> new IllegalStateException("Project " + projectIdOrKey + " has no standard issue type"));
    }

    private List<IssueTypeRef> issueTypes(String projectIdOrKey)
    {
        final ProjectIssueTypes project = call(() -> coreResource().path("project").path(projectIdOrKey).get(ClientResponse.class),
                ProjectIssueTypes.class);
        return project == null || project.issueTypes == null ? Collections.emptyList() : project.issueTypes;
    }

    static class ProjectIssueTypes
    {
        List<IssueTypeRef> issueTypes;
    }

    static class IssueTypeRef
    {
        String id;
        String name;
        boolean subtask;
    }
}
