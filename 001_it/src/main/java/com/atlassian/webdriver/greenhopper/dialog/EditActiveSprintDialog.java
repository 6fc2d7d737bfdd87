package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import org.openqa.selenium.By;
import org.openqa.selenium.interactions.Actions;

/**
 * Edits a future or active sprint from plan mode: name, goal, dates, automatic start and completion.
 * The dates of a synced sprint are locked.
 */
public class EditActiveSprintDialog extends AbstractGhDialog
{
    public EditActiveSprintDialog()
    {
        super("ghx-dialog-edit-sprint");
    }

    public EditActiveSprintDialog setName(String name)
    {
        setField(By.id("ghx-sprint-name"), name);
        return this;
    }

    public EditActiveSprintDialog setGoal(String goal)
    {
        setField(By.id("ghx-sprint-goal"), goal);
        return this;
    }

    public void saveSprint()
    {
        clickSubmit();
        waitUntilClosed();
    }

    public boolean getAutoManaged()
    {
        // Whether the auto-managed checkbox is ticked, read at once without waiting.
        return find(By.id("ghx-sprint-auto-managed")).isSelected();
    }

    public PageElement getStartDateInput()
    {
        return find(By.id("ghx-sprint-start-date"));
    }

    public PageElement getEndDateInput()
    {
        return find(By.id("ghx-sprint-end-date"));
    }

    /** The lock icon after the start date. */
    public PageElement getStartDateSuffixIcon()
    {
        // The lock icon shows when the date is locked, as for a synced sprint; scoped to the start
        // date field.
        return find(By.cssSelector("#ghx-sprint-start-date-field .aui-iconfont-lock-filled"));
    }

    public PageElement getEndDateSuffixIcon()
    {
        return find(By.cssSelector("#ghx-sprint-end-date-field .aui-iconfont-lock-filled"));
    }

    /** Moves the mouse over the element, so its tooltip shows. */
    public void hoverElement(PageElement element)
    {
        // Hovering needs an actions chain on the underlying WebDriver, so the element is
        // unwrapped.
        new Actions(driver.getDriver()).moveToElement(element.asWebElement()).perform();
    }

    /** The text of the tooltip that shows now. */
    public String getTooltipMessage()
    {
        // Searched page-wide, not inside the dialog; matches either tooltip style and waits for it
        // to show.
        final PageElement tooltip = elementFinder.find(By.cssSelector(".aui-tooltip, .tipsy"));
        Poller.waitUntilTrue(tooltip.timed().isVisible());
        return tooltip.getText().trim();
    }
}
