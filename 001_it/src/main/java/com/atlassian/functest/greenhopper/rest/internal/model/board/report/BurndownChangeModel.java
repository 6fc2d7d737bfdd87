/*
 * Records one burndown change for the issue named by key. Each kind of change sits in its own
 * nested object, so the parts that an answer leaves out stay null.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

/** One change of one issue in a burndown: added, removed, done, or an estimate/time change. */
public class BurndownChangeModel
{
    public String key;
    public Boolean added;
    public ColumnChange column;
    public StatisticChange statC;
    public TimeChange timeC;

    public static class ColumnChange
    {
        public Boolean notDone;
        public Boolean done;
        public String newStatus;
    }

    public static class StatisticChange
    {
        public Double oldValue;
        public Double newValue;
    }

    public static class TimeChange
    {
        /**
         * Estimates and time spent are whole Long values, while changeDate is kept as text.
         */
        public Long oldEstimate;
        public Long newEstimate;
        public Long timeSpent;
        public String changeDate;
        public String authorKey;
    }

    @Override
    public String toString()
    {
        // Only key and added are printed, and none of the nested changes appear.
        return "BurndownChangeModel{key=" + key + ", added=" + added + "}";
    }
}
