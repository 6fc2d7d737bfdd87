/*
 * Opens a board's report mode with the view parameter reporting&chart=sprintRetrospective.
 */
package com.atlassian.webdriver.greenhopper.page;

/**
 * A board's sprint report.
 */
public class SprintReportPage extends ReportModePage
{
    public SprintReportPage(Long rapidViewId)
    {
        super(rapidViewId, "sprintRetrospective");
    }
}
