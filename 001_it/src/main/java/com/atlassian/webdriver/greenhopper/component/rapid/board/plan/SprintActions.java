/*
 * Page object for a sprint's actions drop-down, keyed by sprint id: open clicks the trigger and
 * waits for the drop-down, then options are found inside it by class and clicked or checked.
 * Option lookups search the open view, so open must come before them. Choosing delete binds the
 * confirm dialog, which waits for itself before clicking.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The actions menu (ellipsis) of a sprint in plan mode.
 */
public class SprintActions extends AbstractComponent
{
    public enum Actions
    {
        EDIT_SPRINT("js-edit-sprint"),
        DELETE_SPRINT("js-delete-sprint");

        /**
         * The CSS class that marks this option inside the drop-down.
         */
        private final String className;

        Actions(String className)
        {
            this.className = className;
        }
    }

    private final Long sprintId;

    public SprintActions(Long sprintId)
    {
        this.sprintId = sprintId;
    }

    private PageElement trigger()
    {
        // The id goes between quotes in the attribute selector, so sprint 12 matches
        // data-sprint-id='12'.
        return find(".js-sprint-container[data-sprint-id='" + sprintId + "'] .js-sprint-actions-trigger");
    }

    public SprintActions open()
    {
        trigger().click();
        waitUntil(() -> getView().isVisible());
        return this;
    }

    /** The open drop-down. */
    public PageElement getView()
    {
        // The drop-down id comes from the trigger's aria-owns attribute when present, else from
        // the sprint id, e.g. ghx-sprint-actions-12 for sprint 12.
        return elementFinder.find(By.id(trigger().getAttribute("aria-owns") != null ? trigger().getAttribute("aria-owns")
                : "ghx-sprint-actions-" + sprintId));
    }

    private PageElement option(Actions action)
    {
        return getView().find(By.className(action.className));
    }

    public boolean isOptionEnabled(Actions action)
    {
        final PageElement option = option(action);
        // Only an aria-disabled value of exactly "true" disables the option; other values are
        // ignored.
        return option.isPresent() && !option.hasClass("disabled") && !"true".equals(option.getAttribute("aria-disabled"));
    }

    public void selectOption(Actions action)
    {
        option(action).click();
    }

    public DeleteSprintConfirm deleteSprint()
    {
        selectOption(Actions.DELETE_SPRINT);
        // Assumes the drop-down is already open, as selectOption searches inside it.
        return pageBinder.bind(DeleteSprintConfirm.class);
    }

    /** The dialog that asks to confirm deleting a sprint. */
    public static class DeleteSprintConfirm extends AbstractComponent
    {
        private PageElement dialog()
        {
            return find(".aui-dialog2[open], [role=dialog].ghx-dialog");
        }

        public void clickConfirm()
        {
            // Waits for the dialog first, since deleteSprint binds it straight after clicking.
            waitUntil(() -> dialog().isVisible());
            dialog().find(By.cssSelector(".aui-button-primary, .button-panel-button")).click();
            // Returns once the dialog has left the page.
            waitUntil(() -> !dialog().isPresent());
        }
    }
}
