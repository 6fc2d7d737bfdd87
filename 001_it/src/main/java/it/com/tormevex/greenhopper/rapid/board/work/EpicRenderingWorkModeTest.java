/*
 * Browser-driven tests check that an epic linked to the first card of the SCRUM board's work mode
 * is drawn on that card, and that it stays drawn through a hide/show toggle round trip, a drag to
 * another column and back, and a quick edit of the summary. Each test reads the first card,
 * creates an epic through the REST client and links the card to it, then reloads or rebinds the
 * work mode page objects before asserting. The data is restored once for the whole class, so state
 * left by one test is seen by the next. Each test deletes its epic in a finally block.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.PoolSearchTools.ColumnWithIssuePredicate;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.PoolSearchTools.ColumnWithoutIssuePredicate;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickEditDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Test;

import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.RapidViews.SCRUM;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.EDITISSUE;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RestoreOnce ("active-sprint-data.zip")
public class EpicRenderingWorkModeTest extends AbstractGreenHopperWebTest
{
    // REST helper used to create the epic, link a card to it and delete it again afterwards.
    @Inject
    private ClientUtils clientUtils;

    @Inject
    private GlobalMessageHandler globalMessageHandler;

    // Used to close any open AUI flags before cards are read or dragged.
    @Inject
    private AUIFlags flags;

    @Test
    public void testEpicOnWorkModeCards() throws InterruptedException
    {
        WorkMode workMode = goToWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        final Pool pool = workMode.getPool();
        // The first card's key is what gets linked to the new epic; after each reload the test
        // reads the card at index 0 again.
        WorkIssue issue = pool.getIssueAtIndex(0);

        // Stays null until epic creation returns, so the finally block skips the delete when
        // creation itself failed.
        IssueCreateResponse epicResponse = null;
        try
        {
            // The epic name is passed twice, once as summary and once alongside the epic label
            // custom field id.
            epicResponse = clientUtils.createEpic(
                    "PRO",
                    "Some Epic",
                    ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID,
                    "Some Epic"
            );

            clientUtils.addIssueToEpic(
                    issue.getKey(),
                    ActiveSprintDataSet.EPIC_LINK_CUSTOM_FIELD_ID,
                    epicResponse.key
            );

            // The link was made over REST, so the page loaded earlier does not show it; a fresh
            // load of work mode is needed before asserting.
            workMode = goToWorkMode(SCRUM.id);
            issue = workMode.getPool().getIssueAtIndex(0);

            assertTrue(issue.hasEpicField());
            assertThat(issue.getEpicKey(), equalTo(epicResponse.key));

            PageElement epicToggle = workMode.getWorkControls().getEpicToggle();
            // The toggle reading "Hide" means epics are currently shown, and the missing
            // "disabled" class means it can be clicked.
            assertThat(epicToggle.getText(), containsString("Hide"));
            assertFalse(epicToggle.hasClass("disabled"));

            // Toggling and then reloading checks that the hidden state survives a full page load,
            // not just a client-side redraw.
            workMode.getWorkControls().toggleEpic();
            workMode = goToWorkMode(SCRUM.id);
            issue = workMode.getPool().getIssueAtIndex(0);
            assertFalse(issue.hasEpicField());

            epicToggle = workMode.getWorkControls().getEpicToggle();
            assertThat(epicToggle.getText(), containsString("Show"));
            assertFalse(epicToggle.hasClass("disabled"));

            // Toggling a second time brings epics back and leaves the board's epic display as it
            // was at the start, for the later tests in this class.
            workMode.getWorkControls().toggleEpic();
            workMode = goToWorkMode(SCRUM.id);
            issue = workMode.getPool().getIssueAtIndex(0);
            assertTrue(issue.hasEpicField());
            assertThat(issue.getEpicKey(), equalTo(epicResponse.key));
        }
        finally
        {
            // Only the epic is deleted here; the card's epic link field is not reset.
            if (epicResponse != null)
            {
                clientUtils.deleteIssue(epicResponse.id());
            }
        }
    }

    @Test
    @EnableAUIFlags
    public void testEpicVisibleAfterColumnChange()
    {
        WorkMode workMode = goToWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        // Flags shown on page load are closed before the board is used.
        flags.closeAllFlags();

        final Pool pool = workMode.getPool();
        WorkIssue issue = pool.getIssueAtIndex(0);

        IssueCreateResponse epicResponse = null;
        try
        {
            epicResponse = clientUtils.createEpic(
                    "PRO",
                    "Some Epic 2",
                    ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID,
                    "Some Epic 2"
            );

            clientUtils.addIssueToEpic(
                    issue.getKey(),
                    ActiveSprintDataSet.EPIC_LINK_CUSTOM_FIELD_ID,
                    epicResponse.key
            );

            workMode = goToWorkMode(SCRUM.id);
            flags.closeAllFlags();
            // The card is looked up by id rather than by index so the same card can be followed
            // after it changes column.
            issue = workMode.getPool().getIssueById(issue.getId());

            assertTrue(issue.hasEpicField());
            assertThat(issue.getEpicKey(), equalTo(epicResponse.key));

            // Two predicates pick the column holding the card and a column without it; the card is
            // dragged to the second and then back to the first.
            final IssueColumn homeColumn = pool.getColumnWithPredicate(new ColumnWithIssuePredicate(issue.getId()));
            final IssueColumn awayColumn = pool.getColumnWithPredicate(new ColumnWithoutIssuePredicate(issue.getId()));
            awayColumn.dragAndDropIssueInto(issue);

            // The test blocks until the "<key> has been updated" message appears and is dismissed,
            // so the move has been saved before the board is read again.
            globalMessageHandler.waitForSuccessMessageAndDismiss(
                    "Success message should have been displayed",
                    String.format("%s has been updated", issue.getKey())
            );

            // Rebinding without a reload checks that the card, as redrawn in the browser after the
            // move, still carries its epic.
            workMode = navigator.bind(WorkMode.class);
            issue = workMode.getPool().getIssueById(issue.getId());

            assertTrue(issue.hasEpicField());
            assertThat(issue.getEpicKey(), equalTo(epicResponse.key));

            // Flags are closed again before the second drag.
            flags.closeAllFlags();
            // Dragging the card back returns it to its first column.
            homeColumn.dragAndDropIssueInto(issue);

            globalMessageHandler.waitForSuccessMessageAndDismiss(
                    "Success message should have been displayed",
                    String.format("%s has been updated", issue.getKey())
            );

            workMode = navigator.bind(WorkMode.class);
            issue = workMode.getPool().getIssueById(issue.getId());

            assertTrue(issue.hasEpicField());
            assertThat(issue.getEpicKey(), equalTo(epicResponse.key));
        }
        finally
        {
            if (epicResponse != null)
            {
                clientUtils.deleteIssue(epicResponse.id());
            }
        }
    }

    @Test
    public void testEpicVisibleAfterEditing()
    {
        WorkMode workMode = goToWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        final Pool pool = workMode.getPool();
        WorkIssue issue = pool.getIssueAtIndex(0);

        IssueCreateResponse epicResponse = null;
        try
        {
            epicResponse = clientUtils.createEpic(
                    "PRO",
                    "Some Epic 3",
                    ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID,
                    "Some Epic 3"
            );

            clientUtils.addIssueToEpic(
                    issue.getKey(),
                    ActiveSprintDataSet.EPIC_LINK_CUSTOM_FIELD_ID,
                    epicResponse.key
            );

            workMode = goToWorkMode(SCRUM.id);
            issue = workMode.getPool().getIssueAtIndex(0);

            assertTrue(issue.hasEpicField());
            assertThat(issue.getEpicKey(), equalTo(epicResponse.key));

            // Selecting the card makes it the target of the keyboard shortcut below.
            issue.select();

            final RapidBoardPage board = navigator.bind(RapidBoardPage.class);
            // The edit-issue shortcut opens the quick edit dialog for the selected card.
            board.typeKeyboardShortcut(EDITISSUE);

            QuickEditDialog editDialog = navigator.bind(QuickEditDialog.class);
            String originalSummary = issue.getSummary();
            // The new summary is the old one with " updated" appended, e.g. "Foo" becomes "Foo
            // updated".
            editDialog.setSummary(originalSummary+" updated");
            editDialog.submit();

            // The page is rebound, not reloaded, so the assertions cover the card as redrawn after
            // the edit is submitted; the card is again read at index 0.
            workMode = navigator.bind(WorkMode.class);
            issue = workMode.getPool().getIssueAtIndex(0);
            assertTrue(issue.hasEpicField());
            assertThat(issue.getEpicKey(), equalTo(epicResponse.key));
        }
        finally
        {
            if (epicResponse != null)
            {
                clientUtils.deleteIssue(epicResponse.id());
            }
        }
    }
}
