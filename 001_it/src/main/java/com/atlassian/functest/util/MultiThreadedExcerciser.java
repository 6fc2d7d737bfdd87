/*
 * Runs a subclass's operation over and over on a fixed pool of threads until a shared deadline,
 * timing each successful run into one TimingMetricsCollector and counting each exception as a
 * failure. Each thread gets its own Random from the provider, and the call blocks until every
 * worker has stopped.
 */
package com.atlassian.functest.util;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs one operation over and over, on some threads for some time, and times each run. */
public abstract class MultiThreadedExcerciser
{
    private final RandomProvider randomProvider;

    protected MultiThreadedExcerciser(RandomProvider randomProvider)
    {
        this.randomProvider = randomProvider;
    }

    /** One timed operation; a thrown exception counts as a failed run. */
    protected abstract void doOperation(Random random) throws Exception;

    public TimingMetricsCollector doForDurationWithThreads(long durationMillis, int threadCount) throws InterruptedException
    {
        final TimingMetricsCollector metrics = new TimingMetricsCollector();
        // One deadline for all threads; a run that starts just before it may finish after it.
        final long endTime = System.currentTimeMillis() + durationMillis;
        // Counted down in each worker's finally, so await returns even when a worker ends through
        // an error.
        final CountDownLatch done = new CountDownLatch(threadCount);
        final ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        for (int i = 0; i < threadCount; i++)
        {
            // Taken on the calling thread before submission, so workers share a Random only if the
            // provider hands out the same one.
            final Random random = randomProvider.get();
            executor.execute(() -> {
                try
                {
                    while (System.currentTimeMillis() < endTime && !Thread.currentThread().isInterrupted())
                    {
                        final long start = System.currentTimeMillis();
                        try
                        {
                            doOperation(random);
                            // Only successful runs are timed; a failed run adds to the failure
                            // count alone.
                            metrics.record(System.currentTimeMillis() - start);
                        }
                        catch (Exception e)
                        {
                            metrics.recordFailure();
                        }
                    }
                }
                finally
                {
                    done.countDown();
                }
            });
        }
        executor.shutdown();
        done.await();
        executor.awaitTermination(1, TimeUnit.MINUTES);
        return metrics;
    }

    /** Gives each thread its own random source. */
    public interface RandomProvider
    {
        Random get();
    }
}
