/*
 * Reads the release burndown report in the chart view: the report message, named summary figures
 * parsed to whole numbers, and the number of rows in the issue table. Each lookup goes back
 * through chartView(), so every call finds the element again instead of keeping one.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The release burndown: its message and the figures of its summary.
 */
public class ReleaseBurndownView extends ChartView
{
    private PageElement message()
    {
        return chartView().find(By.className("ghx-report-message"));
    }

    public void waitUntilReportMessageVisible()
    {
        waitUntil(message()::isVisible);
    }

    public String getReportMessage()
    {
        return message().getText().trim();
    }

    /** The first whole number of the summary figure with this name. */
    private Integer figure(String name)
    {
        final String text = chartView().find(By.cssSelector("[data-figure=" + cssValue(name) + "]")).getText();
        // Keeps only the first run of digits. For example, "42% unestimated" becomes "42" and "12
        // of 30" becomes "12". Text with no digit is left as it is, and Integer.valueOf then
        // throws NumberFormatException.
        final String digits = text.replaceAll("^[^0-9]*([0-9]+).*$", "$1");
        return Integer.valueOf(digits.trim());
    }

    public Integer getPercentageUnestimated()
    {
        return figure("percentageUnestimated");
    }

    public Integer getTotalUnestimatedIssues()
    {
        return figure("totalUnestimatedIssues");
    }

    public Integer getTotalEstimatableIssues()
    {
        return figure("totalEstimatableIssues");
    }

    public Integer getTotalStoryPoints()
    {
        return figure("totalStoryPoints");
    }

    public Integer getCompletedStoryPoints()
    {
        return figure("completedStoryPoints");
    }

    public int getNumIssuesInTable()
    {
        // Counts body rows only, so the header row of the table is never included.
        return chartView().findAll(By.cssSelector(".ghx-report-issue-list tbody tr")).size();
    }
}
