package com.atlassian.greenhopper.dataset;

/** What kanban-restricted-parent-issue.zip holds: a kanban board over a parent issue that only some users may see. */
public final class KanbanWithRestrictedParentIssueDataSet
{
    private KanbanWithRestrictedParentIssueDataSet()
    {
    }

    public static final class RapidViews
    {
        /**
         * Same id and name as DefaultDataSet's ALL_RANK, but it holds only for this data set.
         */
        public static final DataSetEntity ALL_RANK = new DataSetEntity(2L, "All Rank");

        private RapidViews()
        {
        }
    }
}
