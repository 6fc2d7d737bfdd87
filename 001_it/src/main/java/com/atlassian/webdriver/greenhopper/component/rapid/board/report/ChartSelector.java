/*
 * Page object for report mode's chart picker: items are found by a report-key or chart-id
 * attribute, mapped to Charts values, and selected by clicking their link. The binder's wait hook
 * holds until the picker has at least one item. Items whose id matches no Charts value are skipped
 * in the selected-chart and option lists.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The chart picker of report mode (the chart list and its "All reports" entry).
 */
public class ChartSelector extends AbstractComponent
{
    private PageElement selector()
    {
        return elementFinder.find(By.id("ghx-chart-selector"));
    }

    private List<PageElement> items()
    {
        return selector().findAll(By.cssSelector("[data-report-key], [data-chart-id]"));
    }

    private static String idOf(PageElement item)
    {
        final String key = item.getAttribute("data-report-key");
        // Prefers data-report-key and falls back to data-chart-id; null when the item has neither.
        return key != null ? key : item.getAttribute("data-chart-id");
    }

    @WaitUntil
    public void waitUntil()
    {
        // Waits for items, not just the container, so the lists below are not read while empty.
        waitUntil(() -> selector().isPresent() && !items().isEmpty());
    }

    public Charts getSelectedChart()
    {
        // Either of two classes marks the selected chart; null when none is selected or its id is
        // unknown to Charts.
        return items().stream().filter(i -> i.hasClass("aui-nav-selected") || i.hasClass("ghx-selected"))
                .map(i -> Charts.forId(idOf(i))).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public List<Charts> getChartOptions()
    {
        return items().stream().map(i -> Charts.forId(idOf(i))).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public void selectChart(Charts chart)
    {
        selectChart(chart.getId());
    }

    /** Clicks the chart with this id and waits until it is the selected one. */
    public void selectChart(String chartId)
    {
        // Matched on the raw id, so an item with no Charts value can still be selected.
        final PageElement item = items().stream().filter(i -> chartId.equals(idOf(i))).findFirst()
                .orElseThrow(() -> new IllegalStateException("No chart " + chartId + " to select"));
        item.find(By.tagName("a")).click();
        // The wait ends only when this item carries a selected class; another item being selected
        // does not count.
        waitUntil(() -> items().stream().anyMatch(i -> chartId.equals(idOf(i)) && (i.hasClass("aui-nav-selected") || i.hasClass("ghx-selected"))));
    }

    private PageElement allReportsLink()
    {
        return selector().find(By.className("js-all-reports"));
    }

    public boolean hasAllReportsOption()
    {
        // Checks presence in the picker's markup, not visibility.
        return allReportsLink().isPresent();
    }

    public AllReportsView openAllReports()
    {
        allReportsLink().click();
        return pageBinder.bind(AllReportsView.class);
    }
}
