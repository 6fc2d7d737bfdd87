/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.issue.index;

public class ReindexAllCompletedEvent
{
    private final long totalTime;
    private final boolean usingBackgroundIndexing;
    private final boolean updateReplicatedIndex;

    public ReindexAllCompletedEvent(long totalTime, boolean usingBackgroundIndexing, boolean updateReplicatedIndex)
    {
        this.totalTime = totalTime;
        this.usingBackgroundIndexing = usingBackgroundIndexing;
        this.updateReplicatedIndex = updateReplicatedIndex;
    }
}
