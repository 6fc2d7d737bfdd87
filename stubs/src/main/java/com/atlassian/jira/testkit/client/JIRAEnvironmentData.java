/*
 * Replacement, written for this suite, of the test-kit client's view of the host under test
 * (outside code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import java.net.URL;

public interface JIRAEnvironmentData
{
    /** The host's base URL, context path included, without a trailing slash. */
    URL getBaseUrl();

    String getAdminUsername();

    String getAdminPassword();
}
