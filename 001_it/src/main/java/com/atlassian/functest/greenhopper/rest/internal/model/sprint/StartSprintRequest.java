/*
 * Builds the body for starting a sprint, either from the start dialog's offered values or from an
 * existing sprint's own fields. Both factories fill the same seven fields; only the source of the
 * name, dates and goal differs.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

/** Body of a sprint start. */
public class StartSprintRequest
{
    public Long sprintId;
    public Long rapidViewId;
    public String name;
    public String startDate;
    public String endDate;
    public String goal;
    /**
     * A primitive, so the request always carries a value, false unless set.
     */
    public boolean autoStartStop;

    /** Starts the sprint with the values the start dialog offers. */
    public static StartSprintRequest create(StartSprintModel model)
    {
        final StartSprintRequest request = new StartSprintRequest();
        request.sprintId = model.sprintId;
        request.rapidViewId = model.rapidViewId;
        // The name and dates are the dialog's defaults, while the goal is the model's current
        // goal.
        request.name = model.defaultName;
        request.startDate = model.defaultStartDate;
        request.endDate = model.defaultEndDate;
        request.goal = model.goal;
        request.autoStartStop = model.autoStartStop;
        return request;
    }

    /** Starts the sprint with its own name, dates and goal. */
    public static StartSprintRequest create(SprintModel sprint)
    {
        final StartSprintRequest request = new StartSprintRequest();
        request.sprintId = sprint.id;
        request.rapidViewId = sprint.rapidViewId;
        request.name = sprint.name;
        // The sprint's display-string dates are passed on unchanged.
        request.startDate = sprint.startDate;
        request.endDate = sprint.endDate;
        request.goal = sprint.goal;
        request.autoStartStop = sprint.autoStartStop;
        return request;
    }
}
