/*
 * Runs a RankingExcerciser against the scrum board three times in a row, for one, five and ten
 * threads, each for the same fixed duration. Each run returns its own TimingMetricsCollector, and
 * printing starts only after all three calls return. Each printed block is a header built from the
 * configured values followed by the collector's own output. Random numbers come from providers
 * that hand out new Random instances: the one in use draws each seed from a shared seeded
 * generator.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.util.MultiThreadedExcerciser;
import com.atlassian.functest.util.RankingExcerciser;
import com.atlassian.functest.util.TimingMetricsCollector;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Times ranking operations with one, five and ten concurrent threads and prints the results.
 * Ignored by default; meant to be run by hand.
 */
@RestoreOnce ("active-sprint-data.zip")
@Ignore
public class RankPerformanceTestUnautomated extends AbstractGreenHopperRestTest
{
    private RankingExcerciser rankingExcerciser;

    private static final int SEED = 1337;
    // Seeded once, so the series of seeds handed out by RandomSeedRandomProvider repeats each time
    // the class is loaded.
    private static final Random RANDOM = new Random(SEED);
    private static final Long RAPID_VIEW_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;
    // Ten seconds, i.e. 10000 ms, which is also the figure printed as Total Run Time.
    private static final long duration = TimeUnit.SECONDS.toMillis(10);
    // Only used in the printed header; the constructor below receives its own literal 2, so both
    // must change together to keep the report accurate.
    private static final int issuesToRankPerOperation = 2;

    @Before
    public void setup()
    {
        // The final argument 2 matches issuesToRankPerOperation as printed.
        this.rankingExcerciser = new RankingExcerciser(
                getEnvironmentData(),
                RAPID_VIEW_ID,
                new RandomSeedRandomProvider(),
                2);
    }

    @Test
    public void testPerformance() throws InterruptedException
    {
        TimingMetricsCollector metricsOneThread = rankingExcerciser.doForDurationWithThreads(duration, 1);
        TimingMetricsCollector metricsFiveThread = rankingExcerciser.doForDurationWithThreads(duration, 5);
        TimingMetricsCollector metricsTenThread = rankingExcerciser.doForDurationWithThreads(duration, 10);

        printResult(metricsOneThread, duration, 1, issuesToRankPerOperation);
        printResult(metricsFiveThread, duration, 5, issuesToRankPerOperation);
        printResult(metricsTenThread, duration, 10, issuesToRankPerOperation);
    }

    private void printResult(TimingMetricsCollector metrics, long duration, int threadCount, int issuesToRankPerOperation)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\nRanking Performance Results\n");
        sb.append("---------------------------\n");
        sb.append(String.format("Issues Ranked Per Operation : %s\n", issuesToRankPerOperation));
        sb.append(String.format("Concurrent Threads          : %s\n", threadCount));
        // Prints the configured duration, not a measured time.
        sb.append(String.format("Total Run Time              : %s msec\n", duration));
        System.out.print(sb.toString());
        metrics.printMetrics();
    }

    // Each call returns a new Random with the same fixed seed, so every caller gets an identical
    // sequence of numbers.
    @SuppressWarnings ("UnusedDeclaration")
    private static class StaticSeedRandomProvider implements MultiThreadedExcerciser.RandomProvider
    {
        @Override
        public Random get()
        {
            return new Random(SEED);
        }
    }

    // Each call seeds a new Random from the shared RANDOM, so callers get different but repeatable
    // sequences; java.util.Random allows nextInt from several threads.
    private static class RandomSeedRandomProvider implements MultiThreadedExcerciser.RandomProvider
    {
        @Override
        public Random get()
        {
            return new Random(RANDOM.nextInt());
        }
    }
}
