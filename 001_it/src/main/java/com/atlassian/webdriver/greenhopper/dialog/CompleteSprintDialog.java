package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;

/**
 * Completes the sprint; unresolved issues go to the picked sprint or the backlog.
 */
public class CompleteSprintDialog extends AbstractGhDialog
{
    private static final By SPRINT_DROPDOWN = By.id("ghx-complete-sprint-target");

    public CompleteSprintDialog()
    {
        super("ghx-dialog-complete-sprint");
    }

    public boolean isSprintDropdownVisible()
    {
        // Read at once, without waiting for the dropdown.
        return find(SPRINT_DROPDOWN).isVisible();
    }

    /** Chooses where unresolved issues go, by the option's text (a sprint name, or "Backlog"). */
    public CompleteSprintDialog pickDestinationSprint(String sprintName)
    {
        // Waits for the dropdown to show before reading its options.
        final PageElement dropdown = find(SPRINT_DROPDOWN);
        Poller.waitUntilTrue(dropdown.timed().isVisible());
        for (PageElement option : dropdown.findAll(By.tagName("option")))
        {
            // Option text is trimmed and compared exactly, case included; the first match wins.
            if (option.getText().trim().equals(sprintName))
            {
                option.select();
                return this;
            }
        }
        // No option with that text throws rather than completing with a default destination.
        throw new IllegalStateException("No sprint named '" + sprintName + "' to move the issues to");
    }

    public void clickComplete()
    {
        clickSubmit();
        // Returns only after the dialog has closed.
        waitUntilClosed();
    }
}
