/*
 * Holds a sprint read from the public API and builds bodies for sprint updates. builder() starts
 * from an empty sprint, and builder(SprintJson) starts from a copy of all eleven fields of an
 * existing one. The Builder's setters change only state, name, dates and goal, so every other
 * field comes through from the source sprint unchanged. setName and setAutoStartStop change an
 * instance in place, outside the builder.
 */
package com.atlassian.functest.greenhopper.rest.api.bean;


/** A sprint of the public API; dates are ISO-8601 text and state is future, active or closed. */
public class SprintJson extends Bean
{
    private Long id;
    private String self;
    private String state;
    private String name;
    private String startDate;
    private String endDate;
    private String completeDate;
    private String activatedDate;
    private Long originBoardId;
    private String goal;
    private Boolean autoStartStop;

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Copies field by field into the builder's own instance, so setters on the returned builder
     * leave the sprint passed in alone; builder(read).setGoal("g").build() keeps read's id, state
     * and dates.
     */
    public static Builder builder(SprintJson sprint)
    {
        final Builder builder = new Builder();
        builder.sprint.id = sprint.id;
        builder.sprint.self = sprint.self;
        builder.sprint.state = sprint.state;
        builder.sprint.name = sprint.name;
        builder.sprint.startDate = sprint.startDate;
        builder.sprint.endDate = sprint.endDate;
        builder.sprint.completeDate = sprint.completeDate;
        builder.sprint.activatedDate = sprint.activatedDate;
        builder.sprint.originBoardId = sprint.originBoardId;
        builder.sprint.goal = sprint.goal;
        builder.sprint.autoStartStop = sprint.autoStartStop;
        return builder;
    }

    public Long getId()
    {
        return id;
    }

    public String getSelf()
    {
        return self;
    }

    public String getState()
    {
        return state;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public String getCompleteDate()
    {
        return completeDate;
    }

    /** When the sprint was really started, which may differ from its planned start date. */
    public String getActivatedDate()
    {
        return activatedDate;
    }

    public Long getOriginBoardId()
    {
        return originBoardId;
    }

    public String getGoal()
    {
        return goal;
    }

    public Boolean getAutoStartStop()
    {
        return autoStartStop;
    }

    public void setAutoStartStop(Boolean autoStartStop)
    {
        this.autoStartStop = autoStartStop;
    }

    /** Builds the body of a sprint update; fields left unset are not sent. */
    public static class Builder
    {
        /**
         * Working instance that the setters write to; build() hands out copies of it.
         */
        private final SprintJson sprint = new SprintJson();

        public Builder setState(String state)
        {
            sprint.state = state;
            return this;
        }

        public Builder setName(String name)
        {
            sprint.name = name;
            return this;
        }

        public Builder setStartDate(String startDate)
        {
            sprint.startDate = startDate;
            return this;
        }

        public Builder setEndDate(String endDate)
        {
            sprint.endDate = endDate;
            return this;
        }

        public Builder setGoal(String goal)
        {
            sprint.goal = goal;
            return this;
        }

        /**
         * Returns a copy made through builder(SprintJson), so later setter calls on this builder
         * do not change sprints already built.
         */
        public SprintJson build()
        {
            return builder(sprint).sprint;
        }
    }
}
