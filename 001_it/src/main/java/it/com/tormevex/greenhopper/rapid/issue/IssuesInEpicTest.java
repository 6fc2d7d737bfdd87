/*
 * Browser tests of the epic panel on the view-issue page of FULL-5. Each test first links one or
 * two issues to FULL-5 through the REST epic client, then opens FULL-5 and either reads the
 * panel's table or creates issues through its quick-create dialog. The class-level restore
 * annotation names the data archive that holds these issue keys.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.EpicClient;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.webdriver.greenhopper.component.viewissue.IssuesInEpicPanel;
import com.atlassian.webdriver.greenhopper.component.viewissue.IssuesInEpicTable.IssueRow;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.core.Is;
import org.junit.Test;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@Restore("test-data.zip")
public class IssuesInEpicTest extends AbstractGreenHopperWebTest {

    @Inject
    private EpicClient epicClient;

    @Test
    public void testIssuesInEpicPanel() {
        // Two separate calls, one per issue. The assertions below expect FULL-1 at row 0 and
        // FULL-9 at row 1.
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-1");
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-9");

        GhViewIssuePage viewIssuePage = navigator.viewIssue("FULL-5");
        final List<IssueRow> issueRows = viewIssuePage.getIssuesInEpicPanel().getTable().getRows();

        // The count must be exactly two, so any other issue already linked to FULL-5 in the
        // restored data would fail this check.
        assertThat(issueRows.size(), is(2));

        this.assertIssueRow("FULL-1", issueRows.get(0));
        this.assertIssueRow("FULL-9", issueRows.get(1));
    }

    @Test
    public void testQuickCreateIssueForEpic() {
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-1");

        GhViewIssuePage viewIssuePage = navigator.viewIssue("FULL-5");
        IssuesInEpicPanel issuesInEpicPanel = viewIssuePage.getIssuesInEpicPanel();
        QuickCreateIssueDialog dialog = issuesInEpicPanel.openQuickCreateIssueInEpicDialog();

        dialog.setIssueType("Bug").setSummary("summary").submit();
        // Waits for the created row to appear. Reading at once could still see only the single row
        // for FULL-1.
        issuesInEpicPanel.getTable().waitUntilNewRowsPresent();

        //refresh the table
        issuesInEpicPanel = viewIssuePage.getIssuesInEpicPanel();
        // Two rows are expected: FULL-1 linked through the client, plus the newly created Bug.
        final List<IssueRow> issueRows = issuesInEpicPanel.getTable().getRows();

        assertThat(issueRows.size(), is(2));
    }

    @Test
    public void testCreateEpicInEpicExpectNotAssociated() {
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-1");

        GhViewIssuePage viewIssuePage = navigator.viewIssue("FULL-5");
        IssuesInEpicPanel issuesInEpicPanel = viewIssuePage.getIssuesInEpicPanel();
        QuickCreateIssueDialog dialog = issuesInEpicPanel.openQuickCreateIssueInEpicDialog();
        // The dialog is filled as an Epic with a value for customfield_10421. ensureNoNewRows then
        // checks that the panel does not list the created epic as a child row.
        dialog.setIssueType("Epic").setSummary("summary").setCustomFieldValue("customfield_10421", "Epic Name").submit();

        issuesInEpicPanel.getTable().ensureNoNewRows();
    }

    @Test
    public void testCreateMultipleIssues() {
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-1");

        GhViewIssuePage viewIssuePage = navigator.viewIssue("FULL-5");
        IssuesInEpicPanel issuesInEpicPanel = viewIssuePage.getIssuesInEpicPanel();
        QuickCreateIssueDialog dialog = issuesInEpicPanel.openQuickCreateIssueInEpicDialog();
        // The same dialog object takes all three submissions. The second one changes only the
        // summary, and the third switches to Epic and passes false instead of true.
        dialog.setIssueType("Bug").setSummary("Issue Summary 1").submit(true);
        dialog.setSummary("Issue Summary 2").submit(true);
        dialog.setIssueType("Epic").setSummary("summary").setCustomFieldValue("customfield_10421", "Epic Name").submit(false);

        // waitUntilNewRowsPresent returns how many rows were added. Two are expected because, as
        // in the previous test, the Epic created by the third submission is not listed in the
        // panel.
        final int newRowsCount = issuesInEpicPanel.getTable().waitUntilNewRowsPresent();
        assertThat(newRowsCount, Is.is(2));

        // assert that two new issues have been added
        final List<IssueRow> rows = issuesInEpicPanel.getTable().getRows();
        // The rows are read from the end: with FULL-1 first, positions size-2 and size-1 hold the
        // two Bugs in submission order.
        assertThat(rows.get(rows.size() - 2).getSummary(), is("Issue Summary 1"));
        assertThat(rows.get(rows.size() - 1).getSummary(), is("Issue Summary 2"));
    }

    /**
     * Only the row's key is compared. Other columns of the row are not checked.
     */
    private void assertIssueRow(final String expectedIssueKey, final IssueRow issueRow) {
        assertThat(issueRow.getKey(), is(expectedIssueKey));
    }
}
