/*
 * Integration tests, run through AtlassianPluginsTestRunner, for the JpoRankService rank
 * operations on plain Long ids. Each test mints fresh ids with nextId and places them with
 * rankFirst, rankLast, rankBefore or rankAfter, or with their virtual-id forms. It then reads the
 * resulting order back through sort, or reads what remains through getLexoRankValues. Every call
 * works on the default rank field reported by the agile RankService. Calls that take a user get
 * the admin account, which getLoggedInAdmin also installs as the logged-in user. Because each test
 * builds its own ids, sort is only asked about those ids, and ranks left over from other tests do
 * not change the asserted orders.
 */
package it.com.tormevex.greenhopper.service.rank;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rank.BatchRankChange;
import com.atlassian.greenhopper.service.rank.JpoRankService;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import it.com.tormevex.greenhopper.WiredTestUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AtlassianPluginsTestRunner.class)
public class JpoRankServiceRankItemWiredTest
{

    /**
     * Service under test. It is built from the bundle context rather than injected, and every
     * rank, sort and delete call in the tests goes through it.
     */
    private final JpoRankService rankService;
    private final UserManager userManager;
    private final LoginService loginService;
    private final JiraAuthenticationContext authenticationContext;
    /**
     * Used only by getDefaultRankField to look up which rank field the tests operate on.
     */
    private final RankService agileIssueRankService;

    public JpoRankServiceRankItemWiredTest(BundleContext bundleContext, UserManager userManager, LoginService loginService,
            JiraAuthenticationContext authenticationContext, RankService agileIssueRankService)
    {
        // The runner supplies all five constructor arguments. Only the JpoRankService is wrapped,
        // through RankServiceAccessor, around the bundle context.
        rankService = new RankServiceAccessor(bundleContext);
        this.userManager = userManager;
        this.loginService = loginService;
        this.authenticationContext = authenticationContext;
        this.agileIssueRankService = agileIssueRankService;
    }

    @Test
    public void testRankFirstEmptyIsOk() throws Exception
    {
        // An empty batch must still yield a valid outcome, and that outcome must record no
        // successful rank changes.
        ServiceOutcome<BatchRankChange> result = rankService.rankFirst(
                Collections.<Long>emptyList(), getDefaultRankField(), getLoggedInAdmin());

        assertTrue(result.isValid());
        assertTrue(result.get().getSuccessfulRankChanges().isEmpty());
    }

    @Test
    public void testRankFirstOneElement() throws Exception
    {
        List<Long> ids = Lists.newArrayList(nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankFirst(ids, getDefaultRankField(), getLoggedInAdmin());

        assertTrue(result.isValid());
    }

    @Test
    public void testRankFirstOneVirtualElement() throws Exception
    {
        List<Long> ids = Lists.newArrayList(nextId());

        // The virtual-id variants take no user argument, so this path runs without the admin
        // lookup that rankFirst gets.
        ServiceOutcome<BatchRankChange> result = rankService.rankFirstVirtualIds(ids, getDefaultRankField());

        assertTrue(result.isValid());
    }

    @Test
    public void testRankFirstWithIdsContainingNull() throws Exception
    {
        // The list mixes a null with a real id. The test checks only that the outcome stays valid,
        // not which entries were ranked.
        List<Long> ids = Lists.<Long>newArrayList(null, nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankFirst(ids, getDefaultRankField(), getLoggedInAdmin());

        assertTrue(result.isValid());
    }

    @Test
    public void testRankFirstBulk() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = Lists.newArrayList(nextId(), nextId(), nextId());
        // The ids are passed in list order, so after rankFirst the batch should sit at the top in
        // that same order.
        ServiceOutcome<BatchRankChange> result = rankService.rankFirst(ids, getDefaultRankField(), user);

        assertTrue(result.isValid());

        // check that ranking has been done in the correct order
        ServiceOutcome<List<Long>> rankSortResult = rankService.sort(Sets.newHashSet(ids), getDefaultRankField());
        List<Long> rankSortedIds = rankSortResult.get();
        assertEquals(ids, rankSortedIds);
    }

    @Test
    public void testRerankWithRankFirst() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = generateGenericIds(10);
        assertTrue(rankService.rankFirst(ids, getDefaultRankField(), user).isValid());

        // subList is a view of ids, with indices 5 to 9. Moving these five to the top should give
        // the order [5..9, 0..4].
        List<Long> newTop = ids.subList(5, 10);
        assertTrue(rankService.rankFirst(newTop, getDefaultRankField(), user).isValid());

        List<Long> rankSortedIds = rankService.sort(ids, getDefaultRankField()).get();
        // The view is copied before addAll, so ids itself is not modified when the remaining five
        // are appended.
        List<Long> expected = Lists.newArrayList(newTop);
        expected.addAll(ids.subList(0, 5));
        assertEquals(expected, rankSortedIds);
    }

