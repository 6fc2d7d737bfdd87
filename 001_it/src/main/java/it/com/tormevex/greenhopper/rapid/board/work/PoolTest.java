/*
 * Browser tests that delete the selected issue on the all-rank rapid board through the keyboard
 * dot dialog, then check where the selection moves. Each test loads the board and uses predicate
 * searches on the pool to find a column with the shape its scenario needs. It selects an issue
 * there and calls deleteCurrentIssue, which acts on whatever issue is current, so the select call
 * must come first. Then it confirms the card is gone and checks the selection.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.util.Predicate;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.PoolSearchTools;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.atlassian.webdriver.greenhopper.dialog.jira.DeleteDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.DotDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.JiraDialogs;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class PoolTest extends AbstractGreenHopperWebTest {
    @Test
    public void testRemoveAnIssueInAColumnLeavesNextIssueSelected() {
        RapidBoardPage board = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL_RANK.id);

        // The column holds at least two issues and no subtasks, so indexes 0 and 1 below exist;
        // the helper fails the test when no column qualifies.
        IssueColumn column = getColumnOnlyParentsAtLeastTwoIssues(board);

        List<WorkIssue> issues = column.getIssues();
        WorkIssue issueToBeDeleted = issues.get(0);
        WorkIssue nextIssue = issues.get(1);
        issueToBeDeleted.select();


        deleteCurrentIssue(board);
        // Confirms the deleted card is gone before the selection is checked, so the assertion sees
        // the board after the delete.
        issueToBeDeleted.ensureNotPresent();

        Assert.assertTrue("Second issue expected to be selected", nextIssue.isSelected());
    }

    @Test
    public void testRemoveLastIssueInLastColumnLeavesNoneSelected() {
        backdoor().issues().addLabel("FULL-10", "foo");

        RapidBoardPage board = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL_RANK.id);
        List<WorkIssue> selectedIssues = board.getPool().getSelectedIssues();
        // A freshly loaded board must start with nothing selected, so the empty check at the end
        // reflects the delete and not leftover state.
        Assert.assertTrue("Issue should not be selected", selectedIssues.isEmpty());

        // This is the last column of a swimlane, and it holds one issue, so deleting that issue
        // leaves no following issue to select.
        IssueColumn column = getColumnOnlyOneIssue(board);
        List<WorkIssue> issues = column.getIssues();

        WorkIssue issueToBeDeleted = issues.get(0);

        issueToBeDeleted.select();
        Assert.assertTrue("First issue should be selected", issues.get(0).isSelected());

        deleteCurrentIssue(board);
        issueToBeDeleted.ensureNotPresent();
        Assert.assertTrue("There should be no issues selected", board.getPool().getSelectedIssues().isEmpty());
    }

    /**
     * The dialog steps run in order: the shortcut opens the dot dialog, the "delete" command
     * brings up the delete dialog, and submit confirms. Each dialog is looked up only after the
     * step before it. The page returned by submit is passed back.
     */
    public RapidBoardPage deleteCurrentIssue(RapidBoardPage board) {
        board.typeKeyboardShortcut(KeyboardShortcut.DOT);

        JiraDialogs jiraDialogs = board.getJiraDialogs();
        DotDialog dotDialog = jiraDialogs.getDotDialog();
        dotDialog.executeCommand("delete");
        DeleteDialog deleteDialog = jiraDialogs.getDeleteDialog();
        return deleteDialog.submit();
    }

    private IssueColumn getColumnOnlyParentsAtLeastTwoIssues(RapidBoardPage board) {
        // Both predicates must hold for the same column, and a null result means none matched,
        // which the assertion below turns into a clear failure.
        IssueColumn result = board.getPool().getColumnWithPredicates(new Predicate[]{new PoolSearchTools.MinIssuesPredicate(2), new PoolSearchTools.NoSubTasksInColumnPredicate()});
        Assert.assertThat("Tests requires at least one column with only parent issues in it and at least two issues", result, CoreMatchers.notNullValue());
        return result;

    }

    private IssueColumn getColumnOnlyOneIssue(RapidBoardPage board) {
        // The inner predicate is applied to the last column of each swimlane, with an issue count
        // of 1; null means no swimlane qualifies.
        Swimlane swimlane = board.getPool().getSwimlaneWithPredicate(new PoolSearchTools.LastColumnInSwimlanePredicate(new PoolSearchTools.IssueCountPredicate(1)));
        Assert.assertThat("Tests requires at least one column with only one issue in it", swimlane, CoreMatchers.notNullValue());

        List<IssueColumn> issueColumns = swimlane.getIssueColumns();

        // Returns the last column, the one the predicate tested; with three columns this is index
        // 2.
        return issueColumns.get(issueColumns.size() - 1);
    }
}
