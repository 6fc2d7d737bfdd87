package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * Report mode of a board: the chart selector and the chart shown.
 */
public class ReportMode extends AbstractComponent
{
    private PageElement report()
    {
        return elementFinder.find(By.id("ghx-report"));
    }

    /**
     * The page binder runs this when it binds the component, so a bound ReportMode already shows
     * the report.
     */
    @WaitUntil
    public void waitUntilLoaded()
    {
        // Presence is tested before visibility.
        waitUntil(() -> report().isPresent() && report().isVisible());
    }

    public boolean isChartView()
    {
        return elementFinder.find(By.id(ChartView.CHART_VIEW_ID)).isVisible();
    }

    public ChartView getChartView()
    {
        return pageBinder.bind(ChartView.class);
    }

    public String getSelectedChartName()
    {
        final Charts selected = getChartView().getChartSelector().getSelectedChart();
        return selected != null ? selected.getName() : null;
    }

    /** Selects the chart if it is not the one shown, and waits for it to load. */
    public ChartView getChartByName(Charts chart)
    {
        final ChartSelector selector = getChartView().getChartSelector();
        // Selects only when another chart is shown, so asking for the current chart does not
        // select it again.
        if (selector.getSelectedChart() != chart)
        {
            selector.selectChart(chart);
        }
        final ChartView view = getChartView();
        view.ensureChartLoaded();
        return view;
    }

    public <T extends ChartView> T getChart(Class<T> chartClass)
    {
        return getChart(chartClass, true);
    }

    /** @param waitForChart wait until the chart has loaded */
    public <T extends ChartView> T getChart(Class<T> chartClass, boolean waitForChart)
    {
        final T chart = pageBinder.bind(chartClass);
        if (waitForChart)
        {
            chart.ensureChartLoaded();
        }
        return chart;
    }
}
