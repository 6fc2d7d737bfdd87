/*
 * Models one issue as the board lists it: public fields plus nested value types for estimates,
 * epic progress and time in column. The estimate and the tracking statistic share one shape, each
 * naming its field and carrying a number with its display text. equals is not overridden, so
 * instances compare by identity; compare them by key or id instead. toString shows only the id and
 * key.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board;

import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.IssueDetailView;

import java.util.ArrayList;
import java.util.List;

/** An issue as the board's plan and work modes list it. */
public class RapidBoardIssue
{
    public Long id;
    public String key;
    public String summary;
    public String typeName;
    public String typeId;
    public String priorityName;
    public String assignee;
    public String assigneeName;
    public String statusId;
    public Status status;
    public Long parentId;
    public String parentKey;
    /**
     * The epic is held as a string, while the parent is held both as parentId and as parentKey.
     */
    public String epic;
    public EpicStats epicStats;
    public boolean done;
    public boolean hidden;
    public boolean flagged;
    public List<Long> fixVersions = new ArrayList<>();
    public EstimateStatistic estimateStatistic;
    public EstimateStatistic trackingStatistic;
    public TimeInColumnFieldValue timeInColumn;
    public List<IssueDetailView.FieldEntry> extraFields = new ArrayList<>();

    public String getKey()
    {
        return key;
    }

    public Long getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return "RapidBoardIssue{id=" + id + ", key=" + key + "}";
    }

    public static class EstimateStatistic
    {
        public String statFieldId;
        public StatFieldValue statFieldValue;
    }

    public static class StatFieldValue
    {
        public Double value;
        public String text;
    }

    public static class EpicStats
    {
        public int totalIssueCount;
        public int doneIssueCount;
        public int notDoneIssueCount;
        /**
         * This is a boxed Double, so an absent value reads as null, unlike the int counts, which
         * default to 0.
         */
        public Double percentageCompleted;
    }

    /** When the issue entered its status and its column, in epoch millis. */
    public static class TimeInColumnFieldValue
    {
        /**
         * These are boxed Longs, so an absent value reads as null rather than 0.
         */
        public Long enteredStatus;
        public Long durationPreviousStatuses;
        public Long daysInColumn;
    }
}