    @Test
    public void testRankLastEmptyIsOk() throws Exception
    {
        ServiceOutcome<BatchRankChange> result = rankService.rankLast(
                Collections.<Long>emptyList(), getDefaultRankField(), getLoggedInAdmin());

        assertTrue(result.isValid());
        assertTrue(result.get().getSuccessfulRankChanges().isEmpty());
    }

    @Test
    public void testRankLastOneElement() throws Exception
    {
        List<Long> ids = Lists.newArrayList(nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankLast(ids, getDefaultRankField(), getLoggedInAdmin());

        assertTrue(result.isValid());
        // A single new id ranked last should produce exactly one successful rank change.
        assertEquals(1, result.get().getSuccessfulRankChanges().size());
    }

    @Test
    public void testRankLastOneVirtualElement() throws Exception
    {
        List<Long> ids = Lists.newArrayList(nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankLastVirtualIds(ids, getDefaultRankField());

        assertTrue(result.isValid());
        assertEquals(1, result.get().getSuccessfulRankChanges().size());
    }

    @Test
    public void testRankLastWithIdsContainingNull() throws Exception
    {
        List<Long> ids = Lists.<Long>newArrayList(null, nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankLast(ids, getDefaultRankField(), getLoggedInAdmin());

        assertTrue(result.isValid());
    }

    @Test
    public void testRankLastBulk() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = Lists.newArrayList(nextId(), nextId(), nextId());
        ServiceOutcome<BatchRankChange> result = rankService.rankLast(ids, getDefaultRankField(), user);

        assertTrue(result.isValid());

        // check that ranking has been done in the correct order
        ServiceOutcome<List<Long>> rankSortResult = rankService.sort(Sets.newHashSet(ids), getDefaultRankField());
        List<Long> rankSortedIds = rankSortResult.get();
        // rankLast keeps the batch's internal order, so the first id in the list is also first
        // among these three when sorted.
        assertEquals(ids, rankSortedIds);
    }

    @Test
    public void testRerankWithRankLast() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = generateGenericIds(10);
        assertTrue(rankService.rankFirst(ids, getDefaultRankField(), user).isValid());

        // Starting from the order [0..9], moving indices 0 to 4 to the bottom should give [5..9,
        // 0..4].
        List<Long> newBottom = ids.subList(0, 5);
        assertTrue(rankService.rankLast(newBottom, getDefaultRankField(), user).isValid());

        List<Long> rankSortedIds = rankService.sort(ids, getDefaultRankField()).get();
        List<Long> expected = Lists.newArrayList(ids.subList(5, 10));
        expected.addAll(newBottom);
        assertEquals(expected, rankSortedIds);
    }

    @Test
    public void testRankBeforeEmptyIsOk() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        // rankBefore needs an anchor that already has a rank, so a fresh id is ranked first and
        // used as that anchor.
        long anchor = createAndInsertAnchor(user);

        ServiceOutcome<BatchRankChange> result = rankService.rankBefore(
                Collections.<Long>emptyList(), anchor, getDefaultRankField(), user);

        assertTrue(result.isValid());
        assertTrue(result.get().getSuccessfulRankChanges().isEmpty());
    }

