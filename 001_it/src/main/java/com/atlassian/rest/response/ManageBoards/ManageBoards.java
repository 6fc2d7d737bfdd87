/*
 * Captures the manage-views list-and-config response against the "test-data.zip" data set for
 * three callers: the client's default login, the "test" user and a newly created read-only user.
 * Before each test, setup rebuilds the view client and a user controller. Each test logs in if it
 * needs to, calls getListAndConfig and hands the result to storeResponse under the "manageviews"
 * group.
 */
package com.atlassian.rest.response.ManageBoards;

import com.atlassian.functest.greenhopper.UserController;
import com.atlassian.functest.greenhopper.rest.internal.client.ManageRapidViewsClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViews;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;

import org.junit.Before;
import org.junit.Test;

/**
 * This data required to populate views and filters in the manage views screen.
 */
@RestoreOnce ("test-data.zip")
public class ManageBoards extends AbstractRestResponseGenerator
{
    private ManageRapidViewsClient manageRapidViewsClient;
    private UserController userController;

    @Before
    public void setup()
    {
        manageRapidViewsClient = new ManageRapidViewsClient(getEnvironmentData());
        userController = new UserController(getEnvironmentData());
    }

    @Test
    public void getViewBoardsAndConfig()
    {
        Response<RapidViews> response = manageRapidViewsClient.getListAndConfig();

        storeResponse("ViewsListAndConfig", response, "manageviews");
    }

    @Test
    public void getViewBoardsAndConfigNonAdminUser()
    {
        manageRapidViewsClient.loginAs("test", "test");
        Response<RapidViews> response = manageRapidViewsClient.getListAndConfig();

        storeResponse("ViewsListNonAdmin", response, "manageviews");
    }

    @Test
    public void getViewBoardsAndConfigWithNoPermissions()
    {
        // The account must exist before loginAs can use it, so it is created first. The login
        // below passes the same string as both username and password.
        userController.createReadOnlyUser("readonly");
        manageRapidViewsClient.loginAs("readonly", "readonly");

        Response<RapidViews> response = manageRapidViewsClient.getListAndConfig();

        storeResponse("ViewsListAndConfigReadOnly", response, "manageviews");
    }
}
