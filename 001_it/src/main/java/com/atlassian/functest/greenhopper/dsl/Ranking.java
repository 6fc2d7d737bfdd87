package com.atlassian.functest.greenhopper.dsl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Assert;

/**
 * The order of a board's issues as the test expects it: every rank is sent to the host and
 * applied to this order too, so the two can be compared at the end.
 */
public class Ranking
{
    private final RankingDSL dsl;
    /**
     * Mirrors the host's order. It changes only after RankingDSL has asserted that the host
     * accepted the rank.
     */
    private final List<String> order;

    public Ranking(RankingDSL dsl, Iterable<String> issueKeys)
    {
        this.dsl = dsl;
        this.order = Lists.newArrayList(issueKeys);
    }

    public Ranking rankFirstAfterLast()
    {
        // Needs at least one issue, since get(0) throws on an empty order. With one issue, the
        // issue is its own target and nothing is ranked.
        return rankAfter(List.of(order.get(0)), order.get(order.size() - 1));
    }

    public Ranking rankLastBeforeFirst()
    {
        return rankBefore(List.of(order.get(order.size() - 1)), order.get(0));
    }

    /** The issues at these positions go after the last issue. */
    public Ranking rankIssuesAfterLast(int... indexes)
    {
        return rankAfter(keysAt(indexes), order.get(order.size() - 1));
    }

    /** The issues at these positions go before the last issue. */
    public Ranking rankIssuesBeforeLast(int... indexes)
    {
        return rankBefore(keysAt(indexes), order.get(order.size() - 1));
    }

    /** One or two random issues go before or after another random issue. */
    public Ranking doRandomRank(Random random)
    {
        final List<String> issues = new ArrayList<>();
        // One or two issues, but never all of them, so a target outside the set is left. With 2
        // issues the count is always 1.
        final int count = Math.min(1 + random.nextInt(2), order.size() - 1);
        // Draws again until the keys are distinct; they keep the order they were drawn in.
        while (issues.size() < count)
        {
            final String key = order.get(random.nextInt(order.size()));
            if (!issues.contains(key))
            {
                issues.add(key);
            }
        }
        String target;
        do
        {
            target = order.get(random.nextInt(order.size()));
        }
        while (issues.contains(target));
        return random.nextBoolean() ? rankBefore(issues, target) : rankAfter(issues, target);
    }

    /**
     * Compares the whole list, so an extra, missing or misplaced issue fails.
     */
    public void assertEquals(Iterable<String> actualOrder)
    {
        Assert.assertEquals(order, Lists.newArrayList(actualOrder));
    }

    private List<String> keysAt(int... indexes)
    {
        final List<String> keys = new ArrayList<>();
        for (int index : indexes)
        {
            keys.add(order.get(index));
        }
        return keys;
    }

    private Ranking rankBefore(List<String> issues, String target)
    {
        // Ranking an issue against itself is skipped for both the host and the mirror, so the two
        // stay alike.
        if (issues.contains(target))
        {
            return this;
        }
        dsl.rankBefore(issues, target);
        // Removed first, so the target's index is read after the moved issues are gone. They land
        // in the given order: in [A,B,C,D], ranking [D,A] before C gives [B,D,A,C].
        order.removeAll(issues);
        order.addAll(order.indexOf(target), issues);
        return this;
    }

    private Ranking rankAfter(List<String> issues, String target)
    {
        if (issues.contains(target))
        {
            return this;
        }
        dsl.rankAfter(issues, target);
        order.removeAll(issues);
        // The +1 puts them right after the target: in [A,B,C], ranking [A] after C gives [B,C,A].
        order.addAll(order.indexOf(target) + 1, issues);
        return this;
    }
}
