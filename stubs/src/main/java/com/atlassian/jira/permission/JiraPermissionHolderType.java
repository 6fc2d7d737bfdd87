/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.permission;

/** Who a permission scheme grants a permission to. */
public enum JiraPermissionHolderType
{
    /**
     * The host's enum has more types.
     */
    APPLICATION_ROLE("applicationRole");

    private final String key;

    JiraPermissionHolderType(String key)
    {
        this.key = key;
    }

    /** The holder type as the host's permission-scheme REST API names it. */
    public String getKey()
    {
        return key;
    }
}
