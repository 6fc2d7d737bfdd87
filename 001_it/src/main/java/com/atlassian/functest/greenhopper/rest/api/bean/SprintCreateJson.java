/*
 * Request body for creating a sprint, filled through a fluent Builder. The builder keeps one
 * working instance, and build() copies its six fields into a fresh one. An instance returned by
 * build() is therefore not touched by later setter calls, and the same builder can make several
 * bodies. Fields never set stay null.
 */
package com.atlassian.functest.greenhopper.rest.api.bean;

/** The body of a sprint creation: {"name","startDate","endDate","originBoardId","goal","autoStartStop"}. */
public class SprintCreateJson extends Bean
{
    private String name;
    private String startDate;
    private String endDate;
    private Long originBoardId;
    private String goal;
    private Boolean autoStartStop;

    public static Builder builder()
    {
        return new Builder();
    }

    public String getName()
    {
        return name;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public String getEndDate()
    {
        return endDate;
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

    public static class Builder
    {
        /**
         * Working instance that the setters write to; it never leaves the builder itself.
         */
        private final SprintCreateJson sprint = new SprintCreateJson();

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

        public Builder setOriginBoardId(Long originBoardId)
        {
            sprint.originBoardId = originBoardId;
            return this;
        }

        public Builder setGoal(String goal)
        {
            sprint.goal = goal;
            return this;
        }

        public Builder setAutoStartStop(Boolean autoStartStop)
        {
            sprint.autoStartStop = autoStartStop;
            return this;
        }

        public SprintCreateJson build()
        {
            // Example: setName("A").build() followed by setName("B").build() gives two bodies
            // named A and B; handing out the working instance would make both of them B.
            final SprintCreateJson copy = new SprintCreateJson();
            copy.name = sprint.name;
            copy.startDate = sprint.startDate;
            copy.endDate = sprint.endDate;
            copy.originBoardId = sprint.originBoardId;
            copy.goal = sprint.goal;
            copy.autoStartStop = sprint.autoStartStop;
            return copy;
        }
    }
}
