/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.rank;

import com.atlassian.greenhopper.model.validation.ErrorCollection;

import java.util.List;
import java.util.Map;

/** Result of ranking several items: the ids that moved, and the errors of those that could not. */
public class BatchRankChange
{
    private final List<Long> successfulRankChanges;
    private final Map<Long, ErrorCollection> errorCollections;

    public BatchRankChange(List<Long> successfulRankChanges, Map<Long, ErrorCollection> errorCollections)
    {
        this.successfulRankChanges = successfulRankChanges;
        this.errorCollections = errorCollections;
    }

    public List<Long> getSuccessfulRankChanges()
    {
        return successfulRankChanges;
    }

    public Map<Long, ErrorCollection> getErrorCollections()
    {
        return errorCollections;
    }
}
