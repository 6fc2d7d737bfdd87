/*
 * Replacement, written for this suite, of the func-test framework's backdoor, which widens the
 * test-kit one (outside code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework.backdoor;

public interface Backdoor extends com.atlassian.jira.testkit.client.Backdoor
{
}
