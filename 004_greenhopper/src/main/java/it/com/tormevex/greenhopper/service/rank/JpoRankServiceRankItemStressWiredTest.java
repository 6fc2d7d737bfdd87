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

import it.com.tormevex.greenhopper.WiredTestUtils;

import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static org.junit.Assert.assertTrue;

/**
 * Stress tests the rankService for it's higher level methods such as rankFirst, rankLast etc.
 *
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class JpoRankServiceRankItemStressWiredTest
{
    /**
     * Stress test of the bulk rank operations on negative, virtual ids with no issues behind them.
     * The StopWatch collects timings across all tests and logs them at the end.
     */
    private static final Logger log = LoggerFactory.getLogger(JpoRankServiceRankItemStressWiredTest.class);

    // Make sure STRESS_INPUT_SIZE >= 0 and MINIMUM_SUCCESS_RATE <= 1
    private static final int STRESS_INPUT_SIZE = 1000;
    private static final float MINIMUM_SUCCESS_RATE = 0.90f;
    /**
     * Each bulk operation passes if at least 90% of the items succeed: round(1000 * 0.90) = 900
     * items.
     */
    private static final int MINIMUM_SUCCESSFUL_OPERATIONS = Math.round(STRESS_INPUT_SIZE * MINIMUM_SUCCESS_RATE);

    private final JpoRankService rankService;
    private final UserManager userManager;
    private final LoginService loginService;
    private final JiraAuthenticationContext authenticationContext;
    private final RankService agileIssueRankService; // We need this to get a real custom field
    /**
     * Not final, because it is created in beforeClass and shared by every test in the class.
     */
    private StopWatch stopWatch;

    public JpoRankServiceRankItemStressWiredTest(final BundleContext bundleContext, final UserManager userManager,
                                                 final LoginService loginService,
                                                 final JiraAuthenticationContext authenticationContext,
                                                 final RankService agileIssueRankService)
    {
        this.agileIssueRankService = agileIssueRankService;
        rankService = new RankServiceAccessor(bundleContext);

        this.userManager = userManager;
        this.loginService = loginService;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Use stopWatch to time execution of tests
     */
    @BeforeClass
    public void beforeClass()
    {
        stopWatch = new StopWatch("JpoRankServiceRankItemStressWiredTest");
    }

    /**
     * Dump stopWatch results to a log
     */
    @AfterClass
    public void afterClass()
    {
        log.info(stopWatch.prettyPrint());
    }

    /**
     * Start a RankFirst operation
     */
    @Test
    public void testRankFirst()
    {
        List<Long> rankItems = nextIds(STRESS_INPUT_SIZE);
        try
        {
            // Items are first made ranked with rankLast, so the timed rankFirst moves items that
            // already exist rather than creating them.
            rankService.rankLast(rankItems, getDefaultRankField(), getLoggedInAdmin());

            // Only the operation under test is timed; the setup ranking stays outside the
            // StopWatch task.
            stopWatch.start(String.format("RankFirst  %d items", STRESS_INPUT_SIZE));
            ServiceOutcome<BatchRankChange> result = rankService.rankFirst(rankItems, getDefaultRankField(), getLoggedInAdmin());
            assertOk(result);

            assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            // The StopWatch allows only one running task at a time, so it is stopped here to let
            // the next test start its own task.
            if (stopWatch.isRunning()) // The watch is not running if the setup failed before starting it
            {
                stopWatch.stop();
            }

            // Deleting the items in finally keeps these ids from carrying into later tests even
            // when an assertion fails.
            rankService.deleteIds(rankItems, getLoggedInAdmin()); // Clean up!
        }
    }

    /**
     * We rank first the items and then call the operation under test so they are already ranked.
     */
    @Test
    public void testRankLast()
    {
        List<Long> rankItems = nextIds(STRESS_INPUT_SIZE);
        try
        {
            rankService.rankFirst(rankItems, getDefaultRankField(), getLoggedInAdmin());

            stopWatch.start(String.format("RankLast   %d items", STRESS_INPUT_SIZE));
            ServiceOutcome<BatchRankChange> result = rankService.rankLast(rankItems, getDefaultRankField(), getLoggedInAdmin());
            assertOk(result);

            assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            if (stopWatch.isRunning()) // The watch is not running if the setup failed before starting it
            {
                stopWatch.stop();
            }

            rankService.deleteIds(rankItems, getLoggedInAdmin()); // Clean up!
        }
    }

    /**
     * We call rankLast operation on items that are not ranked yet.
     */
    @Test
    public void testRankInitiallyAndRankLast()
    {
        List<Long> rankItems = nextIds(STRESS_INPUT_SIZE);
        try
        {
            // There is no setup call here, so this timing includes giving unranked items their
            // first rank.
            stopWatch.start(String.format("RankInitially + RankLast %d items", STRESS_INPUT_SIZE));
            ServiceOutcome<BatchRankChange> result = rankService.rankLast(rankItems, getDefaultRankField(), getLoggedInAdmin());
            assertOk(result);

            assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            if (stopWatch.isRunning()) // The watch is not running if the setup failed before starting it
            {
                stopWatch.stop();
            }

            rankService.deleteIds(rankItems, getLoggedInAdmin()); // Clean up!
        }
    }

    /**
     * We set up an anchor LexoRank value, the items are rankLasted, and then we run the test
     */
    @Test
    public void testRankBefore()
    {
        // Setup
        List<Long> rankItems = nextIds(STRESS_INPUT_SIZE);
        Long anchorId = nextId();
        try
        {
            // The anchor is ranked first and the items are then ranked last, so every item begins
            // after the anchor and rankBefore really moves each one.
            rankService.rankFirst(newArrayList(anchorId), getDefaultRankField(), getLoggedInAdmin());
            rankService.rankLast(rankItems, getDefaultRankField(), getLoggedInAdmin());

            // Test
            stopWatch.start(String.format("RankBefore %d items", STRESS_INPUT_SIZE));
            ServiceOutcome<BatchRankChange> result = rankService.rankBefore(rankItems, anchorId, getDefaultRankField(), getLoggedInAdmin());
            assertOk(result);

            assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            if (stopWatch.isRunning()) // The watch is not running if the setup failed before starting it
            {
                stopWatch.stop();
            }

            // Cleanup
            rankService.deleteIds(rankItems, getLoggedInAdmin());
            // The anchor is deleted separately because it is not part of rankItems.
            rankService.deleteIds(newArrayList(anchorId), getLoggedInAdmin());
        }
    }

    /**
     * We set up an anchor LexoRank value, the items are rankFirsted, and then we run the test with rankAfter
     */
    @Test
    public void testRankAfter()
    {
        // Setup
        List<Long> rankItems = nextIds(STRESS_INPUT_SIZE);
        Long anchorId = nextId();
        try
        {
            // Ranking the items first after the anchor puts them all before it, so rankAfter has
            // to move each one across the anchor.
            rankService.rankFirst(newArrayList(anchorId), getDefaultRankField(), getLoggedInAdmin());
            rankService.rankFirst(rankItems, getDefaultRankField(), getLoggedInAdmin());

            // Test
            stopWatch.start(String.format("RankAfter  %d items", STRESS_INPUT_SIZE));
            ServiceOutcome<BatchRankChange> result = rankService.rankAfter(rankItems, anchorId, getDefaultRankField(), getLoggedInAdmin());
            assertOk(result);

            assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            if (stopWatch.isRunning()) // The watch is not running if the setup failed before starting it
            {
                stopWatch.stop();
            }

            // Cleanup
            rankService.deleteIds(rankItems, getLoggedInAdmin());
            rankService.deleteIds(newArrayList(anchorId), getLoggedInAdmin());
        }
    }

    @Test
    public void testDeleteIds()
    {
        List<Long> rankItems = nextIds(STRESS_INPUT_SIZE);
        try
        {
            rankService.rankLast(rankItems, getDefaultRankField(), getLoggedInAdmin());

            // Only the delete is timed. The cleanup call in finally then runs on ids that are
            // already gone; it does not check the result.
            stopWatch.start(String.format("DeleteIds  %d items", STRESS_INPUT_SIZE));
            ServiceOutcome<Void> result = rankService.deleteIds(rankItems, getLoggedInAdmin());
            assertOk(result);
        }
        finally
        {
            if (stopWatch.isRunning()) // The watch is not running if the setup failed before starting it
            {
                stopWatch.stop();
            }

            // Cleanup in case of error
            rankService.deleteIds(rankItems, getLoggedInAdmin());
        }
    }

    @Test
    public void testDeleteIdsBetween()
    {
        List<Long> rankItems = nextIds(STRESS_INPUT_SIZE);
        try
        {
            rankService.rankLast(rankItems, getDefaultRankField(), getLoggedInAdmin());

            // Take ids from the first and last element of rankItems list.
            Long fromId = rankItems.get(rankItems.size() - 1);
            Long toId = rankItems.get(0);

            stopWatch.start(String.format("DeleteIdsBetween %d items", STRESS_INPUT_SIZE));
            ServiceOutcome<Void> result = rankService.deleteIdsBetween(fromId, toId, getLoggedInAdmin());
            assertOk(result);
        }
        finally
        {
            if (stopWatch.isRunning()) // The watch is not running if the setup failed before starting it
            {
                stopWatch.stop();
            }

            // Cleanup
            rankService.deleteIds(rankItems, getLoggedInAdmin());
        }
    }

    /**
     * We rank the items and call sort
     */
    @Test
    public void testSort()
    {
        List<Long> rankItems = nextIds(STRESS_INPUT_SIZE);
        try
        {
            rankService.rankFirst(rankItems, getDefaultRankField(), getLoggedInAdmin());
            // The list is shuffled so that sort has to rebuild the order from the ranks rather
            // than from the input.
            List<Long> shuffledRankItems = newArrayList(rankItems);
            Collections.shuffle(shuffledRankItems);

            stopWatch.start(String.format("Sort       %d items", STRESS_INPUT_SIZE));
            ServiceOutcome<List<Long>> result = rankService.sort(shuffledRankItems, getDefaultRankField());
            assertOk(result);

            // This is judged with the same 90% threshold as the other operations, not as an exact
            // match.
            long itemsInSameOrder = WiredTestUtils.numberOfItemsInSameOrder(rankItems, result.get());
            assertTrue(itemsInSameOrder >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            if (stopWatch.isRunning()) // The watch is not running if the setup failed before starting it
            {
                stopWatch.stop();
            }

            // Cleanup
            rankService.deleteIds(rankItems, getLoggedInAdmin());
        }
    }

    private List<Long> nextIds(int count)
    {
        List<Long> ids = newArrayListWithCapacity(count);
        for (int i = 0; i < count; i++)
        {
            ids.add(nextId());
        }
        return ids;
    }

    private long nextId()
    {
        // Negative ids keep these items apart from issue-backed rank items, which have positive
        // ids and which deleteIds refuses.
        return WiredTestUtils.getNewNegativeId();
    }

    private ApplicationUser getLoggedInAdmin()
    {
        ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        authenticationContext.setLoggedInUser(user);
        // Authenticate again as the user held by the authentication context
        loginService.authenticate(authenticationContext.getUser(), "admin");

        return user;
    }

    private long getDefaultRankField()
    {
        return agileIssueRankService.getDefaultRankField().get().getIdAsLong();
    }

    /**
     * Fails with the error list included, because a plain assertTrue would hide why the outcome
     * was invalid.
     */
    private void assertOk(ServiceOutcome so)
    {
        if (!so.isValid())
        {
            TestCase.fail("ServiceOutcome was not valid. Errors: " + so.getErrors());
        }
    }

}
