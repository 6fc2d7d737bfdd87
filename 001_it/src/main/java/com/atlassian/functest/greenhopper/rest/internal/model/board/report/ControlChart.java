/*
 * Models the control chart as raw column maps beside per-issue lists of times. Every field is
 * filled by name from the answer, and the lists start empty.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The control chart: each issue's time in each column. */
public class ControlChart
{
    public Long currentTime;
    public List<Map<String, Object>> columns = new ArrayList<>();
    public List<ChartIssue> issues = new ArrayList<>();
    public WorkRateData workRateData;

    public static class ChartIssue
    {
        public String key;
        public String summary;
        /**
         * Each issue has three Long lists. Nothing here checks that their lengths match each other
         * or match columns.
         */
        public List<Long> leaveTimes = new ArrayList<>();
        public List<Long> totalTime = new ArrayList<>();
        public List<Long> workingTime = new ArrayList<>();
    }
}
