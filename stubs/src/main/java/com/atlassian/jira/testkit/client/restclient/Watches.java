/*
 * Replacement, written for this suite, of the test-kit client's watchers of an issue (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

public class Watches
{
    public String self;
    public int watchCount;
    public boolean isWatching;
    public List<Issue.User> watchers;
}
