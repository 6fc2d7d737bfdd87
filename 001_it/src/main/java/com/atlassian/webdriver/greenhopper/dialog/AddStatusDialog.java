package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigStatus;

import org.openqa.selenium.By;

/**
 * Adds a status of the chosen category to a board's simplified workflow. When a status of the
 * typed name exists already, the category picker turns disabled and the status is reused.
 */
public class AddStatusDialog extends AbstractGhDialog
{
    public AddStatusDialog()
    {
        super("ghx-dialog-add-status");
    }

    public AddStatusDialog setNameField(String name)
    {
        // Typing the name of an existing status disables the category picker, as the class comment
        // says.
        setField(By.name("statusName"), name);
        return this;
    }

    public AddStatusDialog setCategoryField(ConfigStatus.Categories category)
    {
        StatusCategories.select(find(By.name("statusCategory")), category);
        return this;
    }

    public AddStatusDialog waitUntilCategoryPickerIsDisabled()
    {
        // Waits for the picker to turn disabled after an existing name is typed; fails if it stays
        // enabled.
        Poller.waitUntilFalse(find(By.name("statusCategory")).timed().isEnabled());
        return this;
    }

    public void submit()
    {
        // Returns only after the dialog has closed.
        clickSubmit();
        waitUntilClosed();
    }
}
