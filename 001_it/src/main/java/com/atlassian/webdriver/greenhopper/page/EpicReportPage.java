/*
 * Passes the epicReport report name and the board id to the report mode superclass.
 */
package com.atlassian.webdriver.greenhopper.page;

/**
 * A board's epic report.
 */
public class EpicReportPage extends ReportModePage
{
    public EpicReportPage(Long rapidViewId)
    {
        super(rapidViewId, "epicReport");
    }
}
