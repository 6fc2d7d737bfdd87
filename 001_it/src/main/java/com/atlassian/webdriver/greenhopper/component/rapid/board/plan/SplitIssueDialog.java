/*
 * Page object for the split-issue dialog: rows are found again inside the dialog on each call, new
 * rows are added one at a time and filled only after the row count has grown, and the submit and
 * cancel methods return once the dialog has gone (or, on the error path, once an error shows). The
 * binder's WaitUntil hook holds until the dialog is visible.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The dialog that splits an issue of plan mode into new issues.
 */
public class SplitIssueDialog extends AbstractComponent
{
    /** Summary and estimate of one new issue. */
    public static class IssueData
    {
        /**
         * Read directly by addSplitIssue through nested-class access; both values are typed as
         * given into freshly cleared fields.
         */
        private final String summary;
        private final String estimate;

        public IssueData(String summary, String estimate)
        {
            this.summary = summary;
            this.estimate = estimate;
        }
    }

    private PageElement dialog()
    {
        return elementFinder.find(By.id("ghx-split-issue-dialog"));
    }

    @WaitUntil
    public void waitUntilOpen()
    {
        waitUntil(() -> dialog().isVisible());
    }

    private List<PageElement> rows()
    {
        return dialog().findAll(By.cssSelector(".ghx-split-issue-row"));
    }

    /** Adds a row for a new issue and fills in its summary and estimate. */
    public SplitIssueDialog addSplitIssue(IssueData data)
    {
        // The count before the click marks where the new row will sit: with 2 rows, before is 2,
        // the wait holds until there are 3, and get(2) is the added row.
        final int before = rows().size();
        dialog().find(By.className("js-split-issue-add")).click();
        waitUntil(() -> rows().size() == before + 1);
        final PageElement row = rows().get(before);
        // The two selectors find the field whether it carries the js- class or only a name
        // attribute; clearing first replaces any text already there.
        row.find(By.cssSelector("input.js-summary, input[name=summary]")).clear().type(data.summary);
        row.find(By.cssSelector("input.js-estimate, input[name=estimate]")).clear().type(data.estimate);
        return this;
    }

    public SplitIssueDialog removeLastIssue()
    {
        final List<PageElement> rows = rows();
        // At least one row is needed; with none, get(-1) throws IndexOutOfBoundsException.
        rows.get(rows.size() - 1).find(By.className("js-split-issue-remove")).click();
        // rows is the list captured before the click, so its size stays fixed and the wait
        // compares the fresh count with that size less one.
        waitUntil(() -> rows().size() == rows.size() - 1);
        return this;
    }

    /** The destination (sprint or backlog) each row shows, top to bottom. */
    public List<String> getOriginalTargets()
    {
        // One entry per row in row order, taken from whichever of the two selectors matches first
        // inside the row.
        return rows().stream().map(r -> r.find(By.cssSelector(".js-target, select")).getText().trim()).collect(Collectors.toList());
    }

    public boolean isLastIssueEstimateValid()
    {
        final List<PageElement> rows = rows();
        // Valid means the last row shows no visible error element.
        return !rows.get(rows.size() - 1).find(By.cssSelector(".error, .ghx-error")).isVisible();
    }

    public void clickSplitButton()
    {
        dialog().find(By.cssSelector(".js-split-issue-submit, .aui-button-primary")).click();
        // Returns only once the dialog has left the page, so callers can read the board right
        // after.
        waitUntil(() -> !dialog().isPresent());
    }

    /** Submits and waits for the dialog to show its errors instead of closing. */
    public void clickSplitButtonExpectingErrors()
    {
        dialog().find(By.cssSelector(".js-split-issue-submit, .aui-button-primary")).click();
        // The dialog stays open here; the wait ends when any error element inside it becomes
        // visible.
        waitUntil(() -> dialog().find(By.cssSelector(".error, .ghx-error")).isVisible());
    }

    public void clickCancelButton()
    {
        dialog().find(By.cssSelector(".js-split-issue-cancel, .aui-button-link")).click();
        waitUntil(() -> !dialog().isPresent());
    }
}
