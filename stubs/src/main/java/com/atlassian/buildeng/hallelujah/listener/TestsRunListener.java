/*
 * Replacement, written for this suite, of the distributed runner's tests-run listener (outside code
 * that no registry serves): prints each test case the client ran and, at the end, how many.
 */
package com.atlassian.buildeng.hallelujah.listener;

import com.atlassian.buildeng.hallelujah.api.client.ClientListener;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;

import java.util.EnumMap;
import java.util.Map;

public class TestsRunListener implements ClientListener
{
    private final Map<TestCaseResult.Outcome, Integer> counts = new EnumMap<>(TestCaseResult.Outcome.class);

    @Override
    public void testStarted(TestCaseName name)
    {
        System.out.println("[hallelujah client] running " + name);
    }

    @Override
    public void testFinished(TestCaseResult result)
    {
        counts.merge(result.outcome, 1, Integer::sum);
        System.out.println("[hallelujah client] " + result);
    }

    @Override
    public void runFinished()
    {
        final int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        System.out.println("[hallelujah client] ran " + total + " test cases: " + counts);
    }
}
