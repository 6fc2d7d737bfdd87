package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import java.util.Collection;

import org.openqa.selenium.By;

/**
 * The burnup report.
 */
public class BurnupChartView extends ChartView
{
    /** The labels of the chart's axes. */
    public Collection<String> getAxisLabels()
    {
        // Collects labels from any of the axis-label markups the selector lists.
        return texts(chartView().findAll(By.cssSelector(".ghx-axis-label, .flot-y-axis .tickLabel.axis-label, .axisLabels")));
    }

    /** The estimate statistic the picker shows. */
    public String getSelectedEstimate()
    {
        // Returns the picker's trimmed text, not an id.
        return chartView().find(By.cssSelector(".js-estimate-picker .js-selected, #ghx-chart-estimate-picker")).getText().trim();
    }
}
