package com.atlassian.webdriver.greenhopper.page.kanplan;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * What a kanban board without a backlog shows in plan mode: one of the numbered blank states that
 * offer to turn the backlog on.
 */
public class KanbanBacklogPromoPage
{
    @Inject
    private PageElementFinder elementFinder;

    @Inject
    private PageBinder pageBinder;

    /**
     * Held as an int, so a null Integer throws NullPointerException when the constructor unboxes
     * it.
     */
    private final int blankState;

    public KanbanBacklogPromoPage(Integer blankState)
    {
        this.blankState = blankState;
    }

    private PageElement getPromo()
    {
        // Only the promo with this number matches. For example, blank state 2 selects
        // [data-blank-state='2'].
        return elementFinder.find(By.cssSelector(".ghx-kanplan-blank-state[data-blank-state='" + blankState + "']"));
    }

    @WaitUntil
    public void waitForPromo()
    {
        // The binder calls this on binding, so the page object is returned only once this promo
        // shows.
        Poller.waitUntilTrue(isAt());
    }

    public TimedCondition isAt()
    {
        return getPromo().timed().isVisible();
    }

    /** Starts turning the backlog on; the host asks to confirm. */
    public ConvertConfirmation convert()
    {
        // The button is looked up inside this promo, so the convert button of another blank state
        // is never clicked.
        getPromo().find(By.className("js-kanplan-convert")).click();
        return pageBinder.bind(ConvertConfirmation.class);
    }

    /** The confirmation of turning the kanban backlog on. */
    public static class ConvertConfirmation
    {
        @Inject
        private PageElementFinder elementFinder;

        @Inject
        private PageBinder pageBinder;

        private PageElement getDialog()
        {
            return elementFinder.find(By.id("ghx-kanplan-convert-dialog"));
        }

        @WaitUntil
        public void waitForDialog()
        {
            Poller.waitUntilTrue(getDialog().timed().isVisible());
        }

        /** Confirms; the board reloads in plan mode with the backlog. */
        public KanbanPlanModePage clickConfirm()
        {
            getDialog().find(By.cssSelector(".aui-button-primary")).click();
            // Waits until the dialog has left the page, not just until it is hidden, before
            // binding the board.
            Poller.waitUntilFalse(getDialog().timed().isPresent());
            return pageBinder.bind(KanbanPlanModePage.class);
        }
    }
}
