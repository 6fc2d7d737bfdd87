/*
 * Builds the body for creating a sprint: the builder fills one request object and build hands that
 * same object back. Dates come in as Joda DateTime or java.time Instant and are stored as their
 * toString text, so both forms go out as ISO-8601 strings.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.time.Instant;

import org.joda.time.DateTime;

/** Body of a sprint creation; unset values are left out and the host picks its defaults. */
public class CreateSprintRequest
{
    public String name;
    public String goal;
    public String startDate;
    public String endDate;
    public Long originBoardId;
    /**
     * Boolean wrappers rather than booleans, so an unset flag stays null and can be left out of
     * the body.
     */
    public Boolean autoStartStop;
    public Boolean synced;

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Every setter changes this one instance, and build returns it without copying, so setting
         * values after build changes the request already handed out.
         */
        private final CreateSprintRequest request = new CreateSprintRequest();

        public Builder name(String name)
        {
            request.name = name;
            return this;
        }

        public Builder goal(String goal)
        {
            request.goal = goal;
            return this;
        }

        public Builder startDate(DateTime startDate)
        {
            // Null clears the date; otherwise Joda's ISO text, with its zone offset, is stored.
            request.startDate = startDate == null ? null : startDate.toString();
            return this;
        }

        public Builder endDate(DateTime endDate)
        {
            request.endDate = endDate == null ? null : endDate.toString();
            return this;
        }

        public Builder startDate(Instant startDate)
        {
            // Instant's toString is ISO-8601 in UTC, ending in Z.
            request.startDate = startDate == null ? null : startDate.toString();
            return this;
        }

        public Builder endDate(Instant endDate)
        {
            request.endDate = endDate == null ? null : endDate.toString();
            return this;
        }

        public Builder originBoardId(Long originBoardId)
        {
            request.originBoardId = originBoardId;
            return this;
        }

        public Builder autoStartStop(Boolean autoStartStop)
        {
            request.autoStartStop = autoStartStop;
            return this;
        }

        public Builder synced(Boolean synced)
        {
            request.synced = synced;
            return this;
        }

        public CreateSprintRequest build()
        {
            return request;
        }
    }
}
