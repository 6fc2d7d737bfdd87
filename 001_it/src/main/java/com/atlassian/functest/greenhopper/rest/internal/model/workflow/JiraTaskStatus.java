package com.atlassian.functest.greenhopper.rest.internal.model.workflow;

import com.atlassian.jira.rest.api.util.ErrorCollection;

/** Progress of a long-running task of the host. */
public class JiraTaskStatus
{
    public Long taskId;
    public boolean finished;
    public boolean successful;
    public Long progress;
    public String message;
    /**
     * Starts empty, so a status without errors needs no null check.
     */
    public ErrorCollection errorCollection = new ErrorCollection();
}
