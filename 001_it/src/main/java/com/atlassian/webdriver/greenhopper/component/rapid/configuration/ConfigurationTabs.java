package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The tabs of the board configuration page; each getter opens its tab and binds its pane.
 */
public class ConfigurationTabs extends AbstractComponent
{
    /** Clicks the tab with this id (the "tab" parameter of the page) and waits for its pane. */
    private void open(String tabId)
    {
        // The tab id is also the suffix of the pane id, so "columns" opens ghx-config-columns; a
        // new tab must keep both in step.
        final PageElement tab = elementFinder.find(By.cssSelector("#ghx-config-nav [data-tabitem=" + cssValue(tabId) + "] a"));
        tab.click();
        waitUntil(() -> elementFinder.find(By.id("ghx-config-" + tabId)).isVisible());
    }

    public ColumnsPane getColumnsPane()
    {
        open("columns");
        return pageBinder.bind(ColumnsPane.class);
    }

    public FilterPane getFilterPane()
    {
        open("filter");
        return pageBinder.bind(FilterPane.class);
    }

    /** The filter pane of the tab shown now, without switching tabs. */
    public FilterPane bindFilterPane()
    {
        // For when the filter tab is already shown; it does not click.
        return pageBinder.bind(FilterPane.class);
    }

    /**
     * Returns nothing: it only opens the tab and waits for its pane.
     */
    public void getSwimlanesPane()
    {
        open("swimlanes");
    }

    public void bindSwimlanesPane()
    {
        // Waits for the pane as open() does, but without clicking its tab.
        waitUntil(() -> elementFinder.find(By.id("ghx-config-swimlanes")).isVisible());
    }

    public void getQuickFiltersPane()
    {
        open("quickFilters");
    }

    public void bindQuickFiltersPane()
    {
        waitUntil(() -> elementFinder.find(By.id("ghx-config-quickFilters")).isVisible());
    }

    public CardColorPane getCardColorPane()
    {
        open("cardColors");
        return pageBinder.bind(CardColorPane.class);
    }

    public CardLayoutPane getCardLayoutPane()
    {
        open("cardLayout");
        return pageBinder.bind(CardLayoutPane.class);
    }

    public CardEstimatePane getEstimatePane()
    {
        open("estimation");
        return pageBinder.bind(CardEstimatePane.class);
    }

    public IssueDetailViewPane getIssueDetailViewPane()
    {
        open("detailView");
        return pageBinder.bind(IssueDetailViewPane.class);
    }
}
