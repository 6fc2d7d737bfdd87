/*
 * Moves issues to the backlog with one POST through the public agile resource.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import javax.inject.Inject;

/** The public backlog resource: POST {base}/rest/agile/1.0/backlog/issue {"issues":[keys or ids]} -> 204. */
public class BacklogClient extends AbstractAgileClient<BacklogClient>
{
    @Inject
    public BacklogClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> moveIssuesToBacklog(List<String> issues)
    {
        // The list is sent as the issues array in the order given; a null list makes ImmutableMap
        // throw before any request.
        return toResponse(() -> post(agileResource().path("backlog").path("issue"), ImmutableMap.of("issues", issues)));
    }
}
