package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The epic burndown chart: scope and estimate changes of the epic's issues, sprint by sprint. */
public class EpicBurndownChartModel
{
    public Long startTime;
    public Long endTime;
    public Long now;
    public List<String> estimatableIssueKeys = new ArrayList<>();
    /**
     * A HashMap keeps no order of its Long keys. Sort them before replaying the changes.
     */
    public Map<Long, List<BurndownChangeModel>> changes = new HashMap<>();
    public Map<String, String> issueToSummary = new HashMap<>();
    /**
     * Sprints stay untyped maps, with keys as the host sends them.
     */
    public List<Map<String, Object>> sprints = new ArrayList<>();
}
