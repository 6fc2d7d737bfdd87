package com.atlassian.functest.greenhopper.rest.internal.model.board.workingdays;

import java.util.ArrayList;
import java.util.List;

/** A board's working days: week days, time zone and the non-working dates. */
public class WorkingDaysConfigModel
{
    public Long rapidViewId;
    public WeekDaysModel weekDays;
    public TimeZoneEditModel timeZoneEditModel;
    public List<NonWorkingDay> nonWorkingDays = new ArrayList<>();

    public static class TimeZoneEditModel
    {
        /**
         * Two zone ids kept as text. The board's zone and the server's need not match.
         */
        public String currentTimeZoneId;
        public String serverTimeZoneId;
    }

    public static class NonWorkingDay
    {
        /**
         * Kept as text. Nothing here parses or checks the date.
         */
        public String iso8601Date;
    }
}