    @Test
    public void testRankBeforeOneElement() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = Lists.newArrayList(nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankBefore(ids, createAndInsertAnchor(user), getDefaultRankField(), user);

        assertTrue(result.isValid());
    }

    @Test
    public void testRankBeforeOneVirtualElement() throws Exception
    {
        List<Long> ids = Lists.newArrayList(nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankBeforeVirtualIds(ids, createAndInsertAnchor(getLoggedInAdmin()), getDefaultRankField());

        assertTrue(result.isValid());
    }

    @Test
    public void testRankBeforeWithIdsContainingNull() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = Lists.<Long>newArrayList(null, nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankBefore(ids, createAndInsertAnchor(user), getDefaultRankField(), user);

        assertTrue(result.isValid());
    }

    @Test
    public void testRankBeforeBulk() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = Lists.newArrayList(nextId(), nextId(), nextId());
        // Each call to createAndInsertAnchor makes a new anchor. The three ids must keep their
        // list order relative to one another when placed before it.
        ServiceOutcome<BatchRankChange> result = rankService.rankBefore(ids, createAndInsertAnchor(user), getDefaultRankField(), user);

        assertTrue(result.isValid());

        // check that ranking has been done in the correct order
        ServiceOutcome<List<Long>> rankSortResult = rankService.sort(Sets.newHashSet(ids), getDefaultRankField());
        List<Long> rankSortedIds = rankSortResult.get();
        assertEquals(ids, rankSortedIds);
    }

    @Test
    public void testRerankWithRankBefore() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = generateGenericIds(5);
        assertTrue(rankService.rankFirst(ids, getDefaultRankField(), user).isValid());

        // Starting order is [0,1,2,3,4]. Moving items 2 and 4 in front of item 3 should give
        // [0,1,2,4,3].
        List<Long> rerank = Lists.newArrayList(ids.get(2), ids.get(4));
        assertTrue(rankService.rankBefore(rerank, ids.get(3), getDefaultRankField(), user).isValid());

