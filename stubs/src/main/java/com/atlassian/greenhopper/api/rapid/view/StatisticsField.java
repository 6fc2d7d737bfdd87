/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.api.rapid.view;

/** What a board estimates with: here, the issue count. */
public class StatisticsField
{
    private final String typeId;

    private StatisticsField(String typeId)
    {
        this.typeId = typeId;
    }

    public static StatisticsField buildIssueCount()
    {
        return new StatisticsField("issueCount");
    }
}
