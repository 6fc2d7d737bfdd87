package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.jira.plugins.pageobjects.editor.RichTextEditor;
import com.atlassian.pageobjects.elements.TimedElement;

import org.openqa.selenium.By;

/**
 * Flags or unflags the selected issues, with an optional comment.
 */
public class FlagAndCommentDialog extends AbstractGhDialog
{
    public FlagAndCommentDialog()
    {
        super("ghx-dialog-flag-comment");
    }

    public RichTextEditor getCommentRichTextEditor()
    {
        return pageBinder.bind(RichTextEditor.class, find(By.className("rte-container")));
    }

    /** The dialog's message (such as the warning about issues that cannot be flagged). */
    public TimedElement getAuiMessage()
    {
        // Timed, so callers can wait for the message to appear instead of reading it at once.
        return find(By.className("aui-message")).timed();
    }

    /**
     * Returns only after the dialog has closed, so the flag change has been sent before callers
     * check the flagged issues.
     */
    public void submit()
    {
        clickSubmit();
        waitUntilClosed();
    }
}
