package com.atlassian.webdriver.greenhopper.dialog;

/**
 * Confirms that issues join an active sprint (its scope changes).
 */
public class AddIssuesToActiveSprintDialog extends AbstractGhDialog
{
    public AddIssuesToActiveSprintDialog()
    {
        super("ghx-dialog-add-to-sprint");
    }

    public void confirm()
    {
        // Returns only after the dialog has closed.
        clickSubmit();
        waitUntilClosed();
    }
}
