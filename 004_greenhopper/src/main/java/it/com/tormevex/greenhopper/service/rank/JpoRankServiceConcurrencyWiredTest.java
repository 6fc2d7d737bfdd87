/*
 * Stress-tests the JPO rank service by running the same rank, delete or sort call from three
 * threads at once on a shared list of 1000 fresh negative ids. Each test ranks any anchor or
 * starting items first, times only the concurrent phase on a shared StopWatch, and deletes its ids
 * in a finally block. executeInMultipleThreads starts all threads before joining any, gathers what
 * they throw and rethrows the first on the test thread. Each thread requires a valid outcome and,
 * for ranking and sorting, at least 900 of the 1000 items to succeed or keep their order.
 * afterClass logs the stopwatch's timing summary.
 */
package it.com.tormevex.greenhopper.service.rank;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rank.BatchRankChange;
import com.atlassian.greenhopper.service.rank.JpoRankService;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.workcontext.api.WorkContextDoorway;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.WiredTestUtils;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

@RunWith (AtlassianPluginsTestRunner.class)
public class JpoRankServiceConcurrencyWiredTest
{
    private static final Logger log = LoggerFactory.getLogger(JpoRankServiceConcurrencyWiredTest.class);
    // Each concurrent phase uses this many threads, all working on the same id list.
    public static final int NUM_THREADS = 3;

    private final JpoRankService rankService;
    private final UserManager userManager;
    private final LoginService loginService;
    private final JiraAuthenticationContext authenticationContext;
    private final RankService agileIssueRankService;

    private static final int TEST_INPUT_SIZE = 1000;

    // Minimum success rate is 90%.
    private static final float MINIMUM_SUCCESS_RATE = 0.9f;

    // Math.round(1000 * 0.9f) gives 900, the fewest successful changes or in-order items each
    // thread must report.
    private static final int MINIMUM_SUCCESSFUL_OPERATIONS = Math.round(TEST_INPUT_SIZE * MINIMUM_SUCCESS_RATE);

    // One stopwatch is shared by all tests; each test adds one named task, started just before its
    // concurrent phase and stopped in its finally block.
    private final StopWatch stopWatch;

    public JpoRankServiceConcurrencyWiredTest(final BundleContext bundleContext, final UserManager userManager,
                                              final LoginService loginService, final JiraAuthenticationContext authenticationContext,
                                              final RankService agileIssueRankService)
    {
        this.agileIssueRankService = agileIssueRankService;
        // The rank service is built from the bundle context rather than injected, unlike the
        // default-rank-field service beside it.
        this.rankService = new RankServiceAccessor(bundleContext);
        this.userManager = userManager;
        this.loginService = loginService;
        this.authenticationContext = authenticationContext;
        stopWatch = new StopWatch("JpoRankServiceConcurrencyWiredTest");
    }

    @AfterClass
    public void afterClass()
    {
        // prettyPrint lists each task recorded by the tests with its time.
        log.info(stopWatch.prettyPrint());
    }

    @Test
    public void testRankFirst() throws Throwable
    {
        // Ids come from the negative id generator, kept in one list that every thread ranks.
        final List<Long> rankItems = nextIds(TEST_INPUT_SIZE);

        try
        {
            // Starting the watch after the ids are generated keeps id creation out of the timing.
            stopWatch.start(String.format("RankFirst  %d items", TEST_INPUT_SIZE));
            // All three threads rank the same 1000 ids first at once, so they compete for the same
            // entries.
            executeInMultipleThreads(() ->
            {
                final ServiceOutcome<BatchRankChange> result =
                        rankService.rankFirst(rankItems, getDefaultRankField(), getLoggedInAdmin());
                Assert.assertTrue(result.isValid());

                // A thread passes only if at least 900 of its 1000 requested changes went through,
                // so some lost races are tolerated.
                final int successfulRankChanges = result.get().getSuccessfulRankChanges().size();
                Assert.assertTrue(
                        "Successful rank operations [" + successfulRankChanges + "] is below required threshold ["
                                + MINIMUM_SUCCESSFUL_OPERATIONS + "]",
                        successfulRankChanges >= MINIMUM_SUCCESSFUL_OPERATIONS);
            });
        }
        finally
        {
            stopWatch.stop();
            // Cleanup runs whether or not an assertion failed, so the ids do not remain ranked
            // into later tests.
            rankService.deleteIds(rankItems, getLoggedInAdmin());
        }
    }

