/*
 * Web tests for switching a board between plan, report and work modes from the global sidebar,
 * either by clicking its items or by typing keyboard shortcuts. Each test gets its own scrum board
 * over the ALL saved filter, created in setUp and deleted in tearDown, while the data restore
 * happens once for the class. After every switch a test waits for the board to reach the mode. It
 * then checks that the flag set before the first switch is still found and that the matching
 * sidebar item is selected.
 */
package it.com.tormevex.greenhopper.sidebar;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.GlobalSidebar;
import com.atlassian.webdriver.greenhopper.component.rapid.board.RapidBoard;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce(value = "test-data.zip")
public class GlobalSidebarModeSwitch extends AbstractGreenHopperWebTest
{
    private RapidViewClient rapidViewClient;
    /**
     * Set by setUp for the current test and used both to navigate and to delete.
     */
    private Long multiProjectBoardId;

    @Before
    public void setUp()
    {
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        // Must run before any test calls getGlobalBoard, which unboxes this id.
        createMultiprojectBoard();
    }

    @After
    @Override
    public void tearDown()
    {
        // Deletes the board this test's setUp created, so boards do not pile up across tests.
        deleteMultiprojectBoard();
    }

    @Test
    public void testSwitchBetweenModesUsingLinks()
    {
        final GlobalSidebar sidebar = getGlobalBoard().getGlobalSidebar();
        // Flag taken before any switch, and each later isPageFlagged check must still find it.
        final String pageUUID = flagCurrentPage();

        // Each mode wait uses the board returned by the sidebar call that made the switch.
        RapidBoard board = sidebar.goToPlan();
        Poller.waitUntilTrue(board.isInPlanMode());
        MatcherAssert.assertThat(isPageFlagged(pageUUID), Matchers.is(true));
        MatcherAssert.assertThat(sidebar.isPlanItemSelected(), Matchers.is(true));

        board = sidebar.goToReport();
        Poller.waitUntilTrue(board.isInReportMode());
        MatcherAssert.assertThat(isPageFlagged(pageUUID), Matchers.is(true));
        MatcherAssert.assertThat(sidebar.isReportItemSelected(), Matchers.is(true));

        board = sidebar.goToWork();
        Poller.waitUntilTrue(board.isInWorkMode());
        MatcherAssert.assertThat(isPageFlagged(pageUUID), Matchers.is(true));
        MatcherAssert.assertThat(sidebar.isWorkItemSelected(), Matchers.is(true));
    }

    @Test
    public void testSwitchBetweenModesUsingShortcuts()
    {
        final RapidBoardPage page = getGlobalBoard();
        final GlobalSidebar sidebar = page.getGlobalSidebar();
        final String pageUUID = flagCurrentPage();

        // Shortcuts go report, plan, work, so each step leaves the mode just checked.
        page.typeKeyboardShortcut(KeyboardShortcut.REPORT_MODE);
        Poller.waitUntilTrue(page.getRapidBoard().isInReportMode());
        MatcherAssert.assertThat(isPageFlagged(pageUUID), Matchers.is(true));
        MatcherAssert.assertThat(sidebar.isReportItemSelected(), Matchers.is(true));

        page.typeKeyboardShortcut(KeyboardShortcut.PLAN_MODE);
        Poller.waitUntilTrue(page.getRapidBoard().isInPlanMode());
        MatcherAssert.assertThat(isPageFlagged(pageUUID), Matchers.is(true));
        MatcherAssert.assertThat(sidebar.isPlanItemSelected(), Matchers.is(true));

        page.typeKeyboardShortcut(KeyboardShortcut.WORK_MODE);
        Poller.waitUntilTrue(page.getRapidBoard().isInWorkMode());
        MatcherAssert.assertThat(isPageFlagged(pageUUID), Matchers.is(true));
        MatcherAssert.assertThat(sidebar.isWorkItemSelected(), Matchers.is(true));
    }

    private RapidBoardPage getGlobalBoard() {
        // Opens the board by id alone, with no project key.
        return navigator.gotoRapidBoard(multiProjectBoardId.longValue());
    }

    private void createMultiprojectBoard()
    {
        // Creation must return an OK status or the assertion fails setup; the id is read from the
        // created view.
        multiProjectBoardId = ResponseStatusCodeMatcher.assertOk(rapidViewClient.postCreateViewAdvanced(new CreateAdvancedRequest()
                    .filterId(DefaultDataSet.SavedFilters.ALL.id)
                    .name("multiproject")
                    .methodology("SCRUM")
        )).id;
    }

    private void deleteMultiprojectBoard()
    {
        rapidViewClient.deleteView(multiProjectBoardId);
    }
}
