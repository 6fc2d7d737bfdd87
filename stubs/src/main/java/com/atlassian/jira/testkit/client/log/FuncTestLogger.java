/*
 * Replacement, written for this suite, of the test-kit client's test logger (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.log;

public interface FuncTestLogger
{
    void log(Object logData);
}
