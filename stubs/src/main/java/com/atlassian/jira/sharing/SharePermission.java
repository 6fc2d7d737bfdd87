/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.sharing;

/** Who a shared entity is shared with: its type, such as "global". */
public class SharePermission
{
    private final String type;

    public SharePermission(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }
}
