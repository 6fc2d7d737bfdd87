/*
 * Replacement, written for this suite, of the test-kit client's users-and-groups control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST users {"name","password","displayName","email"}; GET users/{name}/groups -> ["software-users"];
 * POST users/{name}/groups {"group":"g"}; DELETE users/{name}/groups/{group}.
 */
public class UsersAndGroupsControl extends BackdoorControl<UsersAndGroupsControl>
{
    public UsersAndGroupsControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Creates the user with its name as password. */
    public UsersAndGroupsControl addUser(String username)
    {
        return addUser(username, username, username, username + "@example.com");
    }

    public UsersAndGroupsControl addUser(String username, String password, String displayName, String email)
    {
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("name", username);
        body.put("password", password);
        body.put("displayName", displayName);
        body.put("email", email);
        call(() -> createResource().path("users").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json(body)));
        return this;
    }

    public UsersAndGroupsControl addUserToGroup(String username, String groupName)
    {
        call(() -> createResource().path("users").path(username).path("groups").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(Collections.singletonMap("group", groupName))));
        return this;
    }

    public UsersAndGroupsControl removeUserFromGroup(String username, String groupName)
    {
        call(() -> createResource().path("users").path(username).path("groups").path(groupName).delete(ClientResponse.class));
        return this;
    }

    public boolean isUserInGroup(String username, String groupName)
    {
        final List<String> groups = call(() -> createResource().path("users").path(username).path("groups").get(ClientResponse.class),
                new TypeToken<List<String>>() {}.getType());
        return groups != null && groups.contains(groupName);
    }
}
