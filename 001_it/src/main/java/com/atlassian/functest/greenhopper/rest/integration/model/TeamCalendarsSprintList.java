package com.atlassian.functest.greenhopper.rest.integration.model;

import java.util.List;

/** The sprints the team-calendar integration lists; start and end are rendered as ddMMyyyyHHmmSS in the host's zone. */
public class TeamCalendarsSprintList
{
    public List<TeamCalendarsSprint> sprints;

    public static class TeamCalendarsSprint
    {
        public long id;
        public String name;
        public boolean closed;
        /**
         * Start and end are in the ddMMyyyyHHmmSS form, not ISO-8601, and must be parsed in the
         * host's zone.
         */
        public String start;
        public String end;
        public List<Project> projects;
    }

    public static class Project
    {
        public String key;
        public String name;
    }
}
