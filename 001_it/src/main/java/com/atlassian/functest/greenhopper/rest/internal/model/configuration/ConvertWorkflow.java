package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

/** Answer of a workflow conversion: the long-running task doing it, if one was needed. */
public class ConvertWorkflow
{
    /**
     * Both are boxed and may be null, as when no task was started.
     */
    public Long taskId;
    public Integer numIssuesToMigrate;
}
