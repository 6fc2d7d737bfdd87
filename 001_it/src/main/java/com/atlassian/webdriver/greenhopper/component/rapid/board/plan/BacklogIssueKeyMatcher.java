/*
 * A Hamcrest matcher that accepts a plan mode issue whose key equals the given one exactly, for
 * assertions over issue lists.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a plan mode issue by its key.
 */
public class BacklogIssueKeyMatcher extends TypeSafeMatcher<BacklogIssue>
{
    private final String issueKey;

    public BacklogIssueKeyMatcher(String issueKey)
    {
        this.issueKey = issueKey;
    }

    @Override
    protected boolean matchesSafely(BacklogIssue issue)
    {
        // TypeSafeMatcher rejects null and other types before this runs, so issue is never null
        // here.
        return issueKey.equals(issue.getKey());
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("an issue with key ").appendValue(issueKey);
    }
}
