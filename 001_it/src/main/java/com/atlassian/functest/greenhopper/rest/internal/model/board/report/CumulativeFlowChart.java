package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The cumulative flow diagram: when issues moved between the board's columns. */
public class CumulativeFlowChart
{
    public List<Map<String, Object>> columns = new ArrayList<>();
    /**
     * A HashMap keeps no key order. Sort the keys before walking the changes in sequence.
     */
    public Map<Long, List<Map<String, Object>>> columnChanges = new HashMap<>();
    public Long now;
    public Long firstChangeTime;
}
