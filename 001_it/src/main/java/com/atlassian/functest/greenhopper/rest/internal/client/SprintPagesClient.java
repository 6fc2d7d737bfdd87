/*
 * Links a wiki page to a sprint by posting its id and title, expecting only a status back.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Wiki pages linked to a sprint: {base}/rest/greenhopper/1.0/integration/sprint/{sprintId}/pages. */
public class SprintPagesClient extends GreenHopperRestClient<SprintPagesClient>
{
    @Inject
    public SprintPagesClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> linkPage(Long sprintId, LinkPageToSprintModel model)
    {
        return post(gh().path("integration").path("sprint").path(String.valueOf(sprintId)).path("pages"), model, Void.class);
    }

    /**
     * The request body for linkPage; there is no constructor or builder, so callers set both
     * public fields directly.
     */
    public static class LinkPageToSprintModel
    {
        public String pageId;
        public String pageTitle;
    }
}
