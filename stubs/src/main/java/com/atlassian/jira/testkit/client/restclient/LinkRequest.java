/*
 * Replacement, written for this suite, of the test-kit client's request that links two issues (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.rest.api.issue.ResourceRef;

public class LinkRequest
{
    public ResourceRef type;
    public ResourceRef inwardIssue;
    public ResourceRef outwardIssue;

    public LinkRequest type(ResourceRef type)
    {
        this.type = type;
        return this;
    }

    public LinkRequest inwardIssue(ResourceRef inwardIssue)
    {
        this.inwardIssue = inwardIssue;
        return this;
    }

    public LinkRequest outwardIssue(ResourceRef outwardIssue)
    {
        this.outwardIssue = outwardIssue;
        return this;
    }
}
