package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The sprint burndown chart: every change by time, plus the sprint's open and close events. */
public class ScopeChangeBurndownModel
{
    public Long startTime;
    public Long endTime;
    public Long completeTime;
    public Long now;
    public String warningMessage;
    public String lastUserWhoClosedHtml;
    /**
     * A HashMap keeps no time order. transformedOpenCloseChanges does keep order, but only for the
     * open and close events.
     */
    public Map<Long, List<BurndownChangeModel>> changes = new HashMap<>();
    public Map<String, String> issueToSummary = new HashMap<>();
    public List<BurndownOpenCloseChange> openCloseChanges = new ArrayList<>();
    /** The open and close events grouped by time, earliest first; filled by the client, not sent by the host. */
    public transient TreeMap<Long, List<BurndownOpenCloseChange>> transformedOpenCloseChanges = new TreeMap<>();
    public WorkRateData workRateData;

    /** Fills {@link #transformedOpenCloseChanges} from the open and close events. */
    public ScopeChangeBurndownModel transformOpenCloseChanges()
    {
        // Starts a fresh map on each call, so calling twice does not add events twice.
        transformedOpenCloseChanges = new TreeMap<>();
        for (BurndownOpenCloseChange change : openCloseChanges)
        {
            // Events with the same time share one list, in their order in openCloseChanges. A null
            // time throws NullPointerException, since this TreeMap uses natural ordering.
            transformedOpenCloseChanges.computeIfAbsent(change.time, time -> new ArrayList<>()).add(change);
        }
        // Returns this, so the call can be chained onto the read model.
        return this;
    }

    /** The sprint was started (opened) or completed (closed). */
    public static class BurndownOpenCloseChange
    {
        public enum Operation
        {
            OPEN, CLOSE
        }

        public Long time;
        public Operation operation;
        public String userKey;
        public String userDisplayNameHtml;

        @Override
        public String toString()
        {
            return "BurndownOpenCloseChange{time=" + time + ", operation=" + operation + ", userKey=" + userKey + "}";
        }
    }
}
