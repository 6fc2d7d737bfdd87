/*
 * Page object over the plan-mode controls bar: it looks up quick filters by their visible label
 * and reaches board-menu items, opening the menu first when an item is hidden. Each getter queries
 * the page again on every call, so nothing is cached between calls.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.QuickFilter;

import org.openqa.selenium.By;

/**
 * The controls over plan mode: quick filters and the board menu.
 */
public class PlanControls extends AbstractComponent
{
    public QuickFilter getQuickFilterByName(String name)
    {
        // Only buttons that carry a data-filter-id are scanned, since that id is what the
        // QuickFilter is bound with; the first button whose trimmed label equals the name wins.
        for (PageElement button : elementFinder.findAll(By.cssSelector("#ghx-controls-plan .js-quickfilter-button[data-filter-id]")))
        {
            if (button.getText().trim().equals(name))
            {
                return pageBinder.bind(QuickFilter.class, button.getAttribute("data-filter-id"));
            }
        }
        // Reached when no label matches, including when the bar shows no quick filters at all.
        throw new IllegalStateException("No quick filter " + name);
    }

    /** Opens the board menu and finds the item with this class. */
    private PageElement boardMenuItem(String itemClass)
    {
        final PageElement item = elementFinder.find(By.cssSelector("#board-tools-section-content ." + itemClass));
        // The menu toggle is clicked only when the item is hidden, so a menu that is already open
        // is left as it is.
        if (!item.isVisible())
        {
            elementFinder.find(By.id("board-tools-section-button")).click();
            waitUntil(item::isVisible);
        }
        return item;
    }

    public PageElement getConfigureItem()
    {
        return boardMenuItem("js-view-action-configure");
    }

    public PageElement getCopyItem()
    {
        return boardMenuItem("js-view-action-copy");
    }

    public PageElement getCreateBoardItem()
    {
        return boardMenuItem("js-view-action-create-board");
    }
}
