/*
 * Checks that a project sidebar's "Reports" link is rewritten to point at the last report viewed,
 * tracked separately for each board. Each test opens a board with its sidebar, follows the Reports
 * link and picks a report through the chart selector. It may also move to another page or board.
 * It then polls the Reports link URL until it matches the expected project, board and report id.
 * Report selection uses plugin module keys, while the link check uses short report ids.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.AgileReportUrlMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar.Sidebar;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartSelector;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.Matcher;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class LastReportIsRememberedTest extends AbstractGreenHopperWebTest
{
    @Test
    public void testShouldChangeTheReportsLinkWhenAccessingANewReport()
    {
        // Opens the ASD board in the EMPTY project and returns its sidebar.
        Sidebar projectSidebar = goToBoard("EMPTY", DefaultDataSet.RapidViews.ASD.id);

        // The click's result is not used, so the empty VoidPageObject is bound. The chart selector
        // is bound separately on the next step.
        clickSidebarLink(projectSidebar, "Reports", VoidPageObject.class);

        // select new chart from nav
        ChartSelector chartSelector = navigator.bind(ChartSelector.class);
        selectAgileReport(chartSelector, "com.pyxis.greenhopper.jira:agile-sprint-retrospective");

        // assert that the reports link has been appended with the new chart
        assertReportsLinkHasBeenUpdated(projectSidebar, "EMPTY", DefaultDataSet.RapidViews.ASD.id, "sprintRetrospective");
    }

    @Test
    public void testShouldChangeTheReportsLinkToTheMostRecentlyViewedReport()
    {
        Sidebar projectSidebar = goToBoard("EMPTY", DefaultDataSet.RapidViews.ASD.id);

        // Binds the chart selector straight from the click, unlike the other tests, which bind it
        // separately.
        ChartSelector chartSelector = clickSidebarLink(projectSidebar, "Reports", ChartSelector.class);
        selectAgileReport(chartSelector, "com.pyxis.greenhopper.jira:agile-sprint-retrospective");

        // go to another page in the project (board)
        projectSidebar = navigator.bind(Sidebar.class, "EMPTY");
        // Leaves reports for the board's Active sprints page. The link must still point at the
        // retrospective even though a non-report page is open.
        clickSidebarLink(projectSidebar, "Active sprints", WorkMode.class);

        // assert that the reports link has been updated
        assertReportsLinkHasBeenUpdated(projectSidebar, "EMPTY", DefaultDataSet.RapidViews.ASD.id, "sprintRetrospective");
    }

    @Test
    public void testShouldRememberLastViewedReportOnAPerBoardBasis()
    {
        Sidebar projectSidebar = goToBoard("EMPTY", DefaultDataSet.RapidViews.ASD.id);

        clickSidebarLink(projectSidebar, "Reports", VoidPageObject.class);
        ChartSelector chartSelector = navigator.bind(ChartSelector.class);
        selectAgileReport(chartSelector, "com.pyxis.greenhopper.jira:agile-sprint-retrospective");

        // go to another board and select new chart from nav
        projectSidebar = goToBoard("EMPTY", DefaultDataSet.RapidViews.TEST.id);

        clickSidebarLink(projectSidebar, "Reports", VoidPageObject.class);
        chartSelector = navigator.bind(ChartSelector.class);
        selectAgileReport(chartSelector, "com.pyxis.greenhopper.jira:agile-control-chart");

        // go back to first board and assert that the reports link has been appended with the new chart
        projectSidebar = goToBoard("EMPTY", DefaultDataSet.RapidViews.ASD.id);
        // Returning to ASD must show its own retrospective choice, not the control chart chosen
        // later on TEST.
        assertReportsLinkHasBeenUpdated(projectSidebar, "EMPTY", DefaultDataSet.RapidViews.ASD.id, "sprintRetrospective");

        // also assert the other board link
        projectSidebar = goToBoard("EMPTY", DefaultDataSet.RapidViews.TEST.id);
        assertReportsLinkHasBeenUpdated(projectSidebar, "EMPTY", DefaultDataSet.RapidViews.TEST.id, "controlChart");
    }

    private Sidebar goToBoard(String projectKey, Long boardId)
    {
        navigator.gotoRapidBoard(boardId, projectKey);
        // The sidebar is bound for the given project key after the board loads.
        return navigator.bind(Sidebar.class, projectKey);
    }

    private void selectAgileReport(ChartSelector chartSelector, final String chartKey)
    {
        // select new chart from nav
        chartSelector.selectChart(chartKey);

        // wait for the report mode to be loaded
        navigator.bind(ReportMode.class);
    }

    private <T> T clickSidebarLink(Sidebar sidebar, String linkName, Class<T> pageObjectClass)
    {
        // Generic so callers choose which page object the click yields, whether a real one or
        // VoidPageObject when nothing is needed.
        return sidebar.getLinkByName(linkName).click(pageObjectClass);
    }

    private void assertReportsLinkHasBeenUpdated(Sidebar sidebar, String projectKey, Long boardId, String reportId)
    {
        final Sidebar.SidebarLink reportsLink = sidebar.getLinkByName("Reports");
        // Polls the link URL until it matches or the poller's timeout passes, so a link updated
        // asynchronously after navigation is still caught. The matcher is cast to a raw Matcher to
        // pass it to waitUntil.
        Poller.waitUntil(reportsLink.getUrl(), (Matcher) AgileReportUrlMatcher.isAgileReport(projectKey, boardId, reportId));
    }

    /**
     * Empty page object for clicks whose target page the test does not inspect.
     */
    public static class VoidPageObject {}
}
