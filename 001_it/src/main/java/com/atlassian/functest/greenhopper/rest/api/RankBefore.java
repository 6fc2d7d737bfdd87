/*
 * Builds the request body for ranking issues before another issue. Callers set keys or ids for the
 * moved issues and for the target, plus an optional rank field, through chained setters, and
 * RankClient sends it.
 */
package com.atlassian.functest.greenhopper.rest.api;

import java.util.Arrays;
import java.util.List;

/** The body of a rank-before call: {"issueKeys"|"issueIds", "rankBeforeKey"|"rankBeforeId", "customFieldId"}. */
public class RankBefore
{
    private List<String> issueKeys;
    private List<Long> issueIds;
    private String rankBeforeKey;
    private Long rankBeforeId;
    private Long customFieldId;

    public RankBefore issueKeys(String... issueKeys)
    {
        // The list wraps the given array, so each call replaces earlier keys rather than adding to
        // them.
        this.issueKeys = Arrays.asList(issueKeys);
        return this;
    }

    public RankBefore issueIds(Long... issueIds)
    {
        this.issueIds = Arrays.asList(issueIds);
        return this;
    }

    public RankBefore rankBeforeKey(String rankBeforeKey)
    {
        this.rankBeforeKey = rankBeforeKey;
        return this;
    }

    public RankBefore rankBeforeId(Long rankBeforeId)
    {
        this.rankBeforeId = rankBeforeId;
        return this;
    }

    public RankBefore customFieldId(Long customFieldId)
    {
        this.customFieldId = customFieldId;
        return this;
    }
}
