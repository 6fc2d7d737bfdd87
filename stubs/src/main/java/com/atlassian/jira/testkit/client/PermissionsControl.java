/*
 * Replacement, written for this suite, of the test-kit client's global-permissions control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST permissions/global {"permission":22,"group":"core-users"}; DELETE permissions/global?permission=22&group=core-users.
 */
public class PermissionsControl extends BackdoorControl<PermissionsControl>
{
    public PermissionsControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public void addGlobalPermission(int permissionType, String groupName)
    {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("permission", permissionType);
        body.put("group", groupName);
        call(() -> createResource().path("permissions").path("global").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json(body)));
    }

    public void removeGlobalPermission(int permissionType, String groupName)
    {
        call(() -> createResource().path("permissions").path("global").queryParam("permission", String.valueOf(permissionType))
                .queryParam("group", groupName).delete(ClientResponse.class));
    }
}
