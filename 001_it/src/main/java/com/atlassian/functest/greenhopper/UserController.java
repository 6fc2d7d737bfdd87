package com.atlassian.functest.greenhopper;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.UsersAndGroupsControl;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;

/**
 * Makes the users the tests log in as (each with its name as password), puts them in groups and
 * gives groups access to the host's applications, through the backdoor.
 * DELETE users/{name}; POST applicationRoles/{application}/groups {"group":"g"}; DELETE applicationRoles/{application}/groups/{group}.
 */
public class UserController extends BackdoorControl<UserController>
{
    /**
     * Group names the create methods use as they stand; they must exist on the host.
     */
    public static final String USERS_GROUP = "jira-users";
    public static final String ADMINISTRATORS_GROUP = "jira-administrators";

    private final UsersAndGroupsControl usersAndGroups;

    @Inject
    public UserController(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
        this.usersAndGroups = new UsersAndGroupsControl(environmentData);
    }

    /** A user in no group. */
    public void createUser(String username)
    {
        usersAndGroups.addUser(username);
    }

    /** A user who may log in and browse, in the users group only. */
    public void createReadOnlyUser(String username)
    {
        usersAndGroups.addUser(username).addUserToGroup(username, USERS_GROUP);
    }

    /** A user in the users and administrators groups. */
    public void createAdminUser(String username)
    {
        usersAndGroups.addUser(username).addUserToGroup(username, USERS_GROUP).addUserToGroup(username, ADMINISTRATORS_GROUP);
    }

    /**
     * Each group is sent as its own request. With no groups given, nothing is sent.
     */
    public void addUserToGroups(String username, String... groups)
    {
        for (String group : groups)
        {
            usersAndGroups.addUserToGroup(username, group);
        }
    }

    /** A user that isn't there (404) is not an error. */
    public void deleteUser(String username)
    {
        try
        {
            call(() -> createResource().path("users").path(username).delete(ClientResponse.class));
        }
        catch (UnexpectedResponseException e)
        {
            // Only 404 is swallowed, so deleting a user twice, or before it was made, is harmless.
            // Any other refusal still fails the test.
            if (e.response.statusCode != 404)
            {
                throw e;
            }
        }
    }

    /** Members of the group may use the named application. */
    public void giveGroupApplicationAccess(String group, String application)
    {
        // The body is built as a map, so Gson JSON-escapes the group name.
        call(() -> createResource().path("applicationRoles").path(application).path("groups").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(Collections.singletonMap("group", group))));
    }

    public void removeApplicationAccessFromGroup(String group, String application)
    {
        // Here the group goes in the path, unlike the JSON body the POST above sends.
        call(() -> createResource().path("applicationRoles").path(application).path("groups").path(group).delete(ClientResponse.class));
    }
}
