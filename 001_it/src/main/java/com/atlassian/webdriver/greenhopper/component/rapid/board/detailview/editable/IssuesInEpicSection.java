/*
 * Page object for the list of issues that belong to an epic in the editable details view. Private
 * helpers find the create, add-icon and show-more buttons, and single rows by data-issue-key,
 * within the section. Public methods read labels, expose visibility as TimedCondition, and perform
 * clicks that return the bound dialog they open. Rows are wrapped in IssueInEpic, which holds the
 * element found at the time of the call. clickShowMoreIssuesButton counts rows before the click
 * and waits until the count grows.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.DetailsViewSection;
import com.atlassian.webdriver.greenhopper.dialog.jira.DeleteDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickEditDialog;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The "Issues in epic" section of an epic's editable details view.
 */
public class IssuesInEpicSection extends DetailsViewSection
{
    /**
     * Used by the constructor and by EditableDetailsView to navigate here.
     */
    public static final String SECTION_ID = "issues-in-epic";

    public IssuesInEpicSection()
    {
        super(SECTION_ID);
    }

    private PageElement createButton()
    {
        return section().find(By.className("js-create-issue-in-epic"));
    }

    private PageElement addIconButton()
    {
        return section().find(By.className("js-add-issue-in-epic"));
    }

    private PageElement showMoreButton()
    {
        return section().find(By.className("js-show-more-issues"));
    }

    private PageElement row(String issueKey)
    {
        // The issue key goes through cssValue before it is put into the attribute selector, and
        // the search stays inside this section.
        return section().find(By.cssSelector("[data-issue-key=" + cssValue(issueKey) + "]"));
    }

    public String getHeadingText()
    {
        return section().find(By.cssSelector("h3, .ghx-detail-section-heading")).getText().trim();
    }

    public String getContentText()
    {
        return section().find(By.className("ghx-issues-in-epic-content")).getText().trim();
    }

    public String getCreateButtonLabel()
    {
        return createButton().getText().trim();
    }

    public String getShowMoreIssuesButtonLabel()
    {
        return showMoreButton().getText().trim();
    }

    public TimedCondition isCreateIssueInEpicButtonVisible()
    {
        // Returns a timed condition rather than a boolean, so the caller decides whether to wait
        // for it or check it once.
        return createButton().timed().isVisible();
    }

    public TimedCondition isAddIconButtonVisible()
    {
        return addIconButton().timed().isVisible();
    }

    public TimedCondition isShowMoreIssuesButtonVisible()
    {
        return showMoreButton().timed().isVisible();
    }

    public TimedCondition isAnyIssueInEpicVisible()
    {
        // Each poll lists the rows again; the condition holds once any row is visible and stays
        // false while there are no rows.
        return condition(() -> getIssuesInEpic().stream().anyMatch(i -> i.row.isVisible()));
    }

    public List<IssueInEpic> getIssuesInEpic()
    {
        return section().findAll(By.cssSelector("[data-issue-key]")).stream().map(IssueInEpic::new)
                .collect(Collectors.toList());
    }

    public QuickCreateIssueDialog clickCreateIssueInEpicButton()
    {
        createButton().click();
        // The create button and the add icon both lead to a bound QuickCreateIssueDialog.
        return pageBinder.bind(QuickCreateIssueDialog.class);
    }

    public QuickCreateIssueDialog clickAddIconButton()
    {
        addIconButton().click();
        return pageBinder.bind(QuickCreateIssueDialog.class);
    }

    public void clickShowMoreIssuesButton()
    {
        // The row count before the click is the baseline: with 10 rows shown, the wait ends once
        // 11 or more are listed. If the click adds no rows, the wait cannot pass.
        final int shown = getIssuesInEpic().size();
        showMoreButton().click();
        waitUntil(() -> getIssuesInEpic().size() > shown);
    }

    public QuickEditDialog clickEditIconButton(String issueKey)
    {
        // Clicks the edit icon inside the row with the given key, so that row must be present in
        // the section.
        row(issueKey).find(By.className("js-edit-issue")).click();
        return pageBinder.bind(QuickEditDialog.class);
    }

    public DeleteDialog clickDeleteIconButton(String issueKey)
    {
        row(issueKey).find(By.className("js-delete-issue")).click();
        return pageBinder.bind(DeleteDialog.class);
    }

    public void clickIssueKey(String issueKey)
    {
        row(issueKey).find(By.className("js-issue-key")).click();
    }

    /** A row of the issues in epic table. */
    public static class IssueInEpic
    {
        /**
         * Element captured when getIssuesInEpic ran; it is read by the getters here and by
         * isAnyIssueInEpicVisible in the outer class.
         */
        private final PageElement row;

        IssueInEpic(PageElement row)
        {
            this.row = row;
        }

        public String getIssueKey()
        {
            // The key comes from the same attribute that getIssuesInEpic and row() use to find
            // rows.
            return row.getAttribute("data-issue-key");
        }

        public String getIssueSummary()
        {
            return row.find(By.className("ghx-summary")).getText().trim();
        }

        public String getStatusLabel()
        {
            return row.find(By.className("aui-lozenge")).getText().trim();
        }

        public boolean isEditIconButtonVisible()
        {
            return row.find(By.className("js-edit-issue")).isVisible();
        }

        public boolean isDeleteIconButtonVisible()
        {
            return row.find(By.className("js-delete-issue")).isVisible();
        }
    }
}
