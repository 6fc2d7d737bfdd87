package com.atlassian.webdriver.greenhopper.dialog;

import org.openqa.selenium.By;

/**
 * Creates a version from the versions panel of plan mode.
 */
public class CreateVersionDialog extends AbstractGhDialog
{
    public CreateVersionDialog()
    {
        super("ghx-dialog-create-version");
    }

    public CreateVersionDialog typeVersionName(String name)
    {
        // Replaces the name the field held.
        setField(By.id("ghx-version-name"), name);
        return this;
    }

    public void clickCreateVersion()
    {
        // Returns only after the dialog has closed; while it stays open the wait fails.
        clickSubmit();
        waitUntilClosed();
    }
}
