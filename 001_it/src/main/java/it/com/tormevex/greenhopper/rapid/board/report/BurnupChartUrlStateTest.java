/*
 * Checks how the burnup chart picks its estimate type (story points or issue count) from the
 * report URL and keeps that choice as the user moves around. Class setup runs once for all tests.
 * It records the burnup flag, turns it on, then creates a started sprint with two pointed stories
 * on the ASD board. Class teardown puts the flag back. Tests reach the chart either by a
 * hand-built report URL with extra query parameters or through the board's keyboard shortcut. A
 * shared helper then checks the axis labels and the estimate picker.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.BurnupChartView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.hamcrest.core.Is;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.hamcrest.core.IsCollectionContaining;

@RestoreOnce ("test-data.zip")
public class BurnupChartUrlStateTest extends AbstractGreenHopperWebTest {
    // Project key in which the story issues are created.
    private static final String PROJ_KEY = "EMPTY";
    private static final Long BOARD_ID = DefaultDataSet.RapidViews.ASD.id;
    // Static because it is written and read by the static class-level setup and teardown methods.
    private static boolean burnupEnabled;

    // The URL names the board with its own rapidView value. It is set apart from BOARD_ID, which
    // only the shortcut route and sprint creation use.
    private static final String REPORT_MODE_URL = "/secure/RapidBoard.jspa?rapidView=4&view=reporting"; //EMPTY - ASD
    private static final String BURNUP_PARAM = "chart=burnupChart";
    private static final String SPRINT1_PARAM = "sprint=1";
    // Appended unchanged as a query parameter, trailing underscore included.
    private static final String ISSUE_COUNT_PARAM = "estimate=issueCount_";

    @Inject
    private static ClientUtils clientUtils;

    @Inject
    private PageElementFinder pageElementFinder;

    @BeforeClass
    public static void setBurnupEnabled() {
        // The flag's current value is read before it is enabled; otherwise teardown would always
        // restore it as enabled.
        burnupEnabled = backdoor().darkFeatures().isGlobalEnabled(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        backdoor().darkFeatures().enableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());

        // Sprint data is created once per class, so every test in this class works against the
        // same sprint.
        setupSprintWithStatistics();
    }

    @AfterClass
    public static void restoreBurnupFeatureState() {
        if (burnupEnabled) {
            backdoor().darkFeatures().enableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        } else {
            backdoor().darkFeatures().disableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        }
    }

    private static void setupSprintWithStatistics() {
        // Two stories, with 3 and 4 story points, are created in the EMPTY project. Their keys are
        // reused when the sprint is created.
        final String issueKey1 = clientUtils.createStoryWithPoints(PROJ_KEY, "issue 1", "3", DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING).key;
        final String issueKey2 = clientUtils.createStoryWithPoints(PROJ_KEY, "issue 2", "4", DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING).key;

        // Create a sprint containing the two created issues
        clientUtils.createAndStartSprint("Sprint 1", BOARD_ID, issueKey1, issueKey2);

        // transition the first issue
        backdoor().issues().transitionIssue(issueKey1, Integer.parseInt("5"));
    }

    @Test
    public void shouldBurnupByStoryPointsByDefault() {
        // No estimate parameter is given on this route, so the chart's default estimate is what
        // gets checked.
        goToReport(Charts.BURNUP_CHART);

        BurnupChartView burnupChart = navigator.bind(BurnupChartView.class);
        assertAxisLabelsAndPickerUseEstimate(burnupChart, "Story Points");
    }

    @Test
    public void shouldBurnupByIssueCountWhenGivenURLParam() {
        // Builds the URL with chart, sprint and issue-count estimate parameters. See
        // goToReportThroughURL for the resulting string.
        goToReportThroughURL(BURNUP_PARAM, SPRINT1_PARAM, ISSUE_COUNT_PARAM);

        BurnupChartView burnupChart = navigator.bind(BurnupChartView.class);
        assertAxisLabelsAndPickerUseEstimate(burnupChart, "Issue Count");
    }

    @Test
    public void shouldRememberEstimateWhenSwitchingReports() {
        goToReportThroughURL(BURNUP_PARAM, SPRINT1_PARAM, ISSUE_COUNT_PARAM);
        // Switching to the control chart and back within report mode carries no URL parameters.
        // Seeing Issue Count afterwards shows the choice was kept.
        navigator.bind(ReportMode.class).getChartByName(Charts.CONTROL_CHART);
        navigator.bind(ReportMode.class).getChartByName(Charts.BURNUP_CHART);

        BurnupChartView burnupChart = navigator.bind(BurnupChartView.class);
        assertAxisLabelsAndPickerUseEstimate(burnupChart, "Issue Count");
    }

    @Test
    public void shouldRememberEstimateWhenLeavingAndReturningToAgile() {
        goToReportThroughURL(BURNUP_PARAM, SPRINT1_PARAM, ISSUE_COUNT_PARAM);

        // Leaves the board entirely. The return goes through the keyboard shortcut with no
        // estimate in the URL, so the choice must persist beyond the current page.
        jira.goToIssueNavigator();
        goToReport(Charts.BURNUP_CHART);

        final BurnupChartView burnupChart = navigator.bind(BurnupChartView.class);
        assertAxisLabelsAndPickerUseEstimate(burnupChart, "Issue Count");
    }

    private void assertAxisLabelsAndPickerUseEstimate(BurnupChartView burnupChart, String estimate) {
        Collection<String> axisLabels = burnupChart.getAxisLabels();
        // Axis labels are compared in upper case and the picker in the given case. For example,
        // "Issue Count" must appear as the "ISSUE COUNT" label, next to "TIME", while the picker
        // must read "Issue Count".
        Assert.assertThat(axisLabels, IsCollectionContaining.hasItem(estimate.toUpperCase()));
        Assert.assertThat(axisLabels, IsCollectionContaining.hasItem("TIME"));
        Assert.assertThat(burnupChart.getSelectedEstimate(), Is.is(estimate));
    }

    protected ChartView goToReport(Charts report) {
        // Reaches report mode from the board page through the shortcut, then picks the chart by
        // name. No query parameters are involved on this route.
        getRapidBoardPage(BOARD_ID).typeKeyboardShortcut(KeyboardShortcut.REPORT_MODE);
        return navigator.bind(ReportMode.class).getChartByName(report);
    }

    protected ChartView goToReportThroughURL(String... params) {

        String url = jira.getProductInstance().getBaseUrl() + REPORT_MODE_URL;
        // Each parameter gets a leading ampersand and they are joined in order. For example,
        // (BURNUP_PARAM, SPRINT1_PARAM, ISSUE_COUNT_PARAM) appends
        // "&chart=burnupChart&sprint=1&estimate=issueCount_" after "view=reporting".
        url += Arrays.asList(params).stream().map(param -> "&" + param).collect(Collectors.joining());

        // The browser goes straight to the URL, skipping the board page, so the chart and estimate
        // come only from the parameters.
        webDriver.navigate().to(url);
        return navigator.bind(ReportMode.class).getChartView();
    }

}
