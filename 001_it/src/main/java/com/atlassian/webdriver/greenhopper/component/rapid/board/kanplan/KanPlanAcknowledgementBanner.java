/*
 * Waits for the kanban backlog banner when bound, and dismisses it by waiting until it has gone.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The banner that tells the kanban backlog is on.
 */
public class KanPlanAcknowledgementBanner extends AbstractComponent
{
    private PageElement banner()
    {
        return elementFinder.find(By.id("ghx-kanplan-acknowledgement"));
    }

    @WaitUntil
    public void waitUntilShown()
    {
        // Runs at binding through @WaitUntil, so binding blocks until the banner is visible.
        waitUntil(() -> banner().isVisible());
    }

    public void dismiss()
    {
        banner().find(By.cssSelector(".js-dismiss, .aui-close-button, .icon-close")).click();
        // Counts the banner as gone whether it was removed from the page or only hidden.
        waitUntil(() -> !banner().isPresent() || !banner().isVisible());
    }
}
