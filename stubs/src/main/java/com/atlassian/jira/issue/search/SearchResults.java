/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

/** One page of the issues a search found. */
public class SearchResults
{
    private final List<Issue> issues;

    public SearchResults(List<Issue> issues)
    {
        this.issues = issues;
    }

    public List<Issue> getIssues()
    {
        return issues;
    }
}
