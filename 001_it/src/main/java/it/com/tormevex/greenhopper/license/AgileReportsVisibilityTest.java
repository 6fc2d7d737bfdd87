/*
 * Browser tests that check when agile report entries appear on the reports page and in a board's
 * chart selector, across license states and user types. Each test sets a license through the base
 * class, logs in as a given user and then runs one of the private check helpers. The class-level
 * hooks switch the burnup chart flag on for the whole run and restore its earlier state
 * afterwards. The data set is restored only once for the class, so tests that create the business
 * project delete it at their end.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ChartsMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.projects.pageobjects.webdriver.page.ReportsPage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.Sidebar;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class AgileReportsVisibilityTest extends BaseJiraSoftwareLicenseTest
{
    private static String BUSINESS_PROJECT_NAME = "Business Project";
    private static String BUSINESS_PROJECT_KEY = "BP";
    /**
     * Records whether the burnup flag was globally on before the class ran; tearDownClass reads it
     * to put that state back.
     */
    private static boolean burnupEnabled;

    @BeforeClass
    public static void setUpClass()
    {
        burnupEnabled = backdoor().darkFeatures().isGlobalEnabled(SoftwareFeatureFlags.BURNUP_CHART);
        // Enabled whatever the prior state was, so every test in the class sees the same chart
        // set.
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.BURNUP_CHART);
    }

    @AfterClass
    public static void tearDownClass()
    {
        // Re-enables or disables the flag to match the value captured in setUpClass, so later test
        // classes see the flag as it was.
        if (burnupEnabled)
        {
            backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.BURNUP_CHART);
        }
        else
        {
            backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.BURNUP_CHART);
        }
    }

    @Test
    public void testAgileReportsVisibleOnReportsPageToSoftwareUserIfSoftwareIsLicensed()
    {
        setValidSoftwareLicense();
        login(Users.SOFTWARE);
        jira.gotoHomePage();
        testValidScrumCase();
        testValidKanbanCase();
    }

    @Test
    public void testAgileReportsNotVisibleOnReportsPageToNonSoftwareUserIfSoftwareIsLicensed()
    {
        setValidSoftwareLicense();
        login(Users.CORE);
        jira.gotoHomePage();
        // A core user must see no agile reports even with a valid software license; the check runs
        // against the SCRUM project.
        testInvalidCase("SCRUM");
    }

    @Test
    public void testAgileReportsNotVisibleOnReportsPageIfSoftwareIsUnlicensed()
    {
        setCoreOnlyLicense();
        // The user here is the combined core and software user, so hiding in this test and the
        // ones below comes from the license state alone.
        login(Users.CORE_AND_SOFTWARE);
        jira.gotoHomePage();
        testInvalidCase("SCRUM");
    }

    @Test
    public void testAgileReportsNotVisibleOnReportsPageIfSoftwareLicenseIsInvalid()
    {
        setInvalidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        jira.gotoHomePage();
        testInvalidCase("SCRUM");
    }

    @Test
    public void testAgileReportsNotVisibleOnReportsPageIfSoftwareLicenseHasExpired()
    {
        setExpiredSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        jira.gotoHomePage();
        testInvalidCase("SCRUM");
    }

    @Test
    public void testAgileReportsNotVisibleOnReportsPageIfSoftwareLicenseUserExceeded()
    {
        setUserExceededSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        jira.gotoHomePage();
        testInvalidCase("SCRUM");
    }

    @Test
    public void testAgileReportsNotVisibleForBusinessProjectInProjectCentricNavigation() {
        setValidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);

        // The project is created with the logged-in user as lead, so that user can open its pages
        // in the check that follows.
        createBusinessProject(BUSINESS_PROJECT_NAME, BUSINESS_PROJECT_KEY, Users.CORE_AND_SOFTWARE.getUsername());

        testInvalidCase(BUSINESS_PROJECT_KEY);

        // Deleted here because the data is restored only once per class, and the other business
        // project test creates a project with the same key.
        backdoor().project().deleteProject(BUSINESS_PROJECT_KEY);
    }

    @Test
    public void testAgileReportsVisibleForBusinessProjectGlobalBoardIfSoftwareIsLicensed() {
        setValidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);

        createBusinessProject(BUSINESS_PROJECT_NAME, BUSINESS_PROJECT_KEY, Users.CORE_AND_SOFTWARE.getUsername());

        // A kanban board filtered by this JQL is created for the user; its returned id opens the
        // board's report view in the helper.
        Long globalBoardId = createKanbanBoardAsUserWithJql(Users.CORE_AND_SOFTWARE.getUsername(), "board1", "key = BPGB");

        testValidKanbanCaseForGlobalBoard(globalBoardId);

        backdoor().project().deleteProject(BUSINESS_PROJECT_KEY);
    }

    private void testInvalidCase(String projectKey)
    {
        // Goes through the project's sidebar rather than a board and checks every Charts value, so
        // any agile report that stays visible in that section fails once the poll times out.
        ReportsPage reportsPage = navigator.gotoProjectDefaultPage(projectKey).as(Sidebar.class, projectKey).goToReports();
        ReportsPage.ReportsSection agile = reportsPage.getReportsSection("agile");
        for (com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts charts : com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts.values())
        {
            final ReportsPage.Report agileChart = agile.getReport(charts.getName());
            Poller.waitUntilFalse(agileChart.isVisible());
        }
    }

    private void testValidKanbanCaseForGlobalBoard(Long boardId)
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(boardId);
        ReportMode reportMode = rapidBoardPage.getReportMode();

        List<Charts> charts = reportMode.getChartView().getChartSelector().getChartOptions();
        // hasItems takes varargs, hence the array; every kanban chart matcher must match at least
        // one option in the selector.
        Assert.assertThat(charts, Matchers.hasItems(ChartsMatcher.ChartsMatcherGenerator.KANBAN_CHART_MATCHERS.toArray(new ChartsMatcher[0])));
        // The negated hasItems passes as soon as any one scrum-only matcher finds no matching
        // option in the list.
        Assert.assertThat(charts, Matchers.not(Matchers.hasItems(ChartsMatcher.ChartsMatcherGenerator.SCRUM_ONLY_CHART_MATCHERS.toArray(new ChartsMatcher[0]))));
    }

    private void testValidScrumCase()
    {
        // Reaches the reports page from the scrum board's sidebar; each chart available on a scrum
        // board must become visible, and its description must contain the expected text.
        ReportsPage reportsPage = navigator.gotoRapidBoard(DefaultDataSet.SCRUM_BOARD_ID).getSidebar("SCRUM").goToReports();
        ReportsPage.ReportsSection agile = reportsPage.getReportsSection("agile");
        for (com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts charts : com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts.chartsAvailableOnScrumBoard())
        {
            final ReportsPage.Report agileChart = agile.getReport(charts.getName());
            Poller.waitUntilTrue(agileChart.isVisible());
            Poller.waitUntil(agileChart.getDescription(), Matchers.containsString(charts.getDescription()));
        }
    }

    private void testValidKanbanCase()
    {
        // Uses the SCRUM project's default page; charts listed for kanban boards must show with
        // matching descriptions, and the second loop then requires charts listed as scrum-only to
        // stay hidden.
        ReportsPage reportsPage = navigator.gotoProjectDefaultPage("SCRUM")
                .as(Sidebar.class, "SCRUM").goToReports();

        ReportsPage.ReportsSection agile = reportsPage.getReportsSection("agile");
        for (com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts charts : com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts.chartsAvailableOnKanbanBoard())
        {
            final ReportsPage.Report agileChart = agile.getReport(charts.getName());
            Poller.waitUntilTrue(agileChart.isVisible());
            Poller.waitUntil(agileChart.getDescription(), Matchers.containsString(charts.getDescription()));
        }

        for (com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts charts : com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts.chartsAvailableOnlyOnScrumBoard())
        {
            final ReportsPage.Report agileChart = agile.getReport(charts.getName());
            Poller.waitUntilFalse(agileChart.isVisible());
        }
    }
}
