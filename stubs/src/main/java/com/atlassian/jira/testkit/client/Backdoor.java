/*
 * Replacement, written for this suite, of the test-kit client's backdoor to the host (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

public interface Backdoor
{
    DarkFeaturesControl darkFeatures();
}
