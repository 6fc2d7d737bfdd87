package com.atlassian.webdriver.greenhopper.dialog.jira;

import com.atlassian.pageobjects.elements.query.Poller;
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

    @Override
    public void waitForDialog()
    {
        // Callers wait on isOpen where they need to; bound as soon as it is asked for.
    }

    /** Deletes; the board shows again without the issue. */
    public RapidBoardPage submit()
    {
        Poller.waitUntilTrue(isOpen());
        clickSubmit();
        Poller.waitUntilTrue(isClosed());
        return pageBinder.bind(RapidBoardPage.class);
    }
}
