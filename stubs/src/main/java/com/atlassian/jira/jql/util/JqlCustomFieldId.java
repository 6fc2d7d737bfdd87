/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.jql.util;

public final class JqlCustomFieldId
{
    private JqlCustomFieldId()
    {
    }

    /** The JQL name of a custom field: cf[id]. */
    public static String toString(Long id)
    {
        return "cf[" + id + "]";
    }
}
