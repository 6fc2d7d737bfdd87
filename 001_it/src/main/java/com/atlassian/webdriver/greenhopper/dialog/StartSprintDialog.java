/*
 * Page object of the start-sprint dialog; setSprintGoal returns the dialog so it can be chained
 * before clickStart submits and waits for closing.
 */
package com.atlassian.webdriver.greenhopper.dialog;

import org.openqa.selenium.By;

/**
 * Starts a future sprint.
 */
public class StartSprintDialog extends AbstractGhDialog
{
    public StartSprintDialog()
    {
        super("ghx-dialog-start-sprint");
    }

    public StartSprintDialog setSprintGoal(String goal)
    {
        setField(By.id("ghx-sprint-goal"), goal);
        return this;
    }

    public void clickStart()
    {
        clickSubmit();
        waitUntilClosed();
    }
}
