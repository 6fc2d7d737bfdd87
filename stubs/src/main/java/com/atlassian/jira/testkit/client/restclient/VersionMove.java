/*
 * Replacement, written for this suite, of the test-kit client's request that moves a version after another one or to a position (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import java.net.URI;

public class VersionMove
{
    public URI after;

    public VersionMove after(URI after)
    {
        this.after = after;
        return this;
    }
}
