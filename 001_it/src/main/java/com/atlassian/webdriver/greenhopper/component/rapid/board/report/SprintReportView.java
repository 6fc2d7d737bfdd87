/*
 * Drives the sprint report in the chart view: reading and changing the selected sprint through the
 * sprint picker, reading the goal in the report header, and running sprint actions from a
 * drop-down that opens itself when needed. Getters whose answer can change over time return timed
 * queries or conditions built from lambdas, so each evaluation finds the elements again. The edit,
 * reopen and delete methods click the matching action and then bind the page object of the dialog
 * that opens.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.dialog.EditSprintDialog;
import com.atlassian.webdriver.greenhopper.dialog.ReopenSprintDialog;

import org.openqa.selenium.By;

/**
 * The sprint report: the sprint picker, the sprint's goal and the actions drop-down.
 */
public class SprintReportView extends ChartView
{
    /**
     * Each constant holds the CSS class that ActionsDropdown looks for inside the open drop-down.
     */
    public enum SprintActions
    {
        VIEW_IN_ISSUENAV("js-view-in-issuenav"),
        EDIT("js-edit-sprint"),
        REOPEN("js-reopen-sprint"),
        DELETE("js-delete-sprint");

        private final String className;

        SprintActions(String className)
        {
            this.className = className;
        }
    }

    private PageElement header()
    {
        return chartView().find(By.className("ghx-sprint-report-header"));
    }

    private PageElement sprintPicker()
    {
        return chartView().find(By.id("ghx-chart-picker"));
    }

    public Long getSelectedSprintId()
    {
        final String id = sprintPicker().getAttribute("data-sprint-id");
        // A missing or empty attribute gives null instead of a NumberFormatException; "17" gives
        // 17L.
        return id == null || id.isEmpty() ? null : Long.valueOf(id);
    }

    public TimedQuery<String> getSelectedSprintName()
    {
        return query(() -> sprintPicker().getText().trim());
    }

    /** Picks the sprint from the sprint drop-down and waits for its report. */
    public void selectSprint(long sprintId, String sprintName)
    {
        sprintPicker().click();
        // The option is looked up on the whole page, not inside the chart view, and it is matched
        // by sprint id rather than by name.
        final PageElement option = elementFinder.find(By.cssSelector("#ghx-chart-picker-options [data-sprint-id='" + sprintId + "']"));
        waitUntil(option::isVisible);
        option.click();
        // Both the id attribute and the picker text must match before the report counts as
        // switched. Long.equals on a null id is false, so the wait keeps polling.
        waitUntil(() -> Long.valueOf(sprintId).equals(getSelectedSprintId()) && sprintPicker().getText().contains(sprintName));
        ensureChartLoaded();
    }

    private PageElement goal()
    {
        return header().find(By.className("ghx-sprint-goal"));
    }

    public TimedQuery<String> getSprintGoal()
    {
        // Returns null when there is no goal element, so an absent goal is distinct from an empty
        // one.
        return query(() -> goal().isPresent() ? goal().getText().trim() : null);
    }

    public TimedCondition isSprintGoalPresent()
    {
        return condition(() -> goal().isPresent());
    }

    public TimedCondition isSprintGoalVisible()
    {
        return condition(() -> goal().isVisible());
    }

    public boolean isActionsDropdownTriggerPresent()
    {
        return chartView().find(By.className("js-sprint-actions-trigger")).isPresent();
    }

    public boolean isReportSelectorVisible()
    {
        // Looked up on the whole page, not inside the chart view.
        return elementFinder.find(By.id("ghx-chart-selector")).isVisible();
    }

    public boolean isChartIntroVisible()
    {
        return chartView().find(By.className("ghx-chart-intro")).isVisible();
    }

    public boolean isChartHelpVisible()
    {
        return chartView().find(By.className("ghx-chart-help")).isVisible();
    }

    public ActionsDropdown getActionsDropdown()
    {
        // Binds a new drop-down object on each call; that object finds its elements again each
        // time.
        return pageBinder.bind(ActionsDropdown.class);
    }

    /**
     * Each action method clicks first and binds the dialog after, so the dialog page object is
     * bound only once the click has been made.
     */
    public ReopenSprintDialog clickReopenSprintButton()
    {
        getActionsDropdown().click(SprintActions.REOPEN);
        return pageBinder.bind(ReopenSprintDialog.class);
    }

    public EditSprintDialog clickEditSprintButton()
    {
        getActionsDropdown().click(SprintActions.EDIT);
        return pageBinder.bind(EditSprintDialog.class);
    }

    public DeleteSprintConfirm deleteSprint()
    {
        getActionsDropdown().click(SprintActions.DELETE);
        return pageBinder.bind(DeleteSprintConfirm.class);
    }

    /** The sprint actions drop-down of the report; opened when an action is looked up. */
    public static class ActionsDropdown extends AbstractComponent
    {
        private PageElement dropdown()
        {
            return elementFinder.find(By.id("ghx-sprint-report-actions"));
        }

        private void open()
        {
            // Clicks the trigger only while the drop-down is hidden, so looking up several actions
            // does not toggle it closed again.
            if (!dropdown().isVisible())
            {
                elementFinder.find(By.cssSelector("#" + CHART_VIEW_ID + " .js-sprint-actions-trigger")).click();
                waitUntil(() -> dropdown().isVisible());
            }
        }

        public PageElement getActionElement(SprintActions action)
        {
            open();
            return dropdown().find(By.className(action.className));
        }

        public void click(SprintActions action)
        {
            getActionElement(action).click();
        }
    }

    /** The dialog that asks to confirm deleting the sprint. */
    public static class DeleteSprintConfirm extends AbstractComponent
    {
        private PageElement dialog()
        {
            // Matches either an open AUI dialog2 or an element with the dialog role and the
            // ghx-dialog class.
            return elementFinder.find(By.cssSelector(".aui-dialog2[open], [role=dialog].ghx-dialog"));
        }

        public void confirm()
        {
            waitUntil(() -> dialog().isVisible());
            dialog().find(By.cssSelector(".aui-button-primary, .button-panel-button")).click();
            // Returns only after the dialog has left the page, so the caller sees the board state
            // after the deletion dialog is gone.
            waitUntil(() -> !dialog().isPresent());
        }
    }
}
