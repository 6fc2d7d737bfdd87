/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.issue.fields.rest.json.beans;

/** A workflow status as the host's REST API answers it. */
public class StatusJsonBean
{
    private String id;

    public String id()
    {
        return id;
    }
}
