package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.SprintReportView;

import org.openqa.selenium.By;

/**
 * Edits a closed sprint's name and goal from the sprint report.
 */
public class EditSprintDialog extends AbstractGhDialog
{
    /**
     * Protected so subclasses reuse the same locators.
     */
    protected static final By NAME = By.id("ghx-sprint-name");
    protected static final By GOAL = By.id("ghx-sprint-goal");
    /**
     * Either error class counts as the message.
     */
    protected static final By ERROR = By.cssSelector(".error, .ghx-error");

    public EditSprintDialog()
    {
        super("ghx-dialog-edit-sprint");
    }

    public EditSprintDialog setName(String name)
    {
        setField(NAME, name);
        return this;
    }

    public EditSprintDialog setGoal(String goal)
    {
        setField(GOAL, goal);
        return this;
    }

    public TimedQuery<String> getName()
    {
        return find(NAME).timed().getValue();
    }

    public TimedQuery<String> getGoal()
    {
        return find(GOAL).timed().getValue();
    }

    public TimedQuery<String> getErrorMessage()
    {
        return find(ERROR).timed().getText();
    }

    public TimedCondition isErrorMessagePresent()
    {
        return find(ERROR).timed().isPresent();
    }

    public TimedCondition isErrorMessageVisible()
    {
        return find(ERROR).timed().isVisible();
    }

    /** Saves, waits until the dialog has closed and binds the report again. */
    public SprintReportView save()
    {
        // Always expects success, so a rejected save fails the closing wait rather than rebinding
        // the report.
        save(true);
        return pageBinder.bind(SprintReportView.class);
    }

    /** Saves; when a failure is expected the dialog stays open and nothing is waited for. */
    public void save(boolean expectSuccess)
    {
        clickSubmit();
        // With no success expected, the dialog may stay open so its error message can be checked.
        if (expectSuccess)
        {
            waitUntilClosed();
        }
    }
}
