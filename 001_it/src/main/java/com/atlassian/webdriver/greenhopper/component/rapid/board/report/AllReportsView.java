package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The list of all the reports a board offers.
 */
public class AllReportsView extends AbstractComponent
{
    private PageElement view()
    {
        return elementFinder.find(By.id("ghx-all-reports"));
    }

    @WaitUntil
    public void waitUntilShown()
    {
        waitUntil(() -> view().isVisible());
    }

    /** True when a report with this key (or title) is listed. */
    public boolean hasReportFor(String report)
    {
        // Tries the report key first, then an exact, trimmed match on the headings; either one is
        // enough.
        return view().find(By.cssSelector("[data-report-key=" + cssValue(report) + "]")).isPresent()
                || view().findAll(By.cssSelector(".ghx-report-title, h3, h4")).stream().anyMatch(e -> e.getText().trim().equals(report));
    }
}
