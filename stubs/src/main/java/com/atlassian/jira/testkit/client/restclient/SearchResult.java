/*
 * Replacement, written for this suite, of the test-kit client's issue search result (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

public class SearchResult
{
    public Integer startAt;
    public Integer maxResults;
    public Integer total;
    public List<Issue> issues;
}
