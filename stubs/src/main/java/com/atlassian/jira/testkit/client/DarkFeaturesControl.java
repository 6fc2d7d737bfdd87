/*
 * Replacement, written for this suite, of the test-kit client's dark-feature control (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

public interface DarkFeaturesControl
{
    boolean isGlobalEnabled(String feature);
}