        List<Long> rankSortedIds = rankService.sort(ids, getDefaultRankField()).get();
        List<Long> expected = Lists.newArrayList(ids.get(0), ids.get(1), ids.get(2), ids.get(4), ids.get(3));
        assertEquals(expected, rankSortedIds);
    }

    @Test
    public void testRerankWithRankBeforeNoAnchor() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = generateGenericIds(5);
        assertTrue(rankService.rankFirst(ids, getDefaultRankField(), user).isValid());

        // The anchor is a fresh id that was never ranked, so this is the case where the anchor is
        // missing.
        long anchorId = nextId();
        BatchRankChange result = rankService.rankBefore(ids, anchorId, getDefaultRankField(), user).get();
        // With the missing anchor, the error collections are expected to be keyed by exactly one
        // id, the one at index 2.
        assertEquals(Sets.newHashSet(ids.get(2)), result.getErrorCollections().keySet());

        List<Long> rankSortedIds = rankService.sort(ids, getDefaultRankField()).get();
        // The failed request must leave the earlier rankFirst order untouched.
        assertEquals(ids, rankSortedIds);
    }

    @Test
    public void testRankAfterEmptyIsOk() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        long anchor = createAndInsertAnchor(user);

        ServiceOutcome<BatchRankChange> result = rankService.rankAfter(
                Collections.<Long>emptyList(), anchor, getDefaultRankField(), user);

        assertTrue(result.isValid());
        assertTrue(result.get().getSuccessfulRankChanges().isEmpty());
    }

    @Test
    public void testRankAfterOneElement() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = Lists.newArrayList(nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankAfter(ids, createAndInsertAnchor(user), getDefaultRankField(), user);

        assertTrue(result.isValid());
    }

    @Test
    public void testRankAfterOneVirtualElement() throws Exception
    {
        List<Long> ids = Lists.newArrayList(nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankAfterVirtualIds(ids, createAndInsertAnchor(getLoggedInAdmin()), getDefaultRankField());

        assertTrue(result.isValid());
    }

    @Test
    public void testRankAfterWithIdsContainingNull() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = Lists.<Long>newArrayList(null, nextId());

        ServiceOutcome<BatchRankChange> result = rankService.rankAfter(ids, createAndInsertAnchor(user), getDefaultRankField(), user);

        assertTrue(result.isValid());
    }

    @Test
    public void testRankAfterBulk() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = Lists.newArrayList(nextId(), nextId(), nextId());
        ServiceOutcome<BatchRankChange> result = rankService.rankAfter(ids, createAndInsertAnchor(user), getDefaultRankField(), user);

        assertTrue(result.isValid());

        // check that ranking has been done in the correct order
        ServiceOutcome<List<Long>> rankSortResult = rankService.sort(Sets.newHashSet(ids), getDefaultRankField());
        List<Long> rankSortedIds = rankSortResult.get();
        assertEquals(ids, rankSortedIds);
    }

    @Test
    public void testRerankWithRankAfter() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = generateGenericIds(5);
        assertTrue(rankService.rankFirst(ids, getDefaultRankField(), user).isValid());

        // Starting from [0,1,2,3,4], placing items 2 and 4 after item 3 should give [0,1,3,2,4].
        List<Long> rerank = Lists.newArrayList(ids.get(2), ids.get(4));
        assertTrue(rankService.rankAfter(rerank, ids.get(3), getDefaultRankField(), user).isValid());

        List<Long> rankSortedIds = rankService.sort(ids, getDefaultRankField()).get();
        List<Long> expected = Lists.newArrayList(ids.get(0), ids.get(1), ids.get(3), ids.get(2), ids.get(4));
        assertEquals(expected, rankSortedIds);
    }

    @Test
    public void testRerankWithRankAfterNoAnchor() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();

        List<Long> ids = generateGenericIds(5);
        assertTrue(rankService.rankFirst(ids, getDefaultRankField(), user).isValid());

        long anchorId = nextId();
        BatchRankChange result = rankService.rankAfter(ids, anchorId, getDefaultRankField(), user).get();
        // The missing-anchor case for rankAfter expects the same result as for rankBefore: errors
        // keyed only by the id at index 2.
        assertEquals(Sets.newHashSet(ids.get(2)), result.getErrorCollections().keySet());

        List<Long> rankSortedIds = rankService.sort(ids, getDefaultRankField()).get();
        assertEquals(ids, rankSortedIds);
    }

    @Test
    public void testRankBeforeTopToOneBeforeLastWithGenericItems() throws Exception
    {
        final ApplicationUser user = getLoggedInAdmin();

        final List<Long> generated = generateGenericIds(10);

        // Initial ranking
        rankService.rankFirst(generated, getDefaultRankField(), user).get();

        // Fire off our rank before.
        rankService.rankBefore(Lists.newArrayList(generated.get(0)), generated.get(9), getDefaultRankField(), user);

        // Verify our ranking is правильный.
        final List<Long> reranked = rankService.sort(generated, getDefaultRankField()).get();
        // Moving item 0 in front of item 9 in [0..9] gives [1..8, 0, 9]. So position 0 should now
        // hold item 1, and position 8 should hold item 0.
        Assert.assertEquals(reranked.get(0), generated.get(1));
        Assert.assertEquals(reranked.get(8), generated.get(0));
    }

    @Test
    public void testDeletingGenericRankItems() throws Exception
    {
        final ApplicationUser user = getLoggedInAdmin();

        final List<Long> ids = generateGenericIds(10);

        // Initial Ranking
        rankService.rankFirst(ids, getDefaultRankField(), user);

        // Get a couple of our rank items.
        List<Long> rankItemsToDelete = ids.subList(2, 6);

        // Delete 'em now.
        final ServiceOutcome<Void> outcome1 = rankService.deleteIds(rankItemsToDelete, user);
        // subList(2, 6) covers indices 2, 3, 4 and 5, so four of the ten ids are removed.
        Assert.assertTrue(outcome1.isValid());

        // Then check with rankService that a group of them still exist
        final Set<Long> remainingRankItems = rankService.getLexoRankValues(ids, getDefaultRankField()).get().keySet();

        // Ten ids minus the four deleted leaves six. The next assertion names exactly which six
        // remain.
        Assert.assertEquals(6L, remainingRankItems.size());
        Assert.assertTrue(remainingRankItems.containsAll(Lists.newArrayList(ids.get(0), ids.get(1), ids.get(6), ids.get(7), ids.get(8), ids.get(9))));
    }

    @Test
    public void testDeletingGenericRankItemsBetweenTwoIds() throws Exception
    {
        final ApplicationUser user = getLoggedInAdmin();

        final List<Long> ids = generateGenericIds(10);

        // Initial Ranking
        rankService.rankFirst(ids, getDefaultRankField(), user);

        // Delete 5 -> 2
        final ServiceOutcome<Void> outcome1 = rankService.deleteIdsBetween(ids.get(5), ids.get(2), user);
        Assert.assertTrue(outcome1.isValid());

        final Set<Long> remainingRankItems = rankService.getLexoRankValues(ids, getDefaultRankField()).get().keySet();

        // Removing the inclusive range from index 2 to index 5 takes four ids, leaving indices 0,
        // 1, 6, 7, 8 and 9.
        Assert.assertEquals(6L, remainingRankItems.size());
        Assert.assertTrue(remainingRankItems.containsAll(Lists.newArrayList(ids.get(0), ids.get(1), ids.get(6), ids.get(7), ids.get(8), ids.get(9))));
    }

    @Test
    public void testSortingWithSomeUnrankedIds() throws Exception
    {
        final ApplicationUser user = getLoggedInAdmin();

        final List<Long> ids = generateGenericIds(10);
        assertTrue(rankService.rankFirst(ids, getDefaultRankField(), user).isValid());

        final List<Long> someMore = Lists.newArrayList(ids);
        someMore.add(nextId());
        someMore.add(nextId());
        // The two extra ids are never ranked, and the shuffle removes any input order. sort is
        // expected to drop the unranked ids and return the ten ranked ones in rank order.
        Collections.shuffle(someMore);

        Assert.assertEquals(ids, rankService.sort(someMore, getDefaultRankField()).get());
    }

    /**
     * Each id comes from a separate nextId call, so the returned list's order is simply the order
     * in which the ids were drawn.
     */
    private List<Long> generateGenericIds(final int count)
    {
        final List<Long> ids = Lists.newArrayListWithCapacity(count);
        for (int i=0; i<count; i++)
        {
            ids.add(nextId());
        }

        return ids;
    }

    private long nextId()
    {
        // Tests rely on each call returning an id with no existing rank. The no-anchor tests
        // depend on this, since they expect a freshly drawn anchor to be missing.
        return WiredTestUtils.getNewNegativeId();
    }

    private long createAndInsertAnchor(ApplicationUser user)
    {
        // The anchor is ranked first, which puts it ahead of everything else on the field. The
        // asserted orders relate the ranked ids only to one another and to the anchor.
        final long anchorId = nextId();
        final ServiceOutcome<BatchRankChange> result = rankService.rankFirst(Lists.newArrayList(anchorId), getDefaultRankField(), user);

        assertTrue(result.isValid());

        return anchorId;
    }

    private ApplicationUser getLoggedInAdmin()
    {
        // Looks up the fixed admin account, authenticates it, and installs it in the
        // authentication context. It then authenticates the context's user again, and returns the
        // user for calls that take one.
        final ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        authenticationContext.setLoggedInUser(user);
        loginService.authenticate(authenticationContext.getUser(), "admin");

        return user;
    }

    private long getDefaultRankField()
    {
        // Queries the agile rank service on every call and unwraps the outcome with get. It
        // returns the rank field's id as a long, which is the form the JpoRankService methods
        // take.
        return agileIssueRankService.getDefaultRankField().get().getIdAsLong();
    }
}
