/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.lexorank.balance;

import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.jira.issue.index.ReindexAllStartedEvent;

public interface LexoRankBalancingService
{
    void onJiraReindexStart(ReindexAllStartedEvent event);

    void onJiraReindexComplete(ReindexAllCompletedEvent event);
}
