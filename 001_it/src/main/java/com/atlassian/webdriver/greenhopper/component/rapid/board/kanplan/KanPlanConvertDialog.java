package com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;

import org.openqa.selenium.By;

/**
 * The dialog that turns a kanban board's first column into the kanban backlog.
 */
public class KanPlanConvertDialog extends AbstractComponent
{
    private PageElement dialog()
    {
        return elementFinder.find(By.id("ghx-kanplan-convert-dialog"));
    }

    @WaitUntil
    public void waitUntilOpen()
    {
        waitUntil(() -> dialog().isVisible());
    }

    /** Lets the board move the first column's statuses to the backlog; work mode reloads. */
    public WorkMode autoConvert()
    {
        // Uses the dedicated hook or falls back to the primary button.
        dialog().find(By.cssSelector(".js-kanplan-auto-convert, .aui-button-primary")).click();
        // Waits for the dialog to leave the page, not just to hide, before work mode is bound.
        waitUntil(() -> !dialog().isPresent());
        return pageBinder.bind(WorkMode.class);
    }
}