    @Test
    public void testRankLast() throws Throwable
    {
        final List<Long> rankItems = nextIds(TEST_INPUT_SIZE);

        try
        {
            // Same shape as testRankFirst, but every thread moves the ids to the end of the
            // ranking.
            stopWatch.start(String.format("RankLast   %d items", TEST_INPUT_SIZE));
            executeInMultipleThreads(() ->
            {
                final ServiceOutcome<BatchRankChange> result =
                        rankService.rankLast(rankItems, getDefaultRankField(), getLoggedInAdmin());
                Assert.assertTrue(result.isValid());

                final int successfulRankChanges = result.get().getSuccessfulRankChanges().size();
                Assert.assertTrue(
                        "Successful rank operations [" + successfulRankChanges + "] is below required threshold ["
                                + MINIMUM_SUCCESSFUL_OPERATIONS + "]",
                        successfulRankChanges >= MINIMUM_SUCCESSFUL_OPERATIONS);
            });
        }
        finally
        {
            stopWatch.stop();
            rankService.deleteIds(rankItems, getLoggedInAdmin());
        }
    }

    @Test
    public void testRankBefore() throws Throwable
    {
        final List<Long> rankItems = nextIds(TEST_INPUT_SIZE);
        // The anchor is a separate fresh id, not one of the items being ranked.
        final Long anchorId = nextId();

        try
        {
            // The anchor must be ranked before the timed phase so that rankBefore has an existing
            // entry to position against.
            rankService.rankFirst(Lists.newArrayList(anchorId), getDefaultRankField(), getLoggedInAdmin());
            stopWatch.start(String.format("RankBefore %d items", TEST_INPUT_SIZE));

            executeInMultipleThreads(() ->
            {
                final ServiceOutcome<BatchRankChange> result =
                        rankService.rankBefore(rankItems, anchorId, getDefaultRankField(), getLoggedInAdmin());
                Assert.assertTrue(result.isValid());

                final int successfulRankChanges = result.get().getSuccessfulRankChanges().size();
                Assert.assertTrue(
                        "Successful rank operations [" + successfulRankChanges + "] is below required threshold ["
                                + MINIMUM_SUCCESSFUL_OPERATIONS + "]",
                        successfulRankChanges >= MINIMUM_SUCCESSFUL_OPERATIONS);

            });
        }
        finally
        {
            stopWatch.stop();

            // Both the items and the anchor are deleted, since the anchor was ranked separately.
            rankService.deleteIds(rankItems, getLoggedInAdmin());
            rankService.deleteIds(Lists.newArrayList(anchorId), getLoggedInAdmin());
        }
    }

    @Test
    public void testRankAfter() throws Throwable
    {
        final List<Long> rankItems = nextIds(TEST_INPUT_SIZE);
        final Long anchorId = nextId();

        try
        {
            // As in testRankBefore, the anchor is ranked first outside the timed phase.
            rankService.rankFirst(Lists.newArrayList(anchorId), getDefaultRankField(), getLoggedInAdmin());
            stopWatch.start(String.format("RankAfter  %d items", TEST_INPUT_SIZE));

            executeInMultipleThreads(() ->
            {
                final ServiceOutcome<BatchRankChange> result =
                        rankService.rankAfter(rankItems, anchorId, getDefaultRankField(), getLoggedInAdmin());
                Assert.assertTrue(result.isValid());

                final int successfulRankChanges = result.get().getSuccessfulRankChanges().size();
                Assert.assertTrue(
                        "Successful rank operations [" + successfulRankChanges + "] is below required threshold ["
                                + MINIMUM_SUCCESSFUL_OPERATIONS + "]",
                        successfulRankChanges >= MINIMUM_SUCCESSFUL_OPERATIONS);

            });
        }
        finally
        {
            stopWatch.stop();

            rankService.deleteIds(rankItems, getLoggedInAdmin());
            rankService.deleteIds(Lists.newArrayList(anchorId), getLoggedInAdmin());
        }
    }

    @Test
    public void testDeleteIds() throws Throwable
    {
        final List<Long> rankItems = nextIds(TEST_INPUT_SIZE);

        try
        {
            // Ranking the ids first means the threads delete entries that exist.
            rankService.rankFirst(rankItems, getDefaultRankField(), getLoggedInAdmin());
            stopWatch.start(String.format("DeleteIds  %d items", TEST_INPUT_SIZE));

            // Three threads delete the same ids at once; only validity is asserted, since every
            // thread but the winner may find nothing left to delete.
            executeInMultipleThreads(() ->
            {
                final ServiceOutcome<Void> result = rankService.deleteIds(rankItems, getLoggedInAdmin());
                Assert.assertTrue(result.isValid());
            });
        }
        finally
        {
            stopWatch.stop();

            // Deleting again in finally covers the case where the concurrent phase failed before
            // removing everything.
            rankService.deleteIds(rankItems, getLoggedInAdmin());
        }
    }

