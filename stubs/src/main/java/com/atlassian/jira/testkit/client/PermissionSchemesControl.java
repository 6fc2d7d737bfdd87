/*
 * Replacement, written for this suite, of the test-kit client's permission-schemes control
 * (outside code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.permission.JiraPermissionHolderType;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST permissionSchemes/copyDefault {"name":"x"} -> {"id":10100}; POST permissionSchemes/{id}/grants
 * {"permission":"BROWSE_PROJECTS" (or a numeric id such as "28"),"type":"anyone|projectRole|user|applicationRole","parameter":"10002"}; DELETE permissionSchemes/{id}/grants?permission=&type=[&parameter=].
 */
public class PermissionSchemesControl extends BackdoorControl<PermissionSchemesControl>
{
    public PermissionSchemesControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Copies the default scheme under a new name; gives the copy's id. */
    public Long copyDefaultScheme(String schemeName)
    {
        final Scheme scheme = call(() -> createResource().path("permissionSchemes").path("copyDefault").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(Collections.singletonMap("name", schemeName))), Scheme.class);
        return scheme.id;
    }

    public void addEveryonePermission(long schemeId, ProjectPermissionKey permission)
    {
        addGrant(schemeId, permission, "anyone", null);
    }

    public void addProjectRolePermission(long schemeId, ProjectPermissionKey permission, long projectRoleId)
    {
        addGrant(schemeId, permission, "projectRole", String.valueOf(projectRoleId));
    }

    public void addUserPermission(long schemeId, ProjectPermissionKey permission, String username)
    {
        addGrant(schemeId, permission, "user", username);
    }

    /** The same grant by the permission's numeric id, sent as its text, such as "28". */
    public void addUserPermission(long schemeId, int permissionId, String username)
    {
        addGrant(schemeId, String.valueOf(permissionId), "user", username);
    }

    public void removeProjectRolePermission(long schemeId, ProjectPermissionKey permission, long projectRoleId)
    {
        removeGrants(schemeId, permission, "projectRole", String.valueOf(projectRoleId));
    }

    /** Removes every grant of the permission to holders of that type; the result names the request sent. */
    public Removal removePermission(long schemeId, ProjectPermissionKey permission, JiraPermissionHolderType holderType)
    {
        removeGrants(schemeId, permission, holderType.getKey(), null);
        return new Removal("DELETE permissionSchemes/" + schemeId + "/grants?permission=" + permission.permissionKey() + "&type=" + holderType.getKey());
    }

    private void addGrant(long schemeId, ProjectPermissionKey permission, String type, String parameter)
    {
        addGrant(schemeId, permission.permissionKey(), type, parameter);
    }

    private void addGrant(long schemeId, String permission, String type, String parameter)
    {
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("permission", permission);
        body.put("type", type);
        body.put("parameter", parameter);
        call(() -> createResource().path("permissionSchemes").path(String.valueOf(schemeId)).path("grants")
                .type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json(body)));
    }

    private void removeGrants(long schemeId, ProjectPermissionKey permission, String type, String parameter)
    {
        call(() -> {
            com.sun.jersey.api.client.WebResource resource = createResource().path("permissionSchemes").path(String.valueOf(schemeId))
                    .path("grants").queryParam("permission", permission.permissionKey()).queryParam("type", type);
            if (parameter != null)
            {
                resource = resource.queryParam("parameter", parameter);
            }
            return resource.delete(ClientResponse.class);
        });
    }

    static class Scheme
    {
        Long id;
    }

    /** A removal the host carried out. */
    public static class Removal
    {
        private final String request;

        Removal(String request)
        {
            this.request = request;
        }

        public String getRequest()
        {
            return request;
        }
    }
}
