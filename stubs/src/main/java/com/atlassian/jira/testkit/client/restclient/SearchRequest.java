/*
 * Replacement, written for this suite, of the test-kit client's issue search request (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

public class SearchRequest
{
    public String jql;

    public SearchRequest jql(String jql)
    {
        this.jql = jql;
        return this;
    }
}
