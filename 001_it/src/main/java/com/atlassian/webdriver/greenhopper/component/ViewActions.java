package com.atlassian.webdriver.greenhopper.component;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.page.CardPrintingPage;

import java.util.function.Consumer;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * The board menu of a board's header (expand or collapse swimlanes, configure, ...).
 */
public class ViewActions extends AbstractComponent
{
    public enum Actions
    {
        EXPAND_ALL_SWIMLANES("js-view-action-expand-all"),
        COLLAPSE_ALL_SWIMLANES("js-view-action-collapse-all");

        private final String className;

        Actions(String className)
        {
            this.className = className;
        }
    }

    private PageElement menu()
    {
        return elementFinder.find(By.id("board-tools-section-content"));
    }

    public ViewActions open()
    {
        // Clicks only when the menu is hidden, so every action below can call open() without
        // toggling an open menu shut.
        if (!menu().isVisible())
        {
            elementFinder.find(By.id("board-tools-section-button")).click();
            waitUntil(() -> menu().isVisible());
        }
        return this;
    }

    /** Opens the menu and tells whether it offers the action. */
    public boolean isOptionPresent(Actions action)
    {
        return open().menu().find(By.className(action.className)).isPresent();
    }

    private void click(Actions action)
    {
        open().menu().find(By.className(action.className)).click();
    }

    /** Expands every swimlane and waits until none is collapsed. */
    public void expandAllSwimlanes()
    {
        click(Actions.EXPAND_ALL_SWIMLANES);
        // Checks the board, not the menu. It holds once no swimlane in the pool still has
        // ghx-closed, and at once when there are no swimlanes.
        waitUntil(() -> elementFinder.findAll(By.cssSelector("#ghx-pool .ghx-swimlane.ghx-closed")).isEmpty());
    }

    /** Collapses every swimlane and waits until none is open. */
    public void collapseAllSwimlanes()
    {
        click(Actions.COLLAPSE_ALL_SWIMLANES);
        // The mirror check: it holds once every swimlane in the pool has ghx-closed.
        waitUntil(() -> elementFinder.findAll(By.cssSelector("#ghx-pool .ghx-swimlane:not(.ghx-closed)")).isEmpty());
    }

    /** Opens the card printing view from the menu, hands it to the callback, then closes it. */
    public ViewActions onPritingPage(Consumer<CardPrintingPage> callback)
    {
        open().menu().find(By.className("js-view-action-print-cards")).click();
        callback.accept(pageBinder.bind(CardPrintingPage.class));
        // Runs only after the callback returns, so the callback sees the printing view while it is
        // open.
        pressKey(Keys.ESCAPE);
        return this;
    }
}
