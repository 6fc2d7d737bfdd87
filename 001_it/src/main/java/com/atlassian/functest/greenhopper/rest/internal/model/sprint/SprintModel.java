/*
 * Maps a sprint as the internal resources return it, with its dates kept as the host's display
 * strings rather than parsed. The getters expose the fields callers compare, and toString prints a
 * subset of the fields as one readable line.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

/** A sprint as the internal sprint resources answer it; dates are the host's display strings. */
public class SprintModel
{
    /**
     * The states a sprint passes through: future, then active, then closed.
     */
    public enum State
    {
        FUTURE, ACTIVE, CLOSED
    }

    public Long id;
    public Long sequence;
    public String name;
    public State state;
    public String goal;
    public String startDate;
    public String endDate;
    public String completeDate;
    public String activatedDate;
    public Long rapidViewId;
    public Long originBoardId;
    /**
     * Primitive booleans, so these hold false unless a value is set.
     */
    public boolean autoStartStop;
    public boolean synced;
    public boolean canUpdateSprint;
    public Integer daysRemaining;

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public State getState()
    {
        return state;
    }

    public String getGoal()
    {
        return goal;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public Long getRapidViewId()
    {
        return rapidViewId;
    }

    public boolean isAutoStartStop()
    {
        return autoStartStop;
    }

    @Override
    public String toString()
    {
        // Leaves out the goal, the completion and activation dates, and every id but the sprint's
        // own.
        return "SprintModel{id=" + id + ", name=" + name + ", state=" + state + ", startDate=" + startDate
                + ", endDate=" + endDate + ", autoStartStop=" + autoStartStop + "}";
    }
}
