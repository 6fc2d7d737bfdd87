/*
 * Integration tests that rank issues through the REST rank client and then call
 * Ranking.assertEquals with a fresh read of the Scrum board's plan-mode issue keys. setup looks up
 * the managed rank field id and wraps it with a RankClient in a RankingDSL. It then seeds a
 * Ranking with the issue order read at that moment. One test applies a fixed chain of rank
 * operations. Another applies seeded random ranks for ten seconds on one thread. The last runs
 * five threads for ten seconds each and then a final single-thread run. The data is restored only
 * once per class, so each test starts from whatever order earlier tests left, and setup re-reads
 * that order before every test.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.dsl.Ranking;
import com.atlassian.functest.greenhopper.dsl.RankingDSL;
import com.atlassian.functest.greenhopper.rest.api.RankClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests consistency of rank data in several simulated scenarios.
 * <p/>
 * The rank data should remain consistent in all cases, such as when concurrently updating ranks.
 */
@RestoreOnce("active-sprint-data.zip")
public class RankConsistencyTest extends AbstractGreenHopperRestTest {

    /**
     * Fixes the random choice sequence for a given number of calls. Because the loops are bounded
     * by time rather than by count, the number of calls, and so the final order, can still differ
     * between runs.
     */
    private static final long SEED = 1337;

    private PlanningModeClient planningModeClient;
    private RankClient rankClient;
    private ClientUtils clientUtils;

    private Ranking ranking;
    private RankingDSL rankDSL;

    /**
     * Looked up in setup and reused by the worker threads to build their own RankingDSL instances.
     */
    private Long rankCustomFieldId;

    @Before
    public void setup() {
        final JIRAEnvironmentData environmentData = getEnvironmentData();
        planningModeClient = new PlanningModeClient(environmentData);
        rankClient = new RankClient(environmentData);
        clientUtils = new ClientUtils(environmentData);

        // The order matters: the DSL needs the field id, and the Ranking is seeded with the board
        // order as it stands at this point.
        rankCustomFieldId = clientUtils.getManagedRankFieldId();
        rankDSL = new RankingDSL(rankCustomFieldId, rankClient);
        ranking = new Ranking(rankDSL, getPlanModeIssues());
    }

    @Test
    /**
     * Performs a fixed set of ranking operations.
     * The issue order is verified at the end.
     */
    public void testFixed() {

        // The calls chain, so each operation acts on the order left by the one before it.
        ranking.rankFirstAfterLast()
                .rankLastBeforeFirst()
                .rankIssuesAfterLast(1, 3)
                .rankIssuesBeforeLast(2, 4);

        ranking.assertEquals(getPlanModeIssues());
    }

    @Test
    /**
     * Randomly ranks issues for a given duration.
     * The issue order is verified at the end.
     */
    public void testRandomForDuration() {

        // A new Random with the same seed, so the choice sequence restarts in every test.
        Random seededRand = new Random(SEED);

        long time = System.currentTimeMillis();

        final long startTime = time;
        // The ten-second budget is wall-clock time. The clock is read only after each rank call,
        // so the last call can finish after endTime.
        final long endTime = startTime + TimeUnit.SECONDS.toMillis(10);

        while (time < endTime) {
            ranking.doRandomRank(seededRand);

            time = System.currentTimeMillis();
        }

        ranking.assertEquals(getPlanModeIssues());
    }

    @Test
    /**
     * Randomly ranks issues for a given duration.
     * 5 threads are used to concurrently submit ranking requests -- no attempt is made to ensure that the threads operated on different issues.
     * The issue order is verified at the end.
     */
    public void testRandomForDurationWithMultipleThreads() throws InterruptedException {

        final long durationInMillis = TimeUnit.SECONDS.toMillis(10);

        // Read once and shared. Iterables.transform gives a lazy view over a list that has already
        // been fetched, so every worker's Ranking is seeded from the same order.
        final Iterable<String> planModeIssues = getPlanModeIssues();

        // The pool size, the latch count and the five execute calls below must all agree. Fewer
        // calls than the latch count would leave await blocked forever.
        final ExecutorService executor = Executors.newFixedThreadPool(5);
        final CountDownLatch countDownLatch = new CountDownLatch(5);
        // Keeps only the first worker exception, because compareAndSet from null succeeds only
        // once.
        final AtomicReference<Exception> workerFailure = new AtomicReference<Exception>();
        final Runnable command = new Runnable() {

            @Override
            public void run() {
                try {
                    // Each worker builds its own client, DSL and Ranking instead of sharing the
                    // test's fields.
                    final Ranking ranking = new Ranking(new RankingDSL(rankCustomFieldId, new RankClient(getEnvironmentData())), planModeIssues);
                    doRandomRankingForDuration(ranking, durationInMillis);
                } catch (Exception e) {
                    workerFailure.compareAndSet(null, e);
                    // shutdownNow interrupts the other workers. Assert.fail throws on the pool
                    // thread, not the JUnit thread, which is why the failure is also stored in
                    // workerFailure.
                    executor.shutdownNow();
                    Assert.fail("An exception occurred while randomly ranking in a thread : " + e.getMessage());
                } finally {
                    // countDown sits in finally so that await returns even when a worker throws.
                    countDownLatch.countDown();
                }
            }
        };

        executor.execute(command);
        executor.execute(command);
        executor.execute(command);
        executor.execute(command);
        executor.execute(command);

        // Blocks until all five workers have counted down, then reports the first recorded failure
        // on the test thread.
        countDownLatch.await();

        if (workerFailure.get() != null) {
            Assert.fail("An exception occurred while randomly ranking in a thread : " + workerFailure.get().getMessage());
        }

        // A new Ranking seeded from a fresh read of the board, so the final check starts from the
        // order the concurrent runs left behind.
        Ranking ranking = new Ranking(new RankingDSL(rankCustomFieldId, new RankClient(getEnvironmentData())), getPlanModeIssues());

        doRandomRankingForDuration(ranking, durationInMillis);

        ranking.assertEquals(getPlanModeIssues());
    }

    private void doRandomRankingForDuration(Ranking ranking, long durationInMillis) {

        // Each call creates its own Random with the same seed, so every worker starts from the
        // same sequence of random choices.
        Random seededRand = new Random(SEED);

        final long startTime = System.currentTimeMillis();
        final long endTime = startTime + durationInMillis;

        long time = startTime;
        while (time < endTime) {
            ranking.doRandomRank(seededRand);

            time = System.currentTimeMillis();
        }
    }

    /**
     * Fetches the Scrum board's planning data once per call and returns its issue keys in list
     * order. The keys are mapped lazily as the result is iterated.
     */
    private Iterable<String> getPlanModeIssues() {
        final Response<PlanningData> planningDataResponse = planningModeClient.getData(ActiveSprintDataSet.RapidViews.SCRUM.id);
        final List<RapidBoardIssue> issues = planningDataResponse.body.issues;

        return Iterables.transform(issues, new Function<RapidBoardIssue, String>() {
            @Override
            public String apply(@Nullable final RapidBoardIssue rapidBoardIssue) {
                return rapidBoardIssue.key;
            }
        });
    }
}
