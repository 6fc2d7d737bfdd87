/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.model.rapid;

import java.util.HashSet;
import java.util.Set;

/** A board's working week, time zone and days off. */
public class WorkingDaysConfig
{
    /** Whether each day from Monday (0) to Sunday (6) is a working day. */
    private final boolean[] weekDays;
    private final String timezoneId;
    private final Set<NonWorkingDay> nonWorkingDays;

    private WorkingDaysConfig(Builder builder)
    {
        this.weekDays = builder.weekDays.clone();
        this.timezoneId = builder.timezoneId;
        this.nonWorkingDays = new HashSet<>(builder.nonWorkingDays);
    }

    /** A builder holding a copy of the given config. */
    public static Builder builder(WorkingDaysConfig config)
    {
        final Builder builder = new Builder();
        builder.weekDays = config.weekDays.clone();
        builder.timezoneId = config.timezoneId;
        builder.nonWorkingDays = new HashSet<>(config.nonWorkingDays);
        return builder;
    }

    public boolean isMonday()
    {
        return weekDays[0];
    }

    public boolean isWednesday()
    {
        return weekDays[2];
    }

    public String getTimezoneId()
    {
        return timezoneId;
    }

    public Set<NonWorkingDay> getNonWorkingDays()
    {
        return nonWorkingDays;
    }

    public static class Builder
    {
        private boolean[] weekDays = new boolean[7];
        private String timezoneId;
        private Set<NonWorkingDay> nonWorkingDays = new HashSet<>();

        public Builder monday(boolean working)
        {
            weekDays[0] = working;
            return this;
        }

        public Builder wednesday(boolean working)
        {
            weekDays[2] = working;
            return this;
        }

        public Builder timezoneId(String timezoneId)
        {
            this.timezoneId = timezoneId;
            return this;
        }

        public Builder nonWorkingDays(Set<NonWorkingDay> nonWorkingDays)
        {
            this.nonWorkingDays = new HashSet<>(nonWorkingDays);
            return this;
        }

        public WorkingDaysConfig build()
        {
            return new WorkingDaysConfig(this);
        }
    }
}
