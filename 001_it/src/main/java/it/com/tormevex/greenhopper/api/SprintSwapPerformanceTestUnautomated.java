package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.util.MultiThreadedExcerciser;
import com.atlassian.functest.util.SprintSwapExcerciser;
import com.atlassian.functest.util.TimingMetricsCollector;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Excluded from automated runs; remove the Ignore annotation to run it by hand.
 */
@Ignore // because for now, this only needs to be run manually
@RestoreOnce("active-sprint-data.zip")
public class SprintSwapPerformanceTestUnautomated extends AbstractGreenHopperRestTest {
    private SprintSwapExcerciser sprintSwapExcerciser;
    private SprintClient sprintClient;

    /**
     * A fixed seed means the per-thread generators, and so each run's operation sequence, repeat
     * from run to run.
     */
    private static final int SEED = 1337;
    private static final Random RANDOM = new Random(SEED);
    private static final Long RAPID_VIEW_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;
    /**
     * Every thread-count run lasts ten seconds, which is 10000 ms.
     */
    private static final long duration = TimeUnit.SECONDS.toMillis(10);

    @Before
    public void setup() {
        sprintSwapExcerciser = new SprintSwapExcerciser(getEnvironmentData(),
                RAPID_VIEW_ID, new RandomSeedRandomProvider());
        sprintClient = new SprintClient(getEnvironmentData());
    }

    @Test
    public void testPerformance() throws InterruptedException {

        // create a decent number of sprints to play with
        createNSprints(50, RAPID_VIEW_ID);

        // run the same test with a single threaded model, then with 5
        // and then finally 10 threads.
        TimingMetricsCollector metricsOneThread = sprintSwapExcerciser.doForDurationWithThreads(duration, 1);
        // The runs go one after another against the same sprints, so later runs see the state the
        // earlier ones left.
        TimingMetricsCollector metricsFiveThread = sprintSwapExcerciser.doForDurationWithThreads(duration, 5);
        TimingMetricsCollector metricsTenThread = sprintSwapExcerciser.doForDurationWithThreads(duration, 10);

        // display results, number of iterations of operation int he time period
        // was captured as the min, max and ave items of the timings.
        printResult(metricsOneThread, duration, 1);
        printResult(metricsFiveThread, duration, 5);
        printResult(metricsTenThread, duration, 10);
    }

    private void printResult(TimingMetricsCollector metrics, long duration, int threadCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nRanking Performance Results\n");
        sb.append("---------------------------\n");
        sb.append(String.format("Concurrent Threads          : %s\n", threadCount));
        sb.append(String.format("Total Run Time              : %s msec\n", duration));

        System.out.print(sb.toString());
        metrics.printMetrics();
    }

    // create n sprints. The names and dates are not specified so may not interact well with
    // other tests.
    private List<SprintModel> createNSprints(int n, long rapidViewId) {
        List<SprintModel> results = Lists.newArrayList();
        // If n is zero or negative, no sprint is created and an empty list comes back.
        while (n > 0) {
            results.add(ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(rapidViewId)));
            n--;
        }
        return results;
    }

    // This provider will return a unique but seeded random provider for
    // each thread. So, each run will produce the same results each time
    // while still allowing each thread to act independently.
    private static class RandomSeedRandomProvider implements MultiThreadedExcerciser.RandomProvider {
        /**
         * Each call takes the next value from the shared seeded generator, so threads get
         * different but repeatable seeds.
         */
        @Override
        public Random get() {
            return new Random(RANDOM.nextInt());
        }
    }

}
