package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

/**
 * A board in report mode, opened at the given chart (the board's default one when none).
 */
public class ReportModePage extends RapidBoardPage
{
    private final String chart;

    public ReportModePage(Long rapidViewId)
    {
        this(rapidViewId, null);
    }

    protected ReportModePage(Long rapidViewId, String chart)
    {
        super(rapidViewId);
        this.chart = chart;
    }

    @Override
    protected String getViewParameter()
    {
        // With no chart the parameter is just "reporting", so the board opens its default chart. A
        // chart is appended as a second parameter: "sprintRetrospective" gives
        // "reporting&chart=sprintRetrospective".
        return chart == null ? "reporting" : "reporting&chart=" + chart;
    }

    @WaitUntil
    public void waitForReportMode()
    {
        Poller.waitUntilTrue(elementFinder.find(By.id(REPORT_MODE_ID)).timed().isVisible());
    }

    /** Opens the report switcher of the sub-navigation and gives its list of reports. */
    public PageElement getSubnavReportSwitchContent()
    {
        final PageElement content = elementFinder.find(By.id("subnav-trigger-report-content"));
        // The trigger is clicked only while the list is hidden, so calling this with the switcher
        // already open clicks nothing.
        if (!content.isVisible())
        {
            elementFinder.find(By.id("subnav-trigger-report")).click();
        }
        return content;
    }

    /** The panel the chart is drawn in, with its description. */
    public PageElement getChartPanelContent()
    {
        return elementFinder.find(By.id("ghx-chart-content"));
    }

    /** The message the chart shows instead of data (such as no data yet). */
    public PageElement getAuiMessage()
    {
        // The message may sit in either container, so the selector list matches it in both.
        return elementFinder.find(By.cssSelector("#ghx-chart-message .aui-message, #ghx-chart-content .aui-message"));
    }
}
