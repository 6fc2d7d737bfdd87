package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

import java.util.ArrayList;
import java.util.List;

/** A board's work rate over time: 1 on working stretches, 0 on non-working ones. */
public class WorkRateData
{
    public String timezone;
    public List<RateEntry> rates = new ArrayList<>();

    public static class RateEntry
    {
        public Long start;
        public Long end;
        /**
         * Boxed, so a rate may be null. Unboxing a null rate throws.
         */
        public Integer rate;
    }
}
