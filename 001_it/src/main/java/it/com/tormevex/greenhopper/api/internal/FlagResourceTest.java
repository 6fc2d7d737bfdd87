/*
 * Integration tests for the flag REST resource, run against issue data restored from an archive.
 * Each test sends a flag or unflag request through FlagClient and checks the status with assertOk.
 * It then fetches each affected issue through IssueClient, using the toIssue function, and checks
 * it with one of three Hamcrest matchers: the flagged field value, a comment with a given body, or
 * an empty comment list. The two comment tests mix keys that differ in which permissions apply and
 * expect a partial failure, meaning an OK status that still carries a non-empty error collection.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.FlagClient;
import com.atlassian.functest.greenhopper.rest.internal.model.FlagRequest;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;

/**
 * Every key below must exist in this archive with the flag and comment state the assertions
 * assume; changing a key needs matching data in it.
 */
@Restore ("issue-flag-and-comment-data.zip")
public class FlagResourceTest extends AbstractGreenHopperRestTest
{
    // Keys flagged by testFlagIssues and then read back; the test passes only if each ends with a
    // non-null flagged field value. NC-7 also appears in testFlagIssuesAndAddComment, as a key
    // that can be flagged but not commented on.
    private static final ImmutableSet<String> FLAGGABLE_ISSUE_KEYS = ImmutableSet.of("SP-6", "SP-7", "NC-7");
    // The restored data has these issues flagged. testUnflagIssues clears them and then reads
    // back this set.
    private static final ImmutableSet<String> UNFLAGGABLE_ISSUE_KEYS = ImmutableSet.of("SP-9", "SP-10", "NC-9", "NC-10");

    // Both clients are rebuilt before every test from the same environment data, so they address
    // the same instance.
    private FlagClient flagClient;
    private IssueClient issueClient;

    @Override
    @Before
    public void prepare ()
    {
        issueClient = new IssueClient(getEnvironmentData());
        flagClient = new FlagClient (getEnvironmentData());
    }

    @Test
    public void testFlagIssues ()
    {
        // assertOk fails the test on a non-OK status and otherwise returns the parsed response
        // entity; a null error collection here means the server reported nothing wrong.
        final ErrorCollection errorCollection = assertOk(flagClient.flag(FLAGGABLE_ISSUE_KEYS));
        assertThat ("ErrorCollection is empty", errorCollection, Matchers.<ErrorCollection>nullValue());
        // Collections2.transform returns a lazy view, so each issue is fetched only when everyItem
        // iterates it, which is after the flag call has finished.
        final Collection<Issue> issues = Collections2.transform(FLAGGABLE_ISSUE_KEYS, toIssue());
        assertThat ("Flagged field is not empty", issues, everyItem(new FlaggedFieldValueMatcher(notNullValue())));
    }

    @Test
    public void testUnflagIssues ()
    {
        final ErrorCollection errorCollection = assertOk(flagClient.unflag(UNFLAGGABLE_ISSUE_KEYS));
        assertThat ("ErrorCollection is empty", errorCollection, Matchers.<ErrorCollection>nullValue());
        // This reads back the keys that were unflagged, so it passes only if those issues hold no
        // flag value after this call.
        final Collection<Issue> issues = Collections2.transform(UNFLAGGABLE_ISSUE_KEYS, toIssue());
        assertThat ("Flagged field is empty", issues, everyItem (new FlaggedFieldValueMatcher(nullValue())));
    }

