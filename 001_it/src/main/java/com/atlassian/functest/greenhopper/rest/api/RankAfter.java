/*
 * Builds the request body for ranking issues after another issue. Callers set keys or ids for the
 * moved issues and for the target, plus an optional rank field, through chained setters, and
 * RankClient sends it.
 */
package com.atlassian.functest.greenhopper.rest.api;

import java.util.Arrays;
import java.util.List;

/** The body of a rank-after call: {"issueKeys"|"issueIds", "rankAfterKey"|"rankAfterId", "customFieldId"}. */
public class RankAfter
{
    private List<String> issueKeys;
    private List<Long> issueIds;
    private String rankAfterKey;
    private Long rankAfterId;
    private Long customFieldId;

    public RankAfter issueKeys(String... issueKeys)
    {
        // The list wraps the given array, so each call replaces earlier keys rather than adding to
        // them.
        this.issueKeys = Arrays.asList(issueKeys);
        return this;
    }

    public RankAfter issueIds(Long... issueIds)
    {
        this.issueIds = Arrays.asList(issueIds);
        return this;
    }

    public RankAfter rankAfterKey(String rankAfterKey)
    {
        this.rankAfterKey = rankAfterKey;
        return this;
    }

    public RankAfter rankAfterId(Long rankAfterId)
    {
        this.rankAfterId = rankAfterId;
        return this;
    }

    public RankAfter customFieldId(Long customFieldId)
    {
        this.customFieldId = customFieldId;
        return this;
    }
}
