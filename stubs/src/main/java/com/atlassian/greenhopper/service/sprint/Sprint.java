/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.sprint;

import org.joda.time.DateTime;

/** A sprint of a board. */
public class Sprint
{
    public enum State
    {
        FUTURE, ACTIVE, CLOSED
    }

    private final Long id;
    private final Long sequence;
    private final Long rapidViewId;
    private final State state;
    private final String name;
    private final DateTime startDate;
    private final DateTime endDate;
    private final DateTime completeDate;

    private Sprint(Builder builder)
    {
        this.id = builder.id;
        this.sequence = builder.sequence;
        this.rapidViewId = builder.rapidViewId;
        this.state = builder.state;
        this.name = builder.name;
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
        this.completeDate = builder.completeDate;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /** A builder holding a copy of the given sprint. */
    public static Builder builder(Sprint sprint)
    {
        return new Builder().id(sprint.id).sequence(sprint.sequence).rapidViewId(sprint.rapidViewId).state(sprint.state)
                .name(sprint.name).startDate(sprint.startDate).endDate(sprint.endDate).completeDate(sprint.completeDate);
    }

    public Long getId()
    {
        return id;
    }

    public Long getSequence()
    {
        return sequence;
    }

    public Long getRapidViewId()
    {
        return rapidViewId;
    }

    public State getState()
    {
        return state;
    }

    public boolean isFuture()
    {
        return state == State.FUTURE;
    }

    public boolean isActive()
    {
        return state == State.ACTIVE;
    }

    public boolean isClosed()
    {
        return state == State.CLOSED;
    }

    public String getName()
    {
        return name;
    }

    public DateTime getStartDate()
    {
        return startDate;
    }

    public DateTime getEndDate()
    {
        return endDate;
    }

    public DateTime getCompleteDate()
    {
        return completeDate;
    }

    public static class Builder
    {
        private Long id;
        private Long sequence;
        private Long rapidViewId;
        private State state;
        private String name;
        private DateTime startDate;
        private DateTime endDate;
        private DateTime completeDate;

        public Builder id(Long id)
        {
            this.id = id;
            return this;
        }

        public Builder sequence(Long sequence)
        {
            this.sequence = sequence;
            return this;
        }

        public Builder rapidViewId(Long rapidViewId)
        {
            this.rapidViewId = rapidViewId;
            return this;
        }

        public Builder state(State state)
        {
            this.state = state;
            return this;
        }

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder startDate(DateTime startDate)
        {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(DateTime endDate)
        {
            this.endDate = endDate;
            return this;
        }

        public Builder completeDate(DateTime completeDate)
        {
            this.completeDate = completeDate;
            return this;
        }

        public Sprint build()
        {
            return new Sprint(this);
        }
    }
}