    @Test
    public void testFlagIssuesAndAddComment ()
    {
        final List<String> flaggableAndCommentableIssueKeys = Lists.newArrayList ("SP-6", "SP-7");
        final List<String> flaggableAndNotCommentableIssueKeys = Lists.newArrayList ("NC-6", "NC-7");
        final List<String> notFlaggableIssueKeys = Lists.newArrayList ("NE-6", "NE-7");
        // The three groups are merged into one set so a single request covers all six keys;
        // HashSet order is unspecified, so the assertions must not depend on the order in which
        // the server handles them.
        final Set<String> issueKeys = Sets.newHashSet (Iterables.concat(
                flaggableAndCommentableIssueKeys, flaggableAndNotCommentableIssueKeys, notFlaggableIssueKeys));

        final FlagRequest flagRequest = new FlagRequest();
        flagRequest.issueKeys = issueKeys;
        flagRequest.flag = true;
        flagRequest.comment = "This is a comment to explain why this issue is flagged";

        //this can return ok and error collection!
        final ErrorCollection errorCollection = assertOk(flagClient.flag(flagRequest));
        // The NC keys cannot take comments and the NE keys cannot be flagged, so errors must come
        // back in the body even though the status is OK; a null collection here would throw before
        // the assertion.
        assertThat (Boolean.valueOf(errorCollection.hasAnyErrors()), is(true));

        //the expectation is that it will flag all the issues, even if it cant add a comment
        final Iterable<Issue> expectedFlaggedIssues = Iterables.transform(
                Iterables.concat(flaggableAndCommentableIssueKeys, flaggableAndNotCommentableIssueKeys),
                toIssue()
        );
        assertThat (expectedFlaggedIssues, everyItem (new FlaggedFieldValueMatcher(notNullValue())));

        //the expectation is that it will comment on the issues where the add comment and flag permissions were given.
        final Iterable<Issue> expectedCommentedIssues = Iterables.transform(
                flaggableAndCommentableIssueKeys, toIssue());
        // CommentMatcher compares each comment body with the exact request text, so any change to
        // the comment string is checked end to end.
        assertThat(expectedCommentedIssues, everyItem(CommentMatcher.hasComment(flagRequest.comment)));

        //do not add comments for issues that at least one of the permissions was missing (flag, add comments).
        final Iterable<Issue> expectedUncommentedIssues = Iterables.transform(
                Iterables.concat(flaggableAndNotCommentableIssueKeys, notFlaggableIssueKeys), toIssue());
        assertThat (expectedUncommentedIssues, everyItem(NoCommentMatcher.hasNoComment()));

        //if flag permission is missing then do not flag the issue.
        final Iterable<Issue> expectedUnflaggedIssues = Iterables.transform(notFlaggableIssueKeys, toIssue());
        // NE-6 and NE-7 must still have a null flagged field, showing the server skipped them
        // rather than failing the whole request.
        assertThat(expectedUnflaggedIssues, everyItem(new FlaggedFieldValueMatcher(nullValue())));
    }

    @Test
    public void testUnflagIssuesAndAddComment ()
    {
        final List<String> unflaggableAndCommentableIssueKeys = Lists.newArrayList ("SP-9", "SP-10");
        final List<String> unflaggableAndNotCommentableIssueKeys = Lists.newArrayList ("NC-9", "NC-10");
        // Only one key is in this group; NE-10 must already carry a flag in the restored data,
        // because the last assertion expects it to still be flagged.
        final List<String> issueKeysThatCannotBeUnflagged = Lists.newArrayList("NE-10");
        final Set<String> issueKeys = Sets.newHashSet (Iterables.concat(
                unflaggableAndCommentableIssueKeys, unflaggableAndNotCommentableIssueKeys, issueKeysThatCannotBeUnflagged));

        final FlagRequest flagRequest = new FlagRequest();
        flagRequest.issueKeys = issueKeys;
        flagRequest.flag = false;
        flagRequest.comment = "This is a comment to explain why this issue is unflagged";

        //this can return ok and error collection!
        final ErrorCollection errorCollection = assertOk(flagClient.flag(flagRequest));
        assertThat (Boolean.valueOf(errorCollection.hasAnyErrors()), is(true));

        //the expectation is that it will unflag all the issues, even if it cant add a comment
        final Iterable<Issue> expectedUnflaggedIssues = Iterables.transform(
                Iterables.concat(unflaggableAndCommentableIssueKeys, unflaggableAndNotCommentableIssueKeys),
                toIssue());
        assertThat (expectedUnflaggedIssues, everyItem(new FlaggedFieldValueMatcher(nullValue())));

        //the expectation is that it will comment on the issues where the add comment and flag permissions were given.
        final Iterable<Issue> expectedCommentedIssues = Iterables.transform(unflaggableAndCommentableIssueKeys, toIssue());
        assertThat(expectedCommentedIssues, everyItem(CommentMatcher.hasComment(flagRequest.comment)));

        //do not add comments for issues that at least one of the permissions was missing (flag, add comments).
        final Iterable<Issue> expectedUncommentedIssues = Iterables.transform(
                Iterables.concat(unflaggableAndNotCommentableIssueKeys, issueKeysThatCannotBeUnflagged), toIssue());
        assertThat(expectedUncommentedIssues, everyItem (NoCommentMatcher.hasNoComment()));

        //if flag permission is missing then do not unflag the issue.
        final Iterable<Issue> expectedFlaggedIssues = Iterables.transform(issueKeysThatCannotBeUnflagged, toIssue());
        assertThat (expectedFlaggedIssues, everyItem (new FlaggedFieldValueMatcher(notNullValue())));
    }

