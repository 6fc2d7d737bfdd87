package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.api.rank.RankResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintRankRequest;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Moving issues into a sprint with a rank: {base}/rest/greenhopper/1.0/sprint/rank. */
public class SprintRankClient extends GreenHopperRestClient<SprintRankClient>
{
    @Inject
    public SprintRankClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Answers one change per moved issue, with the errors of those that could not be moved. */
    public Response<RankResponse> updateSprintAndRank(SprintRankRequest request)
    {
        // The path names no sprint or board, so the request itself must carry them.
        return put(gh().path("sprint").path("rank"), request, RankResponse.class);
    }
}
