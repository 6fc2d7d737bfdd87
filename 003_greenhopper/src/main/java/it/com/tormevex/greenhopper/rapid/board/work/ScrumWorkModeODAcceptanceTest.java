/*
 * Acceptance test that walks one sample issue of a Scrum board through the columns of its first
 * swimlane using the dot dialog, and then back. The board, dialogs and message handler come from
 * AbstractScrumWorkModeODAcceptanceTest. After each transition the test waits for a success
 * message and for the issue to reach the target column, then checks whether the issue is resolved.
 * Ending in To Do puts the issue back in the column it started in.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.dialog.jira.DotDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.JiraDialogs;

import org.junit.Test;
import org.junit.experimental.categories.Category;

import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.DOT;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

@Category(OnDemandAcceptanceTest.class)
public class ScrumWorkModeODAcceptanceTest extends AbstractScrumWorkModeODAcceptanceTest {

    @Test
    public void issuesCanBeTransitionedViaOperationsDialog() {
        WorkIssue targetIssue = board.getPool().getIssueByKey("SCM-13").select();
        JiraDialogs jiraDialogs = board.getJiraDialogs();

        // Columns 0, 1 and 2 of the first swimlane are treated as To Do, In Progress and Done, and
        // the same column objects are checked after every transition.
        final IssueColumn todoColumn = board.getPool().getSwimlanes().get(0).getIssueColumns().get(0);
        final IssueColumn wipColumn = board.getPool().getSwimlanes().get(0).getIssueColumns().get(1);
        final IssueColumn doneColumn = board.getPool().getSwimlanes().get(0).getIssueColumns().get(2);

        todoColumn.waitUntilContainsIssue(targetIssue);
        assertThat("issue must be unresolved", targetIssue.isUnresolved(), is(true));
        assertThat("issue must be in the To Do column", todoColumn.containsIssue(targetIssue), is(true));

        //In Progress
        board.typeKeyboardShortcut(DOT);

        DotDialog dotDialog = jiraDialogs.getDotDialog();
        // The command text chooses the transition, and waiting until the blanket is gone lets the
        // next steps act on the board.
        dotDialog.executeCommandAndWaitUntilAuiBlanketIsGone("in progress");

        globalMessageHandler.waitForSuccessMessageAndDismiss("has been updated");

        wipColumn.waitUntilContainsIssue(targetIssue);
        assertThat("issue must be unresolved", targetIssue.isUnresolved(), is(true));
        assertThat("issue must be in the In Progress column", wipColumn.containsIssue(targetIssue), is(true));

        //Done
        board.typeKeyboardShortcut(DOT);

        dotDialog = jiraDialogs.getDotDialog();
        dotDialog.executeCommandAndWaitUntilAuiBlanketIsGone("done");

        globalMessageHandler.waitForSuccessMessageAndDismiss("has been updated");

        doneColumn.waitUntilContainsIssue(targetIssue);
        // Only the move to Done must mark the issue as resolved; moving it back to To Do must make
        // it unresolved again.
        assertThat("issue must be resolved", targetIssue.isResolved(), is(true));
        assertThat("issue must be in the Done column", doneColumn.containsIssue(targetIssue), is(true));

        //To Do
        board.typeKeyboardShortcut(DOT);

        dotDialog = jiraDialogs.getDotDialog();
        dotDialog.executeCommandAndWaitUntilAuiBlanketIsGone("to do");

        globalMessageHandler.waitForSuccessMessageAndDismiss("has been updated");

        todoColumn.waitUntilContainsIssue(targetIssue);
        assertThat("issue must be unresolved again", targetIssue.isUnresolved(), is(true));
        assertThat("issue must be back to the To Do column", todoColumn.containsIssue(targetIssue), is(true));
    }

}
