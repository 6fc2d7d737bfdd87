/*
 * Stresses ranking on one board: each operation picks some distinct random issues and ranks them
 * before another random issue of the board through the rank REST client, throwing when the answer
 * is not 200. The board's issue keys and rank field are fetched once, lazily, and shared by all
 * threads.
 */
package com.atlassian.functest.util;

import com.atlassian.functest.greenhopper.rest.api.BoardClient;
import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.RankBefore;
import com.atlassian.functest.greenhopper.rest.api.RankClient;
import com.atlassian.functest.greenhopper.rest.api.bean.BoardConfigJson;
import com.atlassian.functest.greenhopper.rest.api.rank.RankResponse;
import com.atlassian.jira.rest.v2.issue.IssueBean;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Ranks random issues of a board before a random other issue of it, over and over. */
public class RankingExcerciser extends MultiThreadedExcerciser
{
    private final JIRAEnvironmentData environmentData;
    private final long rapidViewId;
    private final int issuesPerOperation;
    /**
     * Volatile and filled once under the issueKeys lock; rankFieldId is written before issueKeys,
     * so a non-null key list means the field id is already set.
     */
    private volatile List<String> issueKeys;
    private volatile Long rankFieldId;

    public RankingExcerciser(JIRAEnvironmentData environmentData, Long rapidViewId, RandomProvider randomProvider, int issuesPerOperation)
    {
        super(randomProvider);
        this.environmentData = environmentData;
        this.rapidViewId = rapidViewId;
        this.issuesPerOperation = issuesPerOperation;
    }

    @Override
    protected void doOperation(Random random)
    {
        final List<String> keys = issueKeys();
        final List<String> toRank = new ArrayList<>();
        // At most size minus one issues are picked, so at least one is left for the target and the
        // loop below ends; with 15 keys and issuesPerOperation 20 it stops at 14 distinct keys.
        while (toRank.size() < Math.min(issuesPerOperation, keys.size() - 1))
        {
            final String key = keys.get(random.nextInt(keys.size()));
            // Repeated draws are skipped, so the picked issues are distinct.
            if (!toRank.contains(key))
            {
                toRank.add(key);
            }
        }
        String target;
        // Draws again until the target is not among the issues being ranked.
        do
        {
            target = keys.get(random.nextInt(keys.size()));
        }
        while (toRank.contains(target));
        final Response<RankResponse> response = new RankClient(environmentData).putRankBefore(
                new RankBefore().customFieldId(rankFieldId).issueKeys(toRank.toArray(new String[0])).rankBeforeKey(target));
        if (response.statusCode != 200)
        {
            throw new IllegalStateException("Rank failed: " + response);
        }
    }

    /** The board's issues and rank field, read once. */
    private synchronized List<String> issueKeys()
    {
        if (issueKeys == null)
        {
            final BoardClient boardClient = new BoardClient(environmentData);
            final BoardConfigJson config = boardClient.getConfiguration(rapidViewId).body;
            final SearchResultsBean issues = boardClient.getIssues(rapidViewId, PageQueryParams.all()).body;
            // Fewer than two issues leave nothing to rank against, so setup fails here; issueKeys
            // stays null, so each later call tries again.
            if (config == null || issues == null || issues.issues.size() < 2)
            {
                throw new IllegalStateException("Board " + rapidViewId + " has too few issues to rank");
            }
            rankFieldId = config.getRanking().getRankCustomFieldId();
            final List<String> keys = new ArrayList<>();
            for (IssueBean issue : issues.issues)
            {
                keys.add(issue.getKey());
            }
            issueKeys = keys;
        }
        return issueKeys;
    }
}
