package com.atlassian.functest.greenhopper.rest.api.bean;

import java.util.List;

/** What the host tells before a sprint starts: the issues without an estimate and without a time-tracking estimate. */
public class StartSprintJson extends Bean
{
    /**
     * The counts are primitives and read as 0 when the answer omits them, while the lists stay
     * null.
     */
    private long countNotEstimatedIssues;
    private List<String> issuesNotEstimated;
    private long noTrackingEstimateIssueCount;
    private List<String> noTrackingEstimateIssues;

    public long getCountNotEstimatedIssues()
    {
        return countNotEstimatedIssues;
    }

    public List<String> getIssuesNotEstimated()
    {
        return issuesNotEstimated;
    }

    public long getNoTrackingEstimateIssueCount()
    {
        return noTrackingEstimateIssueCount;
    }

    public List<String> getNoTrackingEstimateIssues()
    {
        return noTrackingEstimateIssues;
    }
}
