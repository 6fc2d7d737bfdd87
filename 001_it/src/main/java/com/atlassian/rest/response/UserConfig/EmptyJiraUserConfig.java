/*
 * Captures the user-config REST response from an instance restored from an empty-data backup, once
 * with the client's starting login and once after logging in as the "test" account. Each response
 * is stored under its own name with the "userconfig" tag through the inherited storeResponse.
 */
package com.atlassian.rest.response.UserConfig;

import com.atlassian.functest.greenhopper.rest.internal.client.UserDataClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.UserConfigModel;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("Duplicates")
@RestoreOnce("empty-jira.zip")
public class EmptyJiraUserConfig extends AbstractRestResponseGenerator{

    private UserDataClient userDataClient;

    @Before
    public void setup(){
        userDataClient = new UserDataClient(getEnvironmentData());
    }

    @Test
    public void getConfigWithNoPermissions(){
        // Logging in first makes the stored response reflect this account instead of the client's
        // starting login.
        userDataClient.loginAs("test", "test");
        Response<UserConfigModel> response = userDataClient.getUserConfig();
        storeResponse("UserConfigNonAdminEmptyJira", response, "userconfig");
    }

    @Test
    public void getConfig(){
        Response<UserConfigModel> response = userDataClient.getUserConfig();
        storeResponse("UserConfigEmptyJira", response, "userconfig");
    }


}
