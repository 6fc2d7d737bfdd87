/*
 * Maps one version of the versions panel, with its release state, its dates as strings and its
 * issue counts.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.version;

/** A version as the plan mode's versions panel lists it. */
public class VersionInListModel
{
    public Long id;
    public String name;
    public String description;
    public Long projectId;
    public boolean released;
    public String startDate;
    public String releaseDate;
    public VersionStats versionStats;

    public String getName()
    {
        return name;
    }

    /**
     * The version's issue counts: the total, and its done and not-done parts.
     */
    public static class VersionStats
    {
        public int totalIssueCount;
        public int done;
        public int notDone;
    }
}
