/*
 * Integration tests for the rank service that run inside a live Jira instance, with the runner
 * passing the needed services to the constructor. Before every test the whole issue index is
 * rebuilt so that searches reflect the current ranks. Each rank test loops over every rank field,
 * loads the standard-type issues ordered by that field and checks the starting order of two of
 * them. It then moves one issue as the admin user, checks the outcome with validateResult and
 * asserts that the order has flipped. The tests need at least two standard issues; with no rank
 * fields the loops never run and the tests pass without checking anything.
 */
package it.com.tormevex.greenhopper.service.rank;

import com.atlassian.greenhopper.api.rank.RankChange;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.query.Query;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

/**
 * Test class for {@link com.atlassian.greenhopper.api.rank.RankService}
 */
@RunWith (AtlassianPluginsTestRunner.class)
public class RankServiceTest
{
    private SearchService searchService;
    private RankService rankService;
    private UserManager userManager;
    private LoginService loginService;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private IssueIndexingService issueIndexingService;

    // The runner builds the test with these services, and nothing else assigns the fields.
    public RankServiceTest(SearchService searchService,
            RankService rankService,
            UserManager userManager,
            LoginService loginService,
            JiraAuthenticationContext jiraAuthenticationContext,
            IssueIndexingService issueIndexingService)
    {
        this.searchService = searchService;
        this.rankService = rankService;
        this.userManager = userManager;
        this.loginService = loginService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.issueIndexingService = issueIndexingService;
    }

    // Runs before each test, so ranks changed by an earlier test are seen by the next test's
    // search.
    @Before
    public void reindex() throws IndexException
    {
        issueIndexingService.reIndexAll();
    }

    @Test
    public void testIsRankField()
    {
        // Every field the service reports as a rank field must also pass the service's own
        // isRankField check by numeric id.
        for (CustomField rankField : rankService.getRankFields())
        {
            assertTrue(String.format("Field %s is supposed to be a rank field", rankField.getId()), rankService.isRankField(rankField.getIdAsLong()));
        }
    }

    @Test
    public void testRankLast() throws Exception
    {
        final ApplicationUser user = getUser();
        for (CustomField rankField : rankService.getRankFields())
        {
            final Long rankFieldId = rankField.getIdAsLong();
            final List<Issue> issues = getAllIssuesRankedByField(user, rankFieldId);
            // Search results are in ascending rank order, so index 0 is the top-ranked issue.
            final Issue first = issues.get(0);
            final Issue last = issues.get(issues.size() -1);
            // With only one issue, first and last are the same issue and compare to 0, so this
            // assertion fails.
            assertTrue(rankService.compareIssuePosition(rankFieldId, first, last) < 0);
            // Moving the top issue to the bottom reverses its order against the last issue, so the
            // sign of the comparison goes from negative to positive.
            final ServiceOutcome<RankChange> result = rankService.rankLast(user, rankFieldId, first);
            validateResult(result);
            assertTrue(rankService.compareIssuePosition(rankFieldId, first, last) > 0);
        }
    }

    @Test
    public void testRankFirst() throws Exception
    {
        final ApplicationUser user = getUser();
        for (CustomField rankField : rankService.getRankFields())
        {
            final Long rankFieldId = rankField.getIdAsLong();
            final List<Issue> issues = getAllIssuesRankedByField(user, rankFieldId);
            final Issue first = issues.get(0);
            // Throws IndexOutOfBoundsException if fewer than two standard issues exist.
            final Issue second = issues.get(1);
            assertTrue(rankService.compareIssuePosition(rankFieldId, first, second) < 0);
            // Moving the second issue to the top puts it ahead of the first, which turns the
            // result for (first, second) positive.
            final ServiceOutcome<RankChange> result = rankService.rankFirst(user, rankFieldId, second);
            validateResult(result);
            assertTrue(rankService.compareIssuePosition(rankFieldId, first, second) > 0);
        }
    }

