/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.jira.permission;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;

/** The boards plug-in's project permissions (keys as in MANAGE_SPRINTS_PERMISSION, which the suite names). */
public final class GHProjectPermissions
{
    public static final ProjectPermissionKey MANAGE_SPRINTS = new ProjectPermissionKey("MANAGE_SPRINTS_PERMISSION");
    public static final ProjectPermissionKey START_STOP_SPRINTS = new ProjectPermissionKey("START_STOP_SPRINTS_PERMISSION");
    public static final ProjectPermissionKey EDIT_SPRINT_NAME_AND_GOAL = new ProjectPermissionKey("EDIT_SPRINT_NAME_AND_GOAL_PERMISSION");

    private GHProjectPermissions()
    {
    }
}
