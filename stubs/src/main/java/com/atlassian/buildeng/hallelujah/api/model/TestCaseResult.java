/*
 * Part of the replacement, written for this suite, of the distributed runner (outside code that no
 * registry serves): the outcome of one test case as a client sends it back to the server.
 */
package com.atlassian.buildeng.hallelujah.api.model;

public class TestCaseResult
{
    public enum Outcome { PASSED, FAILED, ERROR }

    public final TestCaseName name;
    public final Outcome outcome;
    /** Message and stack trace of the first failure, as text; null when the case passed. */
    public final String message;
    public final String trace;
    public final String client;
    public final long durationMillis;

    public TestCaseResult(TestCaseName name, Outcome outcome, String message, String trace, String client, long durationMillis)
    {
        this.name = name;
        this.outcome = outcome;
        this.message = message;
        this.trace = trace;
        this.client = client;
        this.durationMillis = durationMillis;
    }

    @Override
    public String toString()
    {
        return outcome + " " + name + " (" + durationMillis + " ms, client " + client + ")"
                + (message == null ? "" : ": " + message);
    }
}
