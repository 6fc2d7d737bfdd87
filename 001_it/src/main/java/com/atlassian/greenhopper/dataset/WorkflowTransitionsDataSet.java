package com.atlassian.greenhopper.dataset;

/** The data set of the work-transition tests: one project whose workflow has the transitions Create, Start and Finished. */
public final class WorkflowTransitionsDataSet
{
    /**
     * The only project here. It shares the id 10000 with FULL of the default data set.
     */
    public static final Long PROJECT_ID = 10000L;

    private WorkflowTransitionsDataSet()
    {
    }
}