    @Test
    public void testDeleteIdsBetween() throws Throwable
    {
        final List<Long> rankItems = nextIds(TEST_INPUT_SIZE);

        try
        {
            rankService.rankFirst(rankItems, getDefaultRankField(), getLoggedInAdmin());
            stopWatch.start(String.format("DeleteIdsBetween  %d items", TEST_INPUT_SIZE));

            executeInMultipleThreads(() ->
            {
                // The last generated id is passed as the lower bound and the first as the upper
                // bound, with every thread using the same pair.
                final Long fromId = rankItems.get(rankItems.size() - 1);
                final Long toId = rankItems.get(0);

                final ServiceOutcome<Void> result =
                        rankService.deleteIdsBetween(fromId, toId, getLoggedInAdmin());
                Assert.assertTrue(result.isValid());

            });
        }
        finally
        {
            stopWatch.stop();

            rankService.deleteIds(rankItems, getLoggedInAdmin());
        }
    }

    @Test
    public void testSort() throws Throwable
    {
        final List<Long> sortedRankItems = nextIds(TEST_INPUT_SIZE);

        try
        {
            rankService.rankFirst(sortedRankItems, getDefaultRankField(), getLoggedInAdmin());
            stopWatch.start(String.format("Sort       %d items", TEST_INPUT_SIZE));

            executeInMultipleThreads(() ->
            {
                // Each thread shuffles its own copy so the threads never mutate the shared sorted
                // list.
                final List<Long> shuffledRankItems = Lists.newArrayList(sortedRankItems);
                Collections.shuffle(shuffledRankItems);

                final ServiceOutcome<List<Long>> result = rankService.sort(shuffledRankItems, getDefaultRankField());
                Assert.assertTrue(result.isValid());

                // The sorted result is compared with the original order; for example 950 items in
                // matching order passes, because 950 is at least 900.
                final int itemsInSameOrder =
                        WiredTestUtils.numberOfItemsInSameOrder(sortedRankItems, result.get());

                Assert.assertTrue(
                        "Items in same order [" + itemsInSameOrder + "] is below required threshold ["
                                + MINIMUM_SUCCESSFUL_OPERATIONS + "]",
                        itemsInSameOrder >= MINIMUM_SUCCESSFUL_OPERATIONS);


            });
        }
        finally
        {
            stopWatch.stop();

            rankService.deleteIds(sortedRankItems, getLoggedInAdmin());
        }
    }

    /**
     * Executes test method the value of {@code NUM_THREADS} times.
     */
    private void executeInMultipleThreads(final SimpleFunction function) throws Throwable
    {
        // Worker threads add what they throw here, because a throw inside a thread would otherwise
        // never reach the JUnit test thread.
        final List<Throwable> exceptions = Lists.newArrayList();
        final List<Thread> threads = Lists.newArrayList();

        for (int i = 0; i < NUM_THREADS; ++i)
        {
            threads.add(
                    new Thread(() ->
                    {
                        // Each worker opens its own work context around the call, and
                        // try-with-resources closes it when the call returns or throws.
                        try (final WorkContextDoorway doorway = new WorkContextDoorway().open())
                        {
                            function.execute();
                        }
                        catch (Throwable e)
                        {
                            // Throwable is caught so that assertion errors are collected as well
                            // as exceptions.
                            exceptions.add(e);
                        }
                    }));
        }

        // Every thread is started before any is joined, so all three run concurrently.
        for (final Thread thread : threads)
        {
            thread.start();
        }

        // Joining all threads means the test does not finish, or read the collected failures,
        // until every worker has ended.
        for (final Thread thread : threads)
        {
            thread.join();
        }

        if (!exceptions.isEmpty())
        {
            // Only the first collected failure is rethrown; any others are dropped.
            throw exceptions.get(0);
        }
    }

    private List<Long> nextIds(final int count)
    {
        // Produces count separate ids by repeated calls to nextId, in generation order.
        final List<Long> ids = Lists.newArrayListWithCapacity(count);
        for (int i = 0; i < count; ++i)
        {
            ids.add(nextId());
        }
        return ids;
    }

    private long nextId()
    {
        return WiredTestUtils.getNewNegativeId();
    }

    private ApplicationUser getLoggedInAdmin()
    {
        // Repeats the full admin login sequence on every call, including calls made from worker
        // threads.
        final ApplicationUser admin = userManager.getUserByName("admin");
        loginService.authenticate(admin, "admin");
        authenticationContext.setLoggedInUser(admin);
        loginService.authenticate(authenticationContext.getUser(), "admin");
        return admin;
    }

    private long getDefaultRankField()
    {
        // The optional outcome of the default rank field is unwrapped with get, and its numeric id
        // is what the rank and sort calls take.
        return agileIssueRankService.getDefaultRankField().get().getIdAsLong();
    }

    // A no-argument callback whose execute declares no checked exceptions, so each test can pass
    // its thread body as a lambda.
    private interface SimpleFunction
    {
        void execute();
    }
}
