/*
 * Tells whether a board column, found by its column id, holds any issue card in any swimlane of
 * the pool.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * A column of the board across all its swimlanes.
 */
public class MultiSwimlaneColumn extends AbstractComponent
{
    private final String columnId;

    public MultiSwimlaneColumn(String columnId)
    {
        this.columnId = columnId;
    }

    public boolean hasIssues()
    {
        // Searches the whole pool with no visibility filter, so a hidden card in any swimlane
        // counts.
        return !elementFinder.findAll(By.cssSelector("#" + Pool.POOL_ID + " .ghx-column[data-column-id=" + cssValue(columnId)
                + "] .ghx-issue")).isEmpty();
    }
}
