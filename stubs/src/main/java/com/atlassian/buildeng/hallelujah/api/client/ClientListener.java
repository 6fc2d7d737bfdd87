/*
 * Replacement, written for this suite, of the distributed runner's client listener (outside code
 * that no registry serves): told of each test case a client runs.
 */
package com.atlassian.buildeng.hallelujah.api.client;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;

public interface ClientListener
{
    void testStarted(TestCaseName name);

    void testFinished(TestCaseResult result);

    /** The queue is empty: the client takes no more test cases. */
    void runFinished();
}
