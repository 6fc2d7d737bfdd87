/*
 * Replacement, written for this suite, of the host REST API's field values of an issue create or edit request, sent as the JSON object "fields" (system\n * fields by name, custom fields as "customfield_<id>") (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it to and from JSON.
 */
package com.atlassian.jira.rest.api.issue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class IssueFields extends LinkedHashMap<String, Object>
{
    public IssueFields project(ResourceRef project)
    {
        put("project", project);
        return this;
    }

    public IssueFields summary(String summary)
    {
        put("summary", summary);
        return this;
    }

    public IssueFields issueType(ResourceRef issueType)
    {
        put("issuetype", issueType);
        return this;
    }

    public IssueFields priority(ResourceRef priority)
    {
        put("priority", priority);
        return this;
    }

    public IssueFields assignee(ResourceRef assignee)
    {
        put("assignee", assignee);
        return this;
    }

    public IssueFields parent(ResourceRef parent)
    {
        put("parent", parent);
        return this;
    }

    public IssueFields fixVersions(ResourceRef... fixVersions)
    {
        return fixVersions(Arrays.asList(fixVersions));
    }

    public IssueFields fixVersions(List<ResourceRef> fixVersions)
    {
        put("fixVersions", fixVersions);
        return this;
    }

    public IssueFields timeTracking(TimeTracking timeTracking)
    {
        put("timetracking", timeTracking);
        return this;
    }

    public TimeTracking timeTracking()
    {
        return (TimeTracking) get("timetracking");
    }

    public IssueFields customField(Long customFieldId, Object value)
    {
        put("customfield_" + customFieldId, value);
        return this;
    }
}
