package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** Moving issues into a board column: the request, and what the host did or offers instead. */
public class IssueTransitionAndRankServiceData
{
    public static class TransitionAndRankRequest
    {
        public Long rapidViewId;
        public List<String> issueKeys = new ArrayList<>();
        /**
         * The id of the target column, not a status id.
         */
        public Long targetColumn;
        public Long rankCustomFieldId;
        /**
         * Takes either an issue id or a key.
         */
        public String rankAfterIssueIdOrKey;
        public boolean calculateNewIssuesOrder;
    }

    public static class TransitionAndRankResult
    {
        public boolean issuesWereTransitioned;
        public boolean issuesWereRanked;
        /** The transitions to choose from when more than one leads into the column. */
        public List<TransitionEntry> possibleTransitions = new ArrayList<>();
        public List<RapidBoardIssue> updatedIssues = new ArrayList<>();
        public List<String> newIssuesOrder = new ArrayList<>();
    }

    /**
     * One transition the user can pick, with the id of the status it leads to.
     */
    public static class TransitionEntry
    {
        public Long id;
        public String name;
        public Long toStatusId;
    }
}
