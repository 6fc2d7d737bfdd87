package com.atlassian.webdriver.greenhopper.component.viewissue;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;

import org.openqa.selenium.By;

/**
 * The "Issues in epic" panel of an epic's view issue page.
 */
public class IssuesInEpicPanel extends AbstractComponent
{
    /**
     * Package-visible so the table can scope its lookup to this panel.
     */
    static final String PANEL_ID = "greenhopper-epics-issue-web-panel";

    private PageElement panel()
    {
        return elementFinder.find(By.id(PANEL_ID));
    }

    public IssuesInEpicTable getTable()
    {
        return pageBinder.bind(IssuesInEpicTable.class);
    }

    /** Clicks the panel's "create issue in epic" button. */
    public QuickCreateIssueDialog openQuickCreateIssueInEpicDialog()
    {
        // Either selector locates the create button; the search stays inside the panel.
        panel().find(By.cssSelector(".js-create-issue-in-epic, #create-issue-in-epic")).click();
        // Binding waits for the quick create dialog to show.
        return pageBinder.bind(QuickCreateIssueDialog.class);
    }
}
