/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.model.rapid;

import java.util.Objects;

/** A day off in a board's working-days calendar, held as its ISO 8601 date (yyyy-MM-dd). */
public class NonWorkingDay
{
    private final Long id;
    private final String iso8601Date;

    private NonWorkingDay(Long id, String iso8601Date)
    {
        this.id = id;
        this.iso8601Date = iso8601Date;
    }

    public static NonWorkingDay fromISO8061String(String iso8601Date)
    {
        return new NonWorkingDayBuilder().iso8601Date(iso8601Date).build();
    }

    public Long getId()
    {
        return id;
    }

    public String getIso8601Date()
    {
        return iso8601Date;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NonWorkingDay && Objects.equals(id, ((NonWorkingDay) o).id)
                && Objects.equals(iso8601Date, ((NonWorkingDay) o).iso8601Date);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, iso8601Date);
    }

    public static class NonWorkingDayBuilder
    {
        private Long id;
        private String iso8601Date;

        public NonWorkingDayBuilder id(Long id)
        {
            this.id = id;
            return this;
        }

        public NonWorkingDayBuilder iso8601Date(String iso8601Date)
        {
            this.iso8601Date = iso8601Date;
            return this;
        }

        public NonWorkingDay build()
        {
            return new NonWorkingDay(id, iso8601Date);
        }
    }
}
