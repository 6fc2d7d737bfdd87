/*
 * Builds the body for updating a sprint, either through the five-value constructor or through a
 * builder that fills one shared request. Dates pass through as strings, unchanged.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

/** Body of a sprint update; dates are the host's display strings, as the sprint model gives them. */
public class UpdateSprintRequest
{
    public String name;
    public String startDate;
    public String endDate;
    public String goal;
    /**
     * A Boolean, so a builder-made request can leave it null and omit it.
     */
    public Boolean autoStartStop;

    public UpdateSprintRequest()
    {
    }

    public UpdateSprintRequest(String name, String startDate, String endDate, String goal, boolean autoStartStop)
    {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.goal = goal;
        // The boolean is boxed here, so a constructor-made request never has it null.
        this.autoStartStop = autoStartStop;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The same instance every setter changes and build returns; the builder has no goal
         * setter, so goal stays null on builder-made requests.
         */
        private final UpdateSprintRequest request = new UpdateSprintRequest();

        public Builder name(String name)
        {
            request.name = name;
            return this;
        }

        public Builder startDate(String startDate)
        {
            request.startDate = startDate;
            return this;
        }

        public Builder endDate(String endDate)
        {
            request.endDate = endDate;
            return this;
        }

        public Builder autoStartStop(Boolean autoStartStop)
        {
            request.autoStartStop = autoStartStop;
            return this;
        }

        public UpdateSprintRequest build()
        {
            return request;
        }
    }
}
