/*
 * Sends rank-before and rank-after requests for one rank field through the rank client, and turns
 * any refusal into a failed assertion.
 */
package com.atlassian.functest.greenhopper.dsl;

import com.atlassian.functest.greenhopper.rest.api.RankAfter;
import com.atlassian.functest.greenhopper.rest.api.RankBefore;
import com.atlassian.functest.greenhopper.rest.api.RankClient;
import com.atlassian.functest.greenhopper.rest.api.rank.RankResponse;
import com.atlassian.jira.testkit.client.restclient.Response;

import java.util.List;

import org.junit.Assert;

/** Ranks issues on the host by one rank field, and fails the test when a rank is refused. */
public class RankingDSL
{
    private final Long rankCustomFieldId;
    private final RankClient rankClient;

    public RankingDSL(Long rankCustomFieldId, RankClient rankClient)
    {
        this.rankCustomFieldId = rankCustomFieldId;
        this.rankClient = rankClient;
    }

    public void rankBefore(List<String> issueKeys, String beforeKey)
    {
        // The keys are copied into the request as an array; the list itself is left as it is.
        check(rankClient.putRankBefore(new RankBefore().customFieldId(rankCustomFieldId)
                .issueKeys(issueKeys.toArray(new String[0])).rankBeforeKey(beforeKey)));
    }

    public void rankAfter(List<String> issueKeys, String afterKey)
    {
        check(rankClient.putRankAfter(new RankAfter().customFieldId(rankCustomFieldId)
                .issueKeys(issueKeys.toArray(new String[0])).rankAfterKey(afterKey)));
    }

    private static void check(Response<RankResponse> response)
    {
        // A status other than 200 fails here, before the body is read.
        Assert.assertEquals("Rank refused: " + response, 200, response.statusCode);
        // A 200 can still carry a failure for single issues: each change must have a null or empty
        // errors list, else the test fails naming the issue key.
        for (RankResponse.RankableChange change : response.body.rankableChanges)
        {
            Assert.assertTrue("Rank of " + change.key + " failed: " + change.errors, change.errors == null || change.errors.isEmpty());
        }
    }
}