    // Returns a new function on each call. It reads the issueClient field when apply runs, so it
    // works only after prepare has set that field, and every apply fetches the issue for the given
    // key again.
    private Function<String, Issue> toIssue ()
    {
        return new Function<String, Issue>()
        {
            @Override
            public Issue apply (String key)
            {
                return issueClient.get(key);
            }
        };
    }

    // Reads the flag value from the issue's fields under customfield_10000 and passes it to the
    // delegate, so notNullValue tests for flagged and nullValue for not flagged. An item that is
    // not an Issue never matches.
    private static class FlaggedFieldValueMatcher extends BaseMatcher<Issue>
    {
        private final Matcher<?> delegateMatcher;

        private FlaggedFieldValueMatcher (final Matcher<?> delegateMatcher)
        {
            this.delegateMatcher = delegateMatcher;
        }

        @Override
        public boolean matches (final Object o)
        {
            if (o instanceof Issue)
            {
                final Issue issue = (Issue) o;
                return delegateMatcher.matches(issue.fields.get("customfield_10000"));
            }
            return false;
        }

        @Override
        public void describeTo (final Description description)
        {
            description.appendText("Flagged field value should match ");
            // Appends the delegate's own text, so a failure reads, for example, Flagged field
            // value should match not null.
            delegateMatcher.describeTo(description);
        }
    }

    // Matches an issue when at least one of its comments has a body exactly equal to the expected
    // text; other comments are ignored, so comments already on the issue do not make it fail.
    static class CommentMatcher extends BaseMatcher<Issue>
    {
        private final String expectedComment;

        private CommentMatcher (final String expectedComment)
        {
            this.expectedComment = expectedComment;
        }

        static CommentMatcher hasComment (final String comment)
        {
            return new CommentMatcher(comment);
        }

        @Override
        public boolean matches (final Object item)
        {
            if (item instanceof Issue)
            {
                final Issue issue = (Issue) item;
                // Returns on the first equal body and falls through to false when none match,
                // including when the issue has no comments at all.
                for (Comment comment : issue.fields.comment.getComments())
                    if (comment.body.equals(expectedComment))
                        return true;
            }
            return false;
        }

        @Override
        public void describeTo (final Description description)
        {
            description.appendText("an issue with a comment that says " + expectedComment);
        }
    }

    // Holds no state, so hasNoComment can hand out one shared instance.
    static class NoCommentMatcher extends BaseMatcher<Issue>
    {
        private static final NoCommentMatcher INSTANCE = new NoCommentMatcher();

        private NoCommentMatcher () {}

        static NoCommentMatcher hasNoComment ()
        {
            return INSTANCE;
        }

        @Override
        public boolean matches (final Object item)
        {
            if (item instanceof Issue)
            {
                final Issue issue = (Issue) item;
                // Any comment at all fails this match, not just the flag comment, so the restored
                // issues checked with it must start with no comments.
                return issue.fields.comment.getComments().isEmpty();
            }
            return false;
        }

        @Override
        public void describeTo (final Description description)
        {
            description.appendText("an issue with no comment");
        }
    }
}
