/*
 * Replacement, written for this suite, of the host REST API's answer to an issue creation: the new issue's id, key and link (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it to and from JSON.
 */
package com.atlassian.jira.rest.api.issue;

public class IssueCreateResponse
{
    public String id;
    public String key;
    public String self;

    public String id()
    {
        return id;
    }

    public String key()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return "IssueCreateResponse{id=" + id + ", key=" + key + ", self=" + self + "}";
    }
}
