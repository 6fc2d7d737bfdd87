/*
 * Web tests on rapid board 4 with project EMPTY, switching between plan and work modes by clicking
 * sidebar links and by loading each mode's URL directly.
 */
package it.com.tormevex.greenhopper.sidebar;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.Sidebar;
import com.atlassian.webdriver.greenhopper.component.rapid.board.RapidBoard;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

@RestoreOnce(value = "test-data.zip")
public class ProjectSidebarModeSwitch extends AbstractGreenHopperWebTest
{
    @Test
    public void testSwitchBetweenModesUsingLinks()
    {
        final Sidebar sidebar = getProjectBoard().getSidebar("SCRUM");
        final String pageUUID = flagCurrentPage();

        RapidBoard board = sidebar.goToPlan();
        Poller.waitUntilTrue(board.isInPlanMode());
        MatcherAssert.assertThat(isPageFlagged(pageUUID), Matchers.is(true));
        // Waits for the plan item to become selected rather than reading it once.
        Poller.waitUntilTrue(sidebar.getPlan().isSelected());

        // The returned board is ignored, and the board from goToPlan is reused to wait for work
        // mode.
        sidebar.goToWork();
        Poller.waitUntilTrue(board.isInWorkMode());
        MatcherAssert.assertThat(isPageFlagged(pageUUID), Matchers.is(true));
        Poller.waitUntilTrue(sidebar.getWork().isSelected());
    }

    @Test
    public void testSwitchBetweenModesUsingURLs() {
        final RapidBoardPage workModePage = getProjectBoard();
        Sidebar sidebar = workModePage.getSidebar();

        //check work mode is selected
        Poller.waitUntilTrue(sidebar.getWork().isSelected());

        // Loading the plan mode URL directly must select the plan item without any sidebar click.
        final ScrumPlanModePage planModePage = navigator.goToRapidBoardScrumPlanMode(4L);
        sidebar = planModePage.getSidebar("EMPTY");

        //check plan mode is selected
        Poller.waitUntilTrue(sidebar.getPlan().isSelected());
    }

    private RapidBoardPage getProjectBoard() {
        return navigator.gotoRapidBoard(4L, "EMPTY");
    }
}
