/*
 * Browser checks that the board's compact toggle hides the sidebar and that toggling again
 * restores it. These checks run in plan, work and report modes of one scrum board. Each test only
 * navigates to a mode, and the shared helper does the toggling and checking.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.Sidebar;
import com.atlassian.webdriver.greenhopper.component.rapid.board.RapidBoard;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.Test;

import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;

@RestoreOnce("active-sprint-data.zip")
public class SidebarPresentationModeTest extends AbstractGreenHopperWebTest
{

    @Test
    public void testCompactPresentationModeHidesSidebarInPlanMode()
    {
        goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        assertCompactPresentationModeHidesSidebar();
    }

    @Test
    public void testCompactPresentationModeHidesSidebarInWorkMode()
    {
        goToWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        assertCompactPresentationModeHidesSidebar();
    }

    @Test
    public void testCompactPresentationModeHidesSidebarInReportMode()
    {
        goToReportMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        assertCompactPresentationModeHidesSidebar();
    }

    /**
     * Needs the board page already loaded. The sidebar is bound with the key "PRO". The toggle is
     * clicked twice, so the board ends in normal mode with the sidebar shown. Each wait polls
     * until the state is reached or fails on timeout.
     */
    private void assertCompactPresentationModeHidesSidebar()
    {
        RapidBoard rapidBoard = navigator.bind(RapidBoard.class);
        Sidebar sidebar = navigator.bind(Sidebar.class, "PRO");
        waitUntilTrue("Sidebar should be visible when in normal presentation mode", sidebar.isSidebarPresent());

        rapidBoard.clickCompactToggleButton();
        waitUntilFalse("Sidebar should be visible when in normal presentation mode", sidebar.isSidebarPresent());

        rapidBoard.clickCompactToggleButton();
        waitUntilTrue("Sidebar should be visible when in normal presentation mode", sidebar.isSidebarPresent());

    }

}
