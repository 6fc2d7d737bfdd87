/*
 * Carries the complete-sprint dialog's data as public fields: counts of completed, incomplete and
 * partially complete issues, the keys of mixed parent and sub-task cases, and where incomplete
 * issues can be moved.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.util.ArrayList;
import java.util.List;

/** The complete-sprint dialog's model. */
public class CompleteSprintViewModel
{
    public Long sprintId;
    public String sprintName;
    public Long completedIssues;
    public Long incompleteIssues;
    public Long partiallyCompleteIssues;
    public List<String> finishedParentsWithUnfinishedSubtasks = new ArrayList<>();
    public List<String> unfinishedParentsWithFinishedSubtasks = new ArrayList<>();
    /**
     * The dialog's preselected choice for where incomplete issues go.
     */
    public IssueDestination defaultIncompleteIssueDestination;
    public List<IssueDestination> incompleteIssueDestinations = new ArrayList<>();

    /** Where the incomplete issues may go: the backlog, a future sprint or a new one. */
    public static class IssueDestination
    {
        public Long id;
        public String name;
        public String type;

        /**
         * The getters let callers map or match destinations by id and name.
         */
        public Long getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
    }
}
