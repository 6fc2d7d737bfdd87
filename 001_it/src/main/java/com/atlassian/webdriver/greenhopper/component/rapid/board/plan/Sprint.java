/*
 * Page object for one sprint header that adds start, edit and actions-menu access on top of the
 * sprint container found by id; every element is looked up again on each call.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.dialog.EditActiveSprintDialog;
import com.atlassian.webdriver.greenhopper.dialog.StartSprintDialog;

import org.openqa.selenium.By;

/**
 * A sprint of plan mode with the actions of its header: start, edit, the actions menu.
 */
public class Sprint extends SprintContainer
{
    public Sprint(Long sprintId)
    {
        super(sprintId);
    }

    private PageElement startButton()
    {
        return header().find(By.className("js-sprint-start"));
    }

    public boolean isStartButtonEnabled()
    {
        // Enabled needs all three: the button exists, lacks the disabled class, and has no
        // aria-disabled attribute at all, whatever its value.
        return startButton().isPresent() && !startButton().hasClass("disabled") && startButton().getAttribute("aria-disabled") == null;
    }

    public StartSprintDialog openStartSprintDialog()
    {
        startButton().click();
        return pageBinder.bind(StartSprintDialog.class);
    }

    public EditActiveSprintDialog openEditSprintDialog()
    {
        // Editing goes through the actions menu, which is opened first so its edit option can be
        // clicked.
        getSprintActions().open().selectOption(SprintActions.Actions.EDIT_SPRINT);
        return pageBinder.bind(EditActiveSprintDialog.class);
    }

    public SprintActions getSprintActions()
    {
        return pageBinder.bind(SprintActions.class, sprintId);
    }

    /** The text of the tooltip the page shows right now. */
    public String getTooltipMessage()
    {
        // The lookup is not limited to this sprint; the method waits for the tooltip to show
        // before reading its trimmed text.
        final PageElement tooltip = find(".tipsy, .aui-inline-dialog.active, [role=tooltip]");
        waitUntil(tooltip::isVisible);
        return tooltip.getText().trim();
    }
}
