package com.atlassian.webdriver.greenhopper.dialog.jira;

import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

/**
 * Confirms the deletion of an issue.
 */
public class DeleteDialog extends AbstractJiraDialog
{
    public DeleteDialog()
    {
        super("delete-issue-dialog");
    }

    /** Deletes; the board shows again without the issue. */
    public RapidBoardPage submit()
    {
        submitAndWaitUntilClosed();
        // Binds the board only after the dialog has closed; no board id is passed.
        return binder.bind(RapidBoardPage.class);
    }
}
