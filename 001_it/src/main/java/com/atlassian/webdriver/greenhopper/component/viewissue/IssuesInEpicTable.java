package com.atlassian.webdriver.greenhopper.component.viewissue;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

/**
 * The table of issues of the "Issues in epic" panel; issues created from the page show as new
 * rows.
 */
public class IssuesInEpicTable extends AbstractComponent
{
    private PageElement table()
    {
        // Looks for the table inside the panel, found again on each call.
        return elementFinder.find(By.cssSelector("#" + IssuesInEpicPanel.PANEL_ID + " table"));
    }

    private TimedQuery<Integer> newRowCount()
    {
        // Counted afresh on each poll, so rows that show later are seen; either row class counts.
        return query(() -> table().findAll(By.cssSelector("tr.ghx-new-row, tr.new-row")).size());
    }

    public List<IssueRow> getRows()
    {
        // Only body rows carrying an issue key are listed, in page order; header rows are left
        // out.
        return table().findAll(By.cssSelector("tbody tr[data-issuekey]")).stream().map(IssueRow::new).collect(Collectors.toList());
    }

    /** Waits until new rows show and gives their number. */
    public int waitUntilNewRowsPresent()
    {
        // Gives the count seen when it first exceeds 0; fails if no new row shows in time.
        return Poller.waitUntil(newRowCount(), Matchers.greaterThan(0));
    }

    public void ensureNoNewRows()
    {
        // Fails unless the count reaches 0 within the timeout.
        Poller.waitUntil(newRowCount(), Matchers.is(0));
    }

    /** A row of the table. */
    public static class IssueRow
    {
        private final PageElement row;

        IssueRow(PageElement row)
        {
            this.row = row;
        }

        public String getKey()
        {
            return row.getAttribute("data-issuekey");
        }

        public String getSummary()
        {
            // Either cell class holds the summary; the text is trimmed.
            return row.find(By.cssSelector(".ghx-summary, td.summary")).getText().trim();
        }
    }
}
