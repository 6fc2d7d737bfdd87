/*
 * Page object of the host's add-comment dialog: addComment waits for the comment field, replaces
 * its text and returns the dialog so submit can follow.
 */
package com.atlassian.webdriver.greenhopper.dialog.jira;

import org.openqa.selenium.By;

/**
 * Adds a comment to the selected issue.
 */
public class CommentDialog extends AbstractJiraDialog
{
    public CommentDialog()
    {
        super("comment-add-dialog");
    }

    public CommentDialog addComment(String comment)
    {
        setField(By.id("comment"), comment);
        return this;
    }

    public void submit()
    {
        submitAndWaitUntilClosed();
    }
}
