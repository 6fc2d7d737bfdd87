/*
 * Hamcrest matcher that picks out a board data issue by comparing its key with the expected key,
 * case-sensitively.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/** An issue of a board's data, by key. */
public class IssueKeyMatcher extends TypeSafeMatcher<RapidBoardIssue>
{
    private final String key;

    public IssueKeyMatcher(String key)
    {
        this.key = key;
    }

    @Override
    protected boolean matchesSafely(RapidBoardIssue issue)
    {
        // Calling equals on the expected key means an issue whose key is null simply fails to
        // match.
        return key.equals(issue.key);
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("an issue with key ").appendValue(key);
    }
}
