/*
 * Ranks issues by sending a RankModel as a JSON PUT to the rank path under gh(), and reads the
 * host's reply into the same RankModel type that was sent.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.board.RankModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Ranking issues: {base}/rest/greenhopper/1.0/rank. */
public class RankClient extends GreenHopperRestClient<RankClient>
{
    @Inject
    public RankClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<RankModel> rank(RankModel model)
    {
        return put(gh().path("rank"), model, RankModel.class);
    }
}
