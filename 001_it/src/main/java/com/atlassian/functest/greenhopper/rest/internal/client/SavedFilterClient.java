/*
 * Queries the saved filter picker with a search text and returns the list model without checking
 * the status.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.SavedFilterListModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** The saved filter picker: {base}/rest/greenhopper/1.0/savedfilter/list. */
public class SavedFilterClient extends GreenHopperRestClient<SavedFilterClient>
{
    @Inject
    public SavedFilterClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<SavedFilterListModel> getModel(String query)
    {
        // The query text is handed to Jersey's queryParam, which encodes it as a query value.
        return get(gh().path("savedfilter").path("list").queryParam("query", query), SavedFilterListModel.class);
    }
}
