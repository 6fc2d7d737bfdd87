/*
 * Sorts a report's issues into four lists: completed, incomplete with an estimate, incomplete
 * without one, and punted. It also holds three estimate sums. The lists start empty, so callers
 * can iterate over them without null checks when nothing replaces them.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;

import java.util.ArrayList;
import java.util.List;

/** The issue lists and estimate sums of a sprint, epic or version report. */
public class ReportContent
{
    public List<RapidBoardIssue> completedIssues = new ArrayList<>();
    public List<RapidBoardIssue> incompleteEstimatedIssues = new ArrayList<>();
    public List<RapidBoardIssue> incompleteUnestimatedIssues = new ArrayList<>();
    public List<RapidBoardIssue> puntedIssues = new ArrayList<>();
    public EstimateSum completedIssuesEstimateSum;
    public EstimateSum incompletedIssuesEstimateSum;
    public EstimateSum allIssuesEstimateSum;

    public static class EstimateSum
    {
        /**
         * Each sum carries both a numeric value and the text form the host shows for it.
         */
        public Double value;
        public String text;
    }
}
