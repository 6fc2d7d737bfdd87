/*
 * Gives tests one entry point to the host's issue dialogs. Every getter binds a new page object
 * through the page binder on each call, so nothing is cached and the result reflects the dialog
 * showing at that moment.
 */
package com.atlassian.webdriver.greenhopper.dialog.jira;

import com.atlassian.jira.pageobjects.dialogs.LabelsDialog;
import com.atlassian.pageobjects.PageBinder;

import javax.inject.Inject;

/**
 * The host's issue dialogs as the board's shortcuts open them; each getter binds the dialog shown.
 */
public class JiraDialogs
{
    /**
     * Filled only when this object is itself created by injection or binding; built with new, the
     * field stays null.
     */
    @Inject
    private PageBinder pageBinder;

    public DotDialog getDotDialog()
    {
        return pageBinder.bind(DotDialog.class);
    }

    public AssignDialog getAssignDialog()
    {
        return pageBinder.bind(AssignDialog.class);
    }

    public CommentDialog getCommentDialog()
    {
        return pageBinder.bind(CommentDialog.class);
    }

    public DeleteDialog getDeleteDialog()
    {
        return pageBinder.bind(DeleteDialog.class);
    }

    public LabelsDialog getLabelsDialog()
    {
        return pageBinder.bind(LabelsDialog.class);
    }

    public SubTaskDialog getSubTaskDialog()
    {
        return pageBinder.bind(SubTaskDialog.class);
    }

    public QuickCreateIssueDialog getQuickCreateDialog()
    {
        return pageBinder.bind(QuickCreateIssueDialog.class);
    }
}
