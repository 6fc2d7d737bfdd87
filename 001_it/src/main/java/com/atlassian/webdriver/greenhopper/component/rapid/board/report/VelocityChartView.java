/*
 * Reads and drives the velocity chart in the chart view. Most getters return timed conditions that
 * look up one part of the chart by CSS class each time they are evaluated, so they follow the page
 * as it re-renders. The empty state, the average box and the table are wrapped in small readers
 * that hold the element found when they were built. The table reader turns each row into a list of
 * cell texts. The date range picker is an inner class, so it can use the view's lookups and waits;
 * after choosing a range it waits for the chart again.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The velocity chart: its chart, table, average, date range picker, empty state and warnings.
 */
public class VelocityChartView extends ChartView
{
    /**
     * Searches only inside the chart view, by a single class name.
     */
    private PageElement part(String className)
    {
        return chartView().find(By.className(className));
    }

    private TimedCondition visible(String className)
    {
        return condition(() -> part(className).isVisible());
    }

    public void waitUntilChartIsLoaded()
    {
        // ensureChartLoaded is followed by a second wait until either the chart or the empty state
        // is present, because the view can render either one.
        ensureChartLoaded();
        waitUntil(() -> part("ghx-velocity-chart").isPresent() || part("ghx-empty-state").isPresent());
    }

    public TimedCondition chartIsPresent()
    {
        return condition(() -> part("ghx-velocity-chart").isPresent());
    }

    public TimedCondition emptyStatePresent()
    {
        return condition(() -> part("ghx-empty-state").isPresent());
    }

    public TimedCondition velocityTablePresent()
    {
        return condition(() -> part("ghx-velocity-table").isPresent());
    }

    public TimedCondition dateRangePickerPresent()
    {
        return condition(() -> part("js-date-range-picker").isPresent());
    }

    public TimedCondition feedbackCollectorButtonPresent()
    {
        return condition(() -> part("js-feedback-collector").isPresent());
    }

    public TimedCondition viewingOptionsVisible()
    {
        return visible("ghx-viewing-options");
    }

    public TimedCondition maxSprintsWarningPresent()
    {
        return condition(() -> part("ghx-max-sprints-warning").isPresent());
    }

    public TimedCondition maxSprintsWarningHasText(String text)
    {
        // Compares the trimmed text exactly, so a warning that only contains the text does not
        // match.
        return condition(() -> text.equals(part("ghx-max-sprints-warning").getText().trim()));
    }

    public EmptyState getEmptyState()
    {
        // The element is found when this method runs and is then held by the reader; later calls
        // on the reader query inside that element.
        return new EmptyState(part("ghx-empty-state"));
    }

    public VelocityTable getVelocityTable()
    {
        return new VelocityTable(part("ghx-velocity-table"));
    }

    public VelocityInfo getVelocityInfo()
    {
        return new VelocityInfo(part("ghx-velocity-info"));
    }

    public DateRangePicker getDateRangePicker()
    {
        return new DateRangePicker();
    }

    /** The message shown instead of the chart when there is no sprint to show. */
    public static class EmptyState
    {
        private final PageElement element;

        EmptyState(PageElement element)
        {
            this.element = element;
        }

        public String getImgUrl()
        {
            return element.find(By.tagName("img")).getAttribute("src");
        }

        public String getHeaderContent()
        {
            return element.find(By.cssSelector("h1, h2, h3, h4")).getText().trim();
        }

        public String getDetailsContent()
        {
            return element.find(By.tagName("p")).getText().trim();
        }
    }

    /** The average velocity box. */
    public static class VelocityInfo
    {
        private final PageElement element;

        VelocityInfo(PageElement element)
        {
            this.element = element;
        }

        public String getHeader()
        {
            return element.find(By.cssSelector("h1, h2, h3, h4, .ghx-velocity-info-header")).getText().trim();
        }

        public String getContent()
        {
            return element.find(By.cssSelector("p, .ghx-velocity-info-content")).getText().trim();
        }
    }

    /** The table of sprints under the chart. */
    public static class VelocityTable
    {
        private final PageElement element;

        VelocityTable(PageElement element)
        {
            this.element = element;
        }

        public VelocityTableRow getTableHeader()
        {
            // Header cells are wrapped in the same row type, so the column getters also read the
            // header labels by position.
            return new VelocityTableRow(texts(element.findAll(By.cssSelector("thead th"))));
        }

        public List<VelocityTableRow> getRows()
        {
            // Rows keep their page order, and each row keeps its td cells from left to right.
            return element.findAll(By.cssSelector("tbody tr")).stream()
                    .map(row -> new VelocityTableRow(texts(row.findAll(By.tagName("td")))))
                    .collect(Collectors.toList());
        }
    }

    /** One row of the table, as a bean of its cells. */
    public static class VelocityTableRow
    {
        /**
         * Cells by position: 0 is the sprint name, 1 committed, 2 completed, 3 start date, 4 end
         * date and 5 the sprint goal.
         */
        private final List<String> cells;

        VelocityTableRow(List<String> cells)
        {
            this.cells = cells;
        }

        private String cell(int index)
        {
            // A missing cell gives "" instead of throwing. In a row of three cells, getStartDate
            // (index 3) returns "".
            return index < cells.size() ? cells.get(index) : "";
        }

        public String getSprintName()
        {
            return cell(0);
        }

        public String getCommitted()
        {
            return cell(1);
        }

        public String getCompleted()
        {
            return cell(2);
        }

        public String getStartDate()
        {
            return cell(3);
        }

        public String getEndDate()
        {
            return cell(4);
        }

        public String getSprintGoal()
        {
            return cell(5);
        }

        @Override
        public String toString()
        {
            // Prints the list of cells, for example [Sprint 1, 10, 8].
            return cells.toString();
        }
    }

    /** The picker of the time range the chart covers. */
    public class DateRangePicker
    {
        /**
         * Each constant holds the month count that is matched against the data-months attribute of
         * an option.
         */
        public enum FixedDateRange
        {
            MONTHS_3("3"), MONTHS_6("6"), MONTHS_12("12");

            private final String months;

            FixedDateRange(String months)
            {
                this.months = months;
            }
        }

        public void selectFixedRange(FixedDateRange range)
        {
            part("js-date-range-picker").find(By.tagName("button")).click();
            // The option is looked up on the whole page. MONTHS_6, for example, gives
            // .js-date-range-option[data-months='6'].
            final PageElement option = elementFinder.find(By.cssSelector(".js-date-range-option[data-months='" + range.months + "']"));
            waitUntil(option::isVisible);
            option.click();
            // Waits for the reloaded chart or the empty state, so the caller reads the new range.
            waitUntilChartIsLoaded();
        }
    }
}
