/*
 * Replacement, written for this suite, of the func-test framework's view of the host under test
 * (outside code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.webtests.util;

public interface JIRAEnvironmentData extends com.atlassian.jira.testkit.client.JIRAEnvironmentData
{
}
