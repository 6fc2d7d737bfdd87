/*
 * Reads the current user's board configuration and reads or writes the quick edit settings; the
 * write answers with a QuickEditSettings body.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.board.QuickEditSettings;
import com.atlassian.functest.greenhopper.rest.internal.model.board.UserConfigModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import javax.inject.Inject;

/** The current user's settings: {base}/rest/greenhopper/1.0/userData. */
public class UserDataClient extends GreenHopperRestClient<UserDataClient>
{
    @Inject
    public UserDataClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<UserConfigModel> getUserConfig()
    {
        return get(gh().path("userData").path("userConfig"), UserConfigModel.class);
    }

    public Response<QuickEditSettings> getQuickEditSettings()
    {
        return get(gh().path("userData").path("quickEdit"), QuickEditSettings.class);
    }

    public Response<QuickEditSettings> putQuickEditSettings(String issueTypeId, List<String> fields, boolean useQuickForm)
    {
        // ImmutableMap.of throws NullPointerException for a null issueTypeId or fields list before
        // any request; the boolean is boxed into the map.
        return put(gh().path("userData").path("quickEdit"),
                ImmutableMap.of("issueTypeId", issueTypeId, "fields", fields, "useQuickForm", useQuickForm), QuickEditSettings.class);
    }
}
