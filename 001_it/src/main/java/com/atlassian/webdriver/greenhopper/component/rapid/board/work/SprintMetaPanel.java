/*
 * Finds the complete sprint button of one sprint by its id, in either its id form or its class
 * form. It reports whether the button is enabled or clicks it, and binding waits until the button
 * is present.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The header of an active sprint in work mode, with its complete sprint button.
 */
public class SprintMetaPanel extends AbstractComponent
{
    private final Long sprintId;

    public SprintMetaPanel(Long sprintId)
    {
        this.sprintId = sprintId;
    }

    private PageElement completeButton()
    {
        return elementFinder.find(By.cssSelector("#ghx-complete-sprint[data-sprint-id='" + sprintId + "'], .js-complete-sprint[data-sprint-id='" + sprintId + "']"));
    }

    @WaitUntil
    public void waitUntilPresent()
    {
        waitUntil(() -> completeButton().isPresent());
    }

    public boolean isCompleteButtonEnabled()
    {
        // Enabled needs both conditions: no disabled class and no aria-disabled attribute at all.
        // An aria-disabled attribute with the value false still counts as disabled here.
        return !completeButton().hasClass("disabled") && completeButton().getAttribute("aria-disabled") == null;
    }

    public void clickComplete()
    {
        completeButton().click();
    }
}
