/*
 * Gathers the durations of successful runs and a count of failures from many threads, all under
 * the object's lock, and prints the count, failures, min, max, average, median and 90th
 * percentile.
 */
package com.atlassian.functest.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collects how long each timed operation took, from any thread, and prints the figures. */
public class TimingMetricsCollector
{
    private final List<Long> durations = new ArrayList<>();
    private int failures;

    public synchronized void record(long durationMillis)
    {
        durations.add(durationMillis);
    }

    public synchronized void recordFailure()
    {
        failures++;
    }

    public synchronized void printMetrics()
    {
        // Sorted on a copy, so the recorded order is left as it was.
        final List<Long> sorted = new ArrayList<>(durations);
        Collections.sort(sorted);
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("Operations                  : %d\n", sorted.size()));
        sb.append(String.format("Failed operations           : %d\n", failures));
        // Min, max, average and percentiles are printed only when at least one run succeeded.
        if (!sorted.isEmpty())
        {
            final long total = sorted.stream().mapToLong(Long::longValue).sum();
            sb.append(String.format("Min / Max                   : %d / %d msec\n", sorted.get(0), sorted.get(sorted.size() - 1)));
            sb.append(String.format("Average                     : %.1f msec\n", (double) total / sorted.size()));
            sb.append(String.format("Median / 90th percentile    : %d / %d msec\n", percentile(sorted, 50), percentile(sorted, 90)));
        }
        System.out.print(sb);
    }

    private static long percentile(List<Long> sorted, int percent)
    {
        // Nearest-rank index: for 10 values, 90 gives ceil(9) - 1 = 8, the ninth smallest, and 50
        // gives 4; the clamp keeps a percent of 0 at index 0.
        final int index = (int) Math.ceil(percent / 100.0 * sorted.size()) - 1;
        return sorted.get(Math.max(0, Math.min(index, sorted.size() - 1)));
    }
}
