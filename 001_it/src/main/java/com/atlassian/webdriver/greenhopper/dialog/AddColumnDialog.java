package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigStatus;

import org.openqa.selenium.By;

/**
 * Adds a column (with a new status of the chosen category) to a board's column configuration.
 */
public class AddColumnDialog extends AbstractGhDialog
{
    public AddColumnDialog()
    {
        super("ghx-dialog-add-column");
    }

    public AddColumnDialog setNameField(String name)
    {
        // Replaces whatever name the field held.
        setField(By.name("columnName"), name);
        return this;
    }

    public AddColumnDialog setCategoryField(ConfigStatus.Categories category)
    {
        StatusCategories.select(find(By.name("statusCategory")), category);
        return this;
    }

    public void submit()
    {
        // Returns only after the dialog has closed; while it stays open the wait fails.
        clickSubmit();
        waitUntilClosed();
    }
}
