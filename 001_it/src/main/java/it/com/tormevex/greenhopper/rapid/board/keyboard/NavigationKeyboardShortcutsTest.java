/*
 * Browser-driven integration tests for the rapid board's keyboard shortcuts. J and K move the
 * selection within a column, N and P move it across columns, T toggles the details view, and minus
 * collapses or expands all swimlanes. Each test opens the same board view and uses the private
 * helpers to find a suitable column or swimlane. It then types shortcuts through the page object
 * and asserts the resulting selection or collapse state. The helpers may return null when the
 * board has no suitable layout, so each test asserts a non-null result before indexing into issue
 * lists.
 */
package it.com.tormevex.greenhopper.rapid.board.keyboard;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RestoreOnce ("test-data.zip")
public class NavigationKeyboardShortcutsTest extends AbstractGreenHopperWebTest
{
    // JUnit requires BeforeClass methods to be static; it runs once before any test in the class,
    // so every test starts logged out.
    @BeforeClass
    public static void ensureLoggedOut()
    {
        logOut();
    }
    
    @Test
    public void testJUnselected()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        IssueColumn column = getFirstIssueColumn(rapidBoardPage);
        // Guards the get(0) below, so an empty board fails with this message instead of an index
        // error.
        assertThat("Tests requires at least one issue on the board", column, notNullValue());
        
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.J);

        // The issues are read after the key press, and their selection state is checked on these
        // objects.
        List<WorkIssue> issues = column.getIssues();
        assertTrue("First issue should be selected", issues.get(0).isSelected());
    }
    
    @Test
    public void testJKNavigation()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        WorkMode workMode = rapidBoardPage.getWorkMode();
        // Three issues are needed because two J presses from index 0 reach index 2.
        int min = 3;
        IssueColumn column = workMode.getPool().getColumnWithMinIssueCount(min);
        assertThat("Tests requires a column with at least " + min + " issue", column, notNullValue());

        List<WorkIssue> issues = column.getIssues();
        // Selecting explicitly gives J and K a known start; the expected path is 0, J to 1, J to
        // 2, K to 1, K to 0.
        issues.get(0).select();
        assertTrue("First issue should be selected", issues.get(0).isSelected());
        
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.J);
        assertTrue("Second issue should be selected", issues.get(1).isSelected());

        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.J);
        assertTrue("Third issue should be selected", issues.get(2).isSelected());

        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.K);
        assertTrue("Second issue should be selected", issues.get(1).isSelected());

        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.K);
        assertTrue("First issue should be selected", issues.get(0).isSelected());
    }

    @Test
    public void testNUnselected()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        IssueColumn column = getFirstIssueColumn(rapidBoardPage);
        assertThat("Tests requires at least one issue on the board", column, notNullValue());

        // With nothing selected, N is expected to pick the first issue, just as J does.
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.N);

        List<WorkIssue> issues = column.getIssues();
        assertTrue("First issue should be selected", issues.get(0).isSelected());
    }

    @Test
    public void testPUnselected()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        IssueColumn column = getFirstIssueColumn(rapidBoardPage);
        assertThat("Tests requires at least one issue on the board", column, notNullValue());

        // P with no selection is also expected to land on the first issue, not the last.
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.P);

        List<WorkIssue> issues = column.getIssues();
        assertTrue("First issue should be selected", issues.get(0).isSelected());
    }


    // Returns the pool's choice of a column holding at least one issue; callers treat null as no
    // issue on the board.
    private IssueColumn getFirstIssueColumn(RapidBoardPage page)
    {
        Pool rapidList = page.getWorkMode().getPool();
        return rapidList.getColumnWithMinIssueCount(1);
    }

    @Test
    public void testKUnselected()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        WorkMode workMode = rapidBoardPage.getWorkMode();
        IssueColumn column = getLastIssueColumn(workMode);
        assertThat("Tests requires at least one issue on the board", column, notNullValue());

        // With no selection, K is expected to select the last issue of the column chosen by
        // getLastIssueColumn.
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.K);

        List<WorkIssue> issues = column.getIssues();
        assertTrue("Last issue should be selected", issues.get(issues.size() - 1).isSelected());
    }

    // Column indexes form the outer loop, ascending; for each, swimlanes are scanned bottom-up,
    // and the first non-empty cell wins. With two swimlanes where column 0 is empty in both and
    // column 1 has issues only in swimlane 0, the result is swimlane 0, column 1. Returns null
    // when no cell has issues, including when there are no columns.
    private IssueColumn getLastIssueColumn(WorkMode workMode)
    {
        Pool rapidList = workMode.getPool();
        int columnCount = rapidList.getColumnCount();
        for (int x = 0 ; x < columnCount ; x ++)
        {
            List<Swimlane> swimlanes = workMode.getPool().getSwimlanes();
            for (int y = swimlanes.size() -1; y >= 0 ; y--)
            {
                // START FROM BOTTOM most swimlane and keep moving up until find one that has at least one issue
                Swimlane swimlane = swimlanes.get(y);
                // Assumes each swimlane has at least columnCount issue columns, or get(x) throws.
                IssueColumn c = swimlane.getIssueColumns().get(x);
                if (c.getIssues().size() > 0)
                {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    public void testTogglingDetailsView()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);

        WorkMode workMode = rapidBoardPage.getWorkMode();
        Pool rapidList = workMode.getPool();
        // Guards rapidList.getIssueAtIndex(0) below and confirms the starting state, so the
        // toggles are measured from off.
        assertTrue("We should at least see one column!", rapidList.getColumnCount() > 0);
        assertFalse("We should not be in details view already!", workMode.isDetailsView());

        WorkIssue issue = rapidList.getIssueAtIndex(0);
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());

        // Asserted sequence after selecting: details view off after one T press, on after a
        // second.
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.T);
        assertFalse("Details view should not be displayed", workMode.isDetailsView());

        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.T);
        assertTrue("Details view should be displayed", workMode.isDetailsView());
    }

    @Test
    public void testNPNavigation()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        // A swimlane with two non-empty columns of different sizes guarantees the longest column
        // has a last issue sitting below the end of some shorter column.
        Swimlane swimlane = findSwimlaneWithTwoNonEmptyUnequalIssueCountColumns(rapidBoardPage);
        assertThat("No suitable swimlane found", swimlane, notNullValue());
        // Safe to use as an index here because the chosen swimlane has at least two non-empty
        // columns, so the result is never -1.
        int longestIndex = getLongestColumnIndex(swimlane);
        List<IssueColumn> columns = swimlane.getIssueColumns();
        // Only non-empty columns are collected, in board order, because the N and P assertions
        // below expect the selection to skip empty columns.
        List<IssueColumn> columnsWithIssues = new ArrayList<IssueColumn>();
        for (IssueColumn column : columns)
        {
            if (column.getIssues().size() > 0)
            {
                columnsWithIssues.add(column);
            }
        }
        IssueColumn longestColumn = columns.get(longestIndex);

        columnsWithIssues.get(0).getIssues().get(0).select();
        assertTrue("First issue in first column should be selected", columnsWithIssues.get(0).getIssues().get(0).isSelected());

        // Press "n" maxColumns-1 times
        for (int x = 1 ; x < columnsWithIssues.size() ; x ++)
        {
            rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.N);
            assertTrue("First issue in non-empty column " + x + " should be selected", columnsWithIssues.get(x).getIssues().get(0).isSelected());
        }

        // Press "p" until we return to the 1st column
        for (int x = columnsWithIssues.size()-2 ; x >= 0 ; x --)
        {
            rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.P);
            assertTrue("First issue in non-empty column " + x + " should be selected", columnsWithIssues.get(x).getIssues().get(0).isSelected());
        }

        // pick the last issue in the longest column
        List<WorkIssue> issues = longestColumn.getIssues();
        WorkIssue lastIssue = issues.get(issues.size() - 1);
        lastIssue.select();
        assertTrue("Issue should be selected", lastIssue.isSelected());

        // Press "n"; if the selection moved, press "p" to go back
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.N);
        // N from this issue may stay put or move; either is accepted, but if it moved, P must
        // bring the selection back to this same issue.
        if (!lastIssue.isSelected())
        {
            rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.P);
        }
        assertTrue("Issue should be selected", lastIssue.isSelected());

        // Press "p"; if the selection moved, press "n" to go back
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.P);
        // The same round-trip check in the other direction, with P first and N to return.
        if (!lastIssue.isSelected())
        {
            rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.N);
        }
        assertTrue("Issue should be selected", lastIssue.isSelected());
}

    @Test
    public void testExpandCollapseSwimlanes()
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        WorkMode workMode = rapidBoardPage.getWorkMode();

        // The board is expected to open with every swimlane expanded.
        assertAllSwimlanesState(true, workMode.getPool());
        
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.MINUS);
        workMode = rapidBoardPage.getWorkMode();
        // Waits before asserting so the check does not run before the collapse has been applied.
        workMode.getPool().waitAllSwimlanesCollapsed();
        assertAllSwimlanesState(false, workMode.getPool());

        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.MINUS);
        workMode = rapidBoardPage.getWorkMode();
        workMode.getPool().waitAllSwimlanesExpanded();
        assertAllSwimlanesState(true, workMode.getPool());

        // Collapsing only the first swimlane creates a mixed state; the next minus is still
        // expected to collapse all rather than expand.
        workMode.getPool().getSwimlanes().get(0).toggleCollapsed();
        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.MINUS);
        workMode = rapidBoardPage.getWorkMode();
        workMode.getPool().waitAllSwimlanesCollapsed();
        assertAllSwimlanesState(false, workMode.getPool());

        rapidBoardPage.typeKeyboardShortcut(KeyboardShortcut.MINUS);
        workMode = rapidBoardPage.getWorkMode();
        workMode.getPool().waitAllSwimlanesExpanded();
        assertAllSwimlanesState(true, workMode.getPool());
    }

    // Asserts every swimlane against one expected state; an empty swimlane list passes without any
    // check.
    private void assertAllSwimlanesState(boolean expectedExpanded, Pool pool)
    {
        List<Swimlane> swimlanes = pool.getSwimlanes();
        for (Swimlane swimlane : swimlanes)
        {
            if (expectedExpanded)
            {
                assertFalse(String.format("Swimlane '%s' should be expanded", swimlane.getTitle()), swimlane.isCollapsed());
            }
            else
            {
                assertTrue(String.format("Swimlane '%s' should be collapsed", swimlane.getTitle()), swimlane.isCollapsed());
            }
        }
    }

    // The strict less-than keeps the earliest column on ties; counts [2, 5, 5] give index 1.
    // Returns -1 only when the swimlane has no columns.
    private int getLongestColumnIndex(Swimlane swimlane)
    {
        IssueColumn longest = null;

        int longestIndex = -1;
        int x = 0;
        for (IssueColumn column : swimlane.getIssueColumns())
        {
            if (longest == null || longest.getIssues().size() < column.getIssues().size())
            {
                longest = column;
                longestIndex = x;
            }
            x ++;
        }
        return longestIndex;
    }

    // Returns the first swimlane whose non-empty columns do not all share one issue count, or null
    // if none does.
    private Swimlane findSwimlaneWithTwoNonEmptyUnequalIssueCountColumns(RapidBoardPage rapidBoardPage)
    {
        for(Swimlane swimlane: rapidBoardPage.getWorkMode().getPool().getSwimlanes())
        {
            List<IssueColumn> issueColumns = swimlane.getIssueColumns();
            // Holds the count of the first non-empty column seen; -1 means none has been seen yet.
            int max = -1;
            for (IssueColumn issueColumn : issueColumns)
            {
                int newMax = issueColumn.getIssues().size();
                if (newMax > 0) {
                    if (max < 0) {
                        max = newMax;
                    } else if (max != newMax) {
                        return swimlane;
                    }
                }
            }
        }
        return null;
    }
}
