/*
 * Sends RankBefore and RankAfter bodies to the boards plug-in's rank resource with PUT and decodes
 * the reply as a RankResponse. The two calls differ only in the last path segment, before or
 * after.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.functest.greenhopper.rest.api.rank.RankResponse;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** The rank resource for other plug-ins, {base}/rest/greenhopper/1.0/api/rank: PUT before|after -> the rank changes. */
public class RankClient extends AbstractAgileClient<RankClient>
{
    @Inject
    public RankClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<RankResponse> putRankBefore(RankBefore rankBefore)
    {
        return toResponse(() -> put(greenhopperResource().path("api").path("rank").path("before"), rankBefore), RankResponse.class);
    }

    /**
     * The after path takes a RankAfter, whose target is set through rankAfterKey or rankAfterId.
     */
    public Response<RankResponse> putRankAfter(RankAfter rankAfter)
    {
        return toResponse(() -> put(greenhopperResource().path("api").path("rank").path("after"), rankAfter), RankResponse.class);
    }
}
