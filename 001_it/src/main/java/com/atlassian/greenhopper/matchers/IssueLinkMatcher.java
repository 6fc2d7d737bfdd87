/*
 * Hamcrest matcher that searches an issue's raw issuelinks field for a link of a named type whose
 * other end is a given issue key, on the outward or inward side. The two factories fix the
 * direction, and describeTo words it.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.jira.testkit.client.restclient.Issue;

import java.util.List;
import java.util.Map;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/** An issue that has a link of the given type to (outward) or from (inward) the given issue. */
public class IssueLinkMatcher extends TypeSafeMatcher<Issue>
{
    private final String linkTypeName;
    private final String issueKey;
    private final boolean outward;

    private IssueLinkMatcher(String linkTypeName, String issueKey, boolean outward)
    {
        this.linkTypeName = linkTypeName;
        this.issueKey = issueKey;
        this.outward = outward;
    }

    public static Matcher<Issue> hasOutwardIssueLink(String linkTypeName, String issueKey)
    {
        return new IssueLinkMatcher(linkTypeName, issueKey, true);
    }

    public static Matcher<Issue> hasInwardIssueLink(String linkTypeName, String issueKey)
    {
        return new IssueLinkMatcher(linkTypeName, issueKey, false);
    }

    /** The links as the host's issue JSON gives them: [{"type":{"name"},"outwardIssue":{"key"}}|{"inwardIssue":{"key"}}]. */
    @Override
    protected boolean matchesSafely(Issue issue)
    {
        // Missing fields, or an issuelinks value that is not a list, make the match fail rather
        // than throw.
        final Object links = issue.fields == null ? null : issue.fields.get("issuelinks");
        if (!(links instanceof List))
        {
            return false;
        }
        for (Object link : (List<?>) links)
        {
            final Map<?, ?> linkMap = (Map<?, ?>) link;
            final Object type = linkMap.get("type");
            // Only the side chosen by the direction is read: {type:{name:Blocks},
            // inwardIssue:{key:A-1}} matches hasInwardIssueLink("Blocks", "A-1") but gives null,
            // and is skipped, for the outward matcher.
            final Object other = linkMap.get(outward ? "outwardIssue" : "inwardIssue");
            // Type name and key must sit in the same entry; a type match in one link and a key
            // match in another do not combine.
            if (type instanceof Map && other instanceof Map && linkTypeName.equals(((Map<?, ?>) type).get("name"))
                    && issueKey.equals(((Map<?, ?>) other).get("key")))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("an issue with an " + (outward ? "outward" : "inward") + " link ").appendValue(linkTypeName)
                .appendText(outward ? " to " : " from ").appendValue(issueKey);
    }
}
