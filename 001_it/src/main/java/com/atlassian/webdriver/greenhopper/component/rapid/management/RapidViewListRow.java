/*
 * Acts on one row of the boards management table, located each time by the board id in its data
 * attribute. It reads the board name, and copies the board through the row's actions menu, then
 * binds the configuration page that follows.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.management;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;

import org.openqa.selenium.By;

/**
 * A row of the manage boards table, found by its board id.
 */
public class RapidViewListRow extends AbstractComponent
{
    private final Long rapidViewId;

    public RapidViewListRow(Long rapidViewId)
    {
        this.rapidViewId = rapidViewId;
    }

    private PageElement row()
    {
        return elementFinder.find(By.cssSelector("#ghx-manage-views-table tbody tr[data-rapid-view-id='" + rapidViewId + "']"));
    }

    public String getName()
    {
        return row().find(By.className("ghx-rapid-view-name")).getText().trim();
    }

    /** Copies the board from the row's operations; the copy's configuration page opens. */
    public RapidViewConfigurationPage copy()
    {
        row().find(By.className("js-view-actions-trigger")).click();
        // The copy link is matched either by this board's id or as the copy link inside the open
        // dropdown, whose aria-hidden is false. It must be visible before the click.
        final PageElement copy = elementFinder.find(By.cssSelector(".js-copy-rapidview[data-rapid-view-id='" + rapidViewId + "'], .aui-dropdown2[aria-hidden='false'] .js-copy-rapidview"));
        waitUntil(copy::isVisible);
        copy.click();
        return pageBinder.bind(RapidViewConfigurationPage.class);
    }
}
