/*
 * Replacement, written for this suite, of the host REST API's request that creates or updates a remote link of an issue (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it to and from JSON.
 */
package com.atlassian.jira.rest.api.issue;

public class RemoteIssueLinkCreateOrUpdateRequest
{
    public String relationship;
    public RemoteObject object = new RemoteObject();

    public RemoteIssueLinkCreateOrUpdateRequest relationship(String relationship)
    {
        this.relationship = relationship;
        return this;
    }

    public RemoteIssueLinkCreateOrUpdateRequest title(String title)
    {
        object.title = title;
        return this;
    }

    public RemoteIssueLinkCreateOrUpdateRequest url(String url)
    {
        object.url = url;
        return this;
    }

    public static class RemoteObject
    {
        public String url;
        public String title;
    }
}
