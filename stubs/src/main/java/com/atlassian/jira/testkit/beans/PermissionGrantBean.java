/*
 * Replacement, written for this suite, of the test-kit's permission-grant bean: one permission given to a holder (outside code that no registry
 * serves). Only the members the suite calls; Gson maps it from JSON.
 */
package com.atlassian.jira.testkit.beans;

public class PermissionGrantBean
{
    public Long id;
    public Holder holder;
    public String permission;

    public Long getId()
    {
        return id;
    }

    public String getPermission()
    {
        return permission;
    }

    public static class Holder
    {
        public String type;
        public String parameter;
    }
}
