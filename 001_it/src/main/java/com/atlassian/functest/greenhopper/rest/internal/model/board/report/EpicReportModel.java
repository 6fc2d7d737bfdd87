package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

import java.util.ArrayList;
import java.util.List;

/** The epic report: the epic, its issues and the keys of those that can take an estimate. */
public class EpicReportModel
{
    public EpicModel epic;
    /**
     * Null until set. The lists inside start empty.
     */
    public ReportContent contents;
    public List<String> estimatableIssueKeys = new ArrayList<>();

    public static class EpicModel
    {
        public Long id;
        public String key;
        public String label;
        public String summary;
        /**
         * A primitive, so it reads false rather than null until set.
         */
        public boolean done;
    }
}
