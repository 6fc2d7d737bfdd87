/*
 * Replacement, written for this suite, of the test-kit's permission-scheme bean (outside code that no registry
 * serves). Only the members the suite calls; Gson maps it from JSON.
 */
package com.atlassian.jira.testkit.beans;

import java.util.List;

public class PermissionSchemeBean
{
    public Long id;
    public String name;
    public String description;
    public List<PermissionGrantBean> permissions;

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public List<PermissionGrantBean> getPermissions()
    {
        return permissions;
    }
}
