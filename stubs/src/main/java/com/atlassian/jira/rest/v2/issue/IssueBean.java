/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.rest.v2.issue;

import java.util.Map;

/** An issue as the host's REST API answers it: {id, key, self, fields}. */
public class IssueBean
{
    private String id;
    private String key;
    private Map<String, Object> fields;

    public String getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    /** Each field's JSON value: objects as maps, arrays as lists. */
    public Map<String, Object> getFields()
    {
        return fields;
    }
}
