/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.issue.fields.rest.json.beans;

/** A project as the host's REST API answers it. */
public class ProjectJsonBean
{
    private String id;
    private String key;

    public String getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }
}
