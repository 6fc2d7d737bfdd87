/*
 * Replacement, written for this suite, of the host REST API's issue create, edit or transition request (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it to and from JSON.
 */
package com.atlassian.jira.rest.api.issue;

public class IssueUpdateRequest
{
    public ResourceRef transition;
    public IssueFields fields;

    public IssueUpdateRequest fields(IssueFields fields)
    {
        this.fields = fields;
        return this;
    }

    public IssueUpdateRequest transition(ResourceRef transition)
    {
        this.transition = transition;
        return this;
    }
}
