/*
 * Steps through the prompt that offers the kanban backlog: next opens and binds the convert
 * dialog, and dismiss closes the prompt.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The prompt on a kanban board that offers to turn on the kanban backlog.
 */
public class KanPlanEnablePrompt extends AbstractComponent
{
    public static final String ELEMENT_ID = "ghx-kanplan-enable-prompt";

    private PageElement prompt()
    {
        return elementFinder.find(By.id(ELEMENT_ID));
    }

    public KanPlanConvertDialog next()
    {
        prompt().find(By.cssSelector(".js-kanplan-next, .aui-button-primary")).click();
        // Binding the dialog runs its @WaitUntil method, so this returns only once the dialog is
        // visible.
        return pageBinder.bind(KanPlanConvertDialog.class);
    }

    public void dismiss()
    {
        prompt().find(By.cssSelector(".js-kanplan-dismiss, .aui-button-link")).click();
        // The prompt counts as gone whether it was removed from the page or only hidden.
        waitUntil(() -> !prompt().isPresent() || !prompt().isVisible());
    }
}
