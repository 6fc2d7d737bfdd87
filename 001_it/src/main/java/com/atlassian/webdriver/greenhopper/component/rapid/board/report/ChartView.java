/*
 * Base page object for report charts: subclasses reach the chart area by its fixed id and share
 * the loading wait. Time frames are an inner helper used in order: open the dialog, pick a period,
 * apply; apply closes the dialog and then waits for the chart to load again.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The chart area of report mode; the charts extend it.
 */
public class ChartView extends AbstractComponent
{
    static final String CHART_VIEW_ID = "ghx-chart-view";

    protected PageElement chartView()
    {
        return elementFinder.find(By.id(CHART_VIEW_ID));
    }

    public ChartSelector getChartSelector()
    {
        return pageBinder.bind(ChartSelector.class);
    }

    /** Waits until the chart has finished loading its data. */
    public void ensureChartLoaded()
    {
        // Loaded means visible, without the loading class and with no visible throbber; all three
        // must hold at once.
        waitUntil(() -> chartView().isVisible() && !chartView().hasClass("ghx-loading")
                && !chartView().find(By.className("ghx-throbber")).isVisible());
    }

    public TimeFrames getTimeFrames()
    {
        return new TimeFrames();
    }

    /** The time frame selection of the cumulative flow diagram and the control chart. */
    public class TimeFrames
    {
        private PageElement trigger()
        {
            return chartView().find(By.className("js-chart-timeframe"));
        }

        public String getSelectedTimePeriodId()
        {
            // The period id comes from the trigger's data-period attribute, not its label.
            return trigger().getAttribute("data-period");
        }

        public TimeFrames openDialog()
        {
            trigger().click();
            waitUntil(() -> elementFinder.find(By.id("ghx-chart-timeframe-dialog")).isVisible());
            return this;
        }

        public TimeFrames setSelectedTimePeriodId(String periodId)
        {
            // Selects the option whose value is the period id; the dialog must already be open.
            elementFinder.find(By.cssSelector("#ghx-chart-timeframe-dialog option[value=" + cssValue(periodId) + "]")).select();
            return this;
        }

        public void apply()
        {
            elementFinder.find(By.cssSelector("#ghx-chart-timeframe-dialog .aui-button-primary")).click();
            waitUntil(() -> !elementFinder.find(By.id("ghx-chart-timeframe-dialog")).isVisible());
            // Waiting for the load as well means callers read the chart for the new period.
            ensureChartLoaded();
        }
    }
}
