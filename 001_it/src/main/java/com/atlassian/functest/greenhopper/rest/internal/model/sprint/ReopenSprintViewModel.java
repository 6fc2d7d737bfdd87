package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

/** The reopen-sprint dialog's model: what reopening would do with the sprint's issues. */
public class ReopenSprintViewModel
{
    public Long sprintId;
    public String sprintName;
    /**
     * These counts are boxed, so an absent count reads as null, not zero.
     */
    public Long issuesMovedBack;
    public Long incompleteIssuesNotMovedBack;
    public Long completedIssuesNotMovedBack;
}
