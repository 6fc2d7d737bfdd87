/*
 * Hamcrest matcher that accepts one Charts value, plus a holder of ready-made matcher lists, one
 * for each Charts list a kind of board offers, built once when the holder class is loaded.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/** One report of a board's report selector. */
public class ChartsMatcher extends TypeSafeMatcher<Charts>
{
    private final Charts chart;

    public ChartsMatcher(Charts chart)
    {
        this.chart = chart;
    }

    @Override
    protected boolean matchesSafely(Charts item)
    {
        // Compares references, so only the very same Charts instance matches, not an equal copy.
        return chart == item;
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("the report ").appendValue(chart.getName());
    }

    /** Matchers of the reports a kind of board offers. */
    public static final class ChartsMatcherGenerator
    {
        public static final List<ChartsMatcher> KANBAN_CHART_MATCHERS = matchers(Charts.chartsAvailableOnKanbanBoard());
        public static final List<ChartsMatcher> SCRUM_CHART_MATCHERS = matchers(Charts.chartsAvailableOnScrumBoard());
        public static final List<ChartsMatcher> SCRUM_ONLY_CHART_MATCHERS = matchers(Charts.chartsAvailableOnlyOnScrumBoard());

        private ChartsMatcherGenerator()
        {
        }

        /**
         * Wraps each Charts in its own matcher and keeps the list's order, so the result can be
         * handed to an order-sensitive list matcher.
         */
        private static List<ChartsMatcher> matchers(List<Charts> charts)
        {
            return charts.stream().map(ChartsMatcher::new).collect(Collectors.toList());
        }
    }
}
