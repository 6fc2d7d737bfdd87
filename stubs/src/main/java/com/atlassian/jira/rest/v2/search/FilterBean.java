/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.rest.v2.search;

/** A saved filter as the host's REST API answers it. */
public class FilterBean
{
    private String id;

    public String getId()
    {
        return id;
    }
}
