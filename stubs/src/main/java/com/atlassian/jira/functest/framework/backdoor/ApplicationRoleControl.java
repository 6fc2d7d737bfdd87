/*
 * Replacement, written for this suite, of the func-test framework's application-role control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET applicationRoles -> [{"key":"software","name":"...","groups":["g"],"defaultGroups":["g"]}]; GET applicationRoles/enabled -> {"enabled":true}.
 */
public class ApplicationRoleControl extends BackdoorControl<ApplicationRoleControl>
{
    public ApplicationRoleControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** The host's application roles by key. */
    public Map<String, ApplicationRoleBean> getRolesMap()
    {
        final List<ApplicationRoleBean> roles = call(() -> createResource().path("applicationRoles").get(ClientResponse.class),
                new TypeToken<List<ApplicationRoleBean>>() {}.getType());
        final Map<String, ApplicationRoleBean> byKey = new LinkedHashMap<>();
        for (ApplicationRoleBean role : roles)
        {
            byKey.put(role.key, role);
        }
        return byKey;
    }

    /** Whether the host runs with application roles. */
    public boolean isEnabled()
    {
        final Enabled enabled = call(() -> createResource().path("applicationRoles").path("enabled").get(ClientResponse.class), Enabled.class);
        return enabled.enabled;
    }

    static class Enabled
    {
        boolean enabled;
    }

    public static class ApplicationRoleBean
    {
        public String key;
        public String name;
        public List<String> groups;
        public List<String> defaultGroups;
    }
}
