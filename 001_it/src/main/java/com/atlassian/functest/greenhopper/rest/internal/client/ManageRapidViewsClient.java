package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEntries;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViews;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** The manage-boards page's lists: {base}/rest/greenhopper/1.0/rapidviews. */
public class ManageRapidViewsClient extends GreenHopperRestClient<ManageRapidViewsClient>
{
    @Inject
    public ManageRapidViewsClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Every board the user can see, by name. */
    public Response<RapidViews> getList()
    {
        // Reads the same RapidViews model as getListAndConfig, from a different path.
        return get(gh().path("rapidviews").path("list"), RapidViews.class);
    }

    /** The boards whose name contains the query. */
    public Response<RapidViews> getListWithQuery(String query)
    {
        // Jersey encodes the query for the URL, so "my board" goes as "my%20board".
        return get(gh().path("rapidviews").path("list").queryParam("query", query), RapidViews.class);
    }

    /** The boards with what the page needs to show them: permissions and owners. */
    public Response<RapidViews> getListAndConfig()
    {
        return get(gh().path("rapidviews").path("viewsData"), RapidViews.class);
    }

    /** The boards that show the project's issues. */
    public Response<RapidViewEntries> getListByProject(String projectKey)
    {
        // This path answers RapidViewEntries, not the RapidViews of the other lists.
        return get(gh().path("rapidviews").path("byProject").queryParam("projectKey", projectKey), RapidViewEntries.class);
    }
}
