/*
 * Captures the user-config REST response from an instance restored from the test-data backup, once
 * with the client's starting login and once as a newly created read-only account. Each response is
 * stored under its own name with the "userconfig" tag.
 */
package com.atlassian.rest.response.UserConfig;

import com.atlassian.functest.greenhopper.UserController;
import com.atlassian.functest.greenhopper.rest.internal.client.UserDataClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.UserConfigModel;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("Duplicates")
@RestoreOnce("test-data.zip")
public class UserConfig extends AbstractRestResponseGenerator {

    private UserDataClient userDataClient;
    private UserController userController;

    @Before
    public void setup(){
        // Both helpers are built before each test from the inherited environment data.
        userDataClient = new UserDataClient(getEnvironmentData());
        userController = new UserController(getEnvironmentData());
    }

    @Test
    public void getConfig(){
        Response<UserConfigModel> response = userDataClient.getUserConfig();
        storeResponse("UserConfig", response, "userconfig");
    }

    @Test
    public void getNoPermissionsConfig(){
        // The account must exist before loginAs runs, and the login then uses the same string as
        // both name and password.
        userController.createReadOnlyUser("readonly");
        userDataClient.loginAs("readonly", "readonly");
        Response<UserConfigModel> response = userDataClient.getUserConfig();
        storeResponse("ReadonlyUserConfig", response, "userconfig");
    }

}
