/*
 * Browser tests of moving from issues to agile boards, run on restored data. One opens FULL-1,
 * follows its board link, and expects a dialog listing exactly boards 1, 2 and 3 before clicking
 * board 1. The other visits the board page as user "test" and expects to land on the manage boards
 * page instead.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.DelayedBinder;
import com.atlassian.webdriver.greenhopper.dialog.GoToBoardDialog;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RestoreOnce("test-data.zip")
public class GreenHopperInJiraTest extends AbstractGreenHopperWebTest {

    @Test
    public void testGoToBoardInitialDialog() {
        GhViewIssuePage viewIssue = navigator.viewIssue("FULL-1");

        GoToBoardDialog dialog = viewIssue.clickViewOnAgileBoardLinkAndExpectDialog();
        assertThat("Warning should not be displayed", dialog.isWarningDisplayed(), is(false));

        final List<Long> idsOfBoards = dialog.getIdsOfBoards();
        // Size is checked as well as membership, so an extra board on the issue fails the test.
        assertEquals("Should be exactly 3 boards with this issue", 3L, idsOfBoards.size());
        assertTrue("Rapid View 1 should be in the list", idsOfBoards.contains(1L));
        assertTrue("Rapid View 2 should be in the list", idsOfBoards.contains(2L));
        assertTrue("Rapid View 3 should be in the list", idsOfBoards.contains(3L));

        dialog.clickOnBoardLinkByIdAndExpectBoard(1L);
    }

    @Test
    public void testGoToABoardByAccessingRapidBoardUrlWithoutFurtherParam_ThereIsNoRecentBoard_ManageBoardsShouldBeShown() {
        login("test");

        DelayedBinder<RapidBoardPage> context = jira.visitDelayed(RapidBoardPage.class);
        // canBind being false shows the board page never loaded; the URL check then confirms where
        // the browser ended up.
        assertThat(context.canBind(), is(false));
        assertThat("Should be on Manage Boards page", webDriver.getCurrentUrl(), containsString("ManageRapidViews.jspa"));
    }
}
