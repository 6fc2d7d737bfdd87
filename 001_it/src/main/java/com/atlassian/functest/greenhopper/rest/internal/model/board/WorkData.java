/*
 * Splits the work mode's answer into four parts, each of which carries the board id: columns with
 * their limits, issues with the quick filters applied, and the marker that change polling
 * compares. EtagData is the only part that defines equality, so two answers can be compared by
 * their markers alone.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Everything the work mode shows: the board's columns and the issues in them. */
public class WorkData
{
    public Long rapidViewId;
    public ColumnsData columnsData;
    public IssuesData issuesData;
    public EtagData etagData;

    public static class ColumnsData
    {
        public Long rapidViewId;
        public List<ColumnEntry> columns = new ArrayList<>();

        public static class ColumnEntry
        {
            public Long id;
            public String name;
            public List<String> statusIds = new ArrayList<>();
            /**
             * These three values and limitJql are boxed or text, so a column the answer gives no
             * value for holds null rather than zero.
             */
            public Double statisticsFieldValue;
            public Double min;
            public Double max;
            public String limitJql;
        }
    }

    public static class IssuesData
    {
        public Long rapidViewId;
        public List<RapidBoardIssue> issues = new ArrayList<>();
        public List<ActiveFilterData> activeFilters = new ArrayList<>();
    }

    /** A quick filter applied to the answer. */
    public static class ActiveFilterData
    {
        public Long id;
        public String name;
        public String query;
    }

    /** What the work mode's change polling compares: same values, same data. */
    public static class EtagData
    {
        public Long rapidViewId;
        public int issueCount;
        public long lastUpdated;
        public String etag;

        @Override
        public boolean equals(Object o)
        {
            // instanceof is false for null, so equals(null) returns false without a separate
            // check.
            if (!(o instanceof EtagData))
            {
                return false;
            }
            final EtagData other = (EtagData) o;
            // The int and long fields compare with ==, and the boxed id and the etag text go
            // through Objects.equals, so two nulls count as equal.
            return issueCount == other.issueCount && lastUpdated == other.lastUpdated
                    && Objects.equals(rapidViewId, other.rapidViewId) && Objects.equals(etag, other.etag);
        }

        @Override
        public int hashCode()
        {
            // Hashes the same four fields that equals compares, so equal markers get equal hashes.
            return Objects.hash(rapidViewId, issueCount, lastUpdated, etag);
        }

        @Override
        public String toString()
        {
            // rapidViewId is left out of this text, so markers for different boards can print
            // alike even when equals tells them apart.
            return "EtagData{issueCount=" + issueCount + ", lastUpdated=" + lastUpdated + ", etag=" + etag + "}";
        }
    }
}