    @Test
    public void testRankAfter() throws Exception
    {
        final ApplicationUser user = getUser();
        for (CustomField rankField : rankService.getRankFields())
        {
            final Long rankFieldId = rankField.getIdAsLong();
            final List<Issue> issues = getAllIssuesRankedByField(user, rankFieldId);
            final Issue first = issues.get(0);
            final Issue second = issues.get(1);
            assertTrue(rankService.compareIssuePosition(rankFieldId, first, second) < 0);
            // The third argument is the issue being moved and the fourth is the reference issue,
            // so first ends up directly after second.
            final ServiceOutcome<RankChange> result = rankService.rankAfter(user, rankFieldId, first, second);
            validateResult(result);
            assertTrue(rankService.compareIssuePosition(rankFieldId, first, second) > 0);
        }
    }

    @Test
    public void testRankBefore() throws Exception
    {
        final ApplicationUser user = getUser();
        for (CustomField rankField : rankService.getRankFields())
        {
            final Long rankFieldId = rankField.getIdAsLong();
            final List<Issue> issues = getAllIssuesRankedByField(user, rankFieldId);
            final Issue first = issues.get(0);
            final Issue second = issues.get(1);
            assertTrue(rankService.compareIssuePosition(rankFieldId, first, second) < 0);
            // Here second is moved in front of first, which gives the same flipped order as the
            // rankAfter test but through the opposite call.
            final ServiceOutcome<RankChange> result = rankService.rankBefore(user, rankFieldId, second, first);
            validateResult(result);
            assertTrue(rankService.compareIssuePosition(rankFieldId, first, second) > 0);
        }
    }

    @Test
    public void testCompareIssues() throws Exception
    {
        final ApplicationUser user = getUser();
        for (CustomField rankField : rankService.getRankFields())
        {
            final Long rankFieldId = rankField.getIdAsLong();
            final List<Issue> issues = getAllIssuesRankedByField(user, rankFieldId);
            final Issue one = issues.get(0);
            final Issue two = issues.get(1);
            final Long oneId = one.getId();
            final Long twoId = two.getId();
            // After one is ranked to the top it must come before two. The checks below compare in
            // both argument orders and compare an issue with itself, which must give 0.
            final ServiceOutcome<RankChange> result = rankService.rankFirst(user, rankFieldId, one);
            validateResult(result);
            assertTrue("first id=" + oneId +" should be before second id=" + twoId, rankService.compareIssuePosition(rankFieldId, two, one) > 0);
            assertTrue("second id=" + twoId +" should be after first id=" + oneId, rankService.compareIssuePosition(rankFieldId, one, two) < 0);
            assertTrue("second id=" + twoId +" should be in same position as second id=" + twoId, rankService.compareIssuePosition(rankFieldId, two, two) == 0);
        }
    }

    // The error collection is put in the message so that a failed outcome shows the service's
    // reasons. A valid outcome whose RankChange reports no change also fails.
    private void validateResult(final ServiceOutcome<RankChange> result)
    {
        assertTrue("ServiceOutcome was not valid. " + result.getErrorCollection(), result.isValid());
        assertTrue("issue rank should have changed", result.getReturnedValue().wasChanged());
    }

    private List<Issue> getAllIssuesRankedByField(final ApplicationUser user, final Long rankFieldId) throws SearchException
    {
        // Limits the search to standard issue types and orders by the custom-field clause. For
        // example, id 10000 becomes cf[10000].
        final Query query = JqlQueryBuilder.newBuilder()
                .where().issueTypeIsStandard().endWhere()
                .orderBy().add(JqlCustomFieldId.toString(rankFieldId)).buildQuery();
        // The unlimited pager returns every match instead of one page, so the last element really
        // is the lowest-ranked issue.
        final SearchResults search = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return search.getIssues();
    }
    // Looks up the admin account, authenticates it and sets it as the logged-in user in the
    // authentication context. It then authenticates again with the user read back from that
    // context and returns it for the service calls.
    private ApplicationUser getUser()
    {
        final ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        jiraAuthenticationContext.setLoggedInUser(user);
        loginService.authenticate(jiraAuthenticationContext.getUser(), "admin");
        return user;
    }
}
