package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The velocity chart: the last completed sprints, newest first, with their committed and completed estimates. */
public class VelocityChartModel
{
    public List<SprintModel> sprints = new ArrayList<>();
    /**
     * Keyed by a Long in a HashMap that keeps no order. Only sprints carries the order.
     */
    public Map<Long, VelocityStat> velocityStatEntries = new HashMap<>();

    public static class VelocityStat
    {
        public ReportContent.EstimateSum estimated;
        public ReportContent.EstimateSum completed;
    }
}
