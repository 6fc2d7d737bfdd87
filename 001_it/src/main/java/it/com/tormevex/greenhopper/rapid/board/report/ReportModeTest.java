/*
 * Checks the board's report mode: which chart each board opens with, which charts the chart
 * selector offers, that the swimlane menu items are absent, and that a chosen time frame survives
 * switching modes and boards. The class-level setup turns on the burnup dark feature for the site
 * and restores its earlier state when the class ends. Before each test, prepare opens report mode
 * on the TEST board. Tests run in name order, so testChartDefaults, which expects time frame "7",
 * runs before testSelectedTimeFramesAreStored stores "14".
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.ViewActions;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@RestoreOnce ("test-data.zip")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportModeTest extends AbstractGreenHopperWebTest {

    private ReportMode page;

    // Records whether burnup was globally enabled before this class ran; it is read before being
    // switched on so that tearDownClass can put it back.
    private static boolean burnupEnabled;

    @BeforeClass
    public static void setUpClass()
    {
        burnupEnabled = backdoor().darkFeatures().isGlobalEnabled(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        // Enabled because the ASD board is expected to open on the burnup chart.
        backdoor().darkFeatures().enableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());
    }

    @AfterClass
    public static void tearDownClass()
    {
        // Re-enables the feature when it was on before and otherwise disables it, so later classes
        // see the original setting.
        if (burnupEnabled)
            backdoor().darkFeatures().enableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        else
            backdoor().darkFeatures().disableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());

    }
    @Override
    public void prepare() {
        super.prepare();
        page = prepareReportMode(DefaultDataSet.RapidViews.TEST.name, DefaultDataSet.RapidViews.TEST.id);
    }

    @Test
    public void testChartDefaults() {
        // Reloads report mode even though prepare already opened it, then expects the control
        // chart as the TEST board's default.
        page = goToReportMode(DefaultDataSet.RapidViews.TEST.id);

        Assert.assertThat("Chart view should be shown", page.isChartView(), CoreMatchers.is(true));

        Assert.assertThat(page.getSelectedChartName(), CoreMatchers.is(Charts.CONTROL_CHART.getName()));

        List<Charts> chartOptions = page.getChartView().getChartSelector().getChartOptions();
        // Each chart flagged for Kanban must be offered and every other chart must not, so the
        // offered list matches the flag exactly; the same check follows for ASD with the Scrum
        // flag.
        for (Charts chart : Charts.values())
        {
            if (chart.isAvailableOnKanbanBoard())
                Assert.assertThat(chartOptions, CoreMatchers.hasItem(chart));
            else
                Assert.assertThat(chartOptions, CoreMatchers.not(CoreMatchers.hasItem(chart)));
        }

        ChartView chartView = page.getChartByName(Charts.CONTROL_CHART);
        chartView = page.getChartByName(Charts.CUMULATIVE_FLOW_DIAGRAM);
        // A newly opened cumulative flow diagram should start on time period "7".
        assertChartSettings(chartView, Charts.CUMULATIVE_FLOW_DIAGRAM, "7");

        page = goToReportMode(DefaultDataSet.RapidViews.ASD.id);
        Assert.assertThat(page.getSelectedChartName(), CoreMatchers.is(Charts.BURNUP_CHART.getName()));

        chartOptions = page.getChartView().getChartSelector().getChartOptions();
        for (Charts chart : Charts.values())
        {
            if (chart.isAvailableOnScrumBoard())
                Assert.assertThat(chartOptions, CoreMatchers.hasItem(chart));
            else
                Assert.assertThat(chartOptions, CoreMatchers.not(CoreMatchers.hasItem(chart)));
        }
    }


    @Test
    public void testReportModeMenuItems() {
        // Binds the page already opened by prepare and checks its action menu.
        ViewActions viewActions = navigator.bind(RapidBoardPage.class).getViewActions();
        Assert.assertThat("Should not have Expand Swimlanes menu item", viewActions.isOptionPresent(ViewActions.Actions.EXPAND_ALL_SWIMLANES), CoreMatchers.is(false));
        Assert.assertThat("Should not have Collapse Swimlanes menu item", viewActions.isOptionPresent(ViewActions.Actions.COLLAPSE_ALL_SWIMLANES), CoreMatchers.is(false));
    }

    @Test
    public void testSelectedTimeFramesAreStored() {
        ChartView chartView = page.getChartByName(Charts.CUMULATIVE_FLOW_DIAGRAM);

        chartView.ensureChartLoaded();
        // Waits for the chart before opening the time frame dialog, so the dialog acts on a loaded
        // chart.
        chartView.getTimeFrames().openDialog().setSelectedTimePeriodId("14").apply();

        assertChartSettings(chartView, Charts.CUMULATIVE_FLOW_DIAGRAM, "14");
        // The "14" period must persist through a round trip to work mode, a reload of the TEST
        // board, and a visit to the ASD board's control chart and back.
        page = toggleReportMode();
        assertChartSettings(chartView, Charts.CUMULATIVE_FLOW_DIAGRAM, "14");
        goToReportMode(DefaultDataSet.RapidViews.TEST.id);
        assertChartSettings(chartView, Charts.CUMULATIVE_FLOW_DIAGRAM, "14");

        goToReportMode(DefaultDataSet.RapidViews.ASD.id).getChartByName(Charts.CONTROL_CHART);
        goToReportMode(DefaultDataSet.RapidViews.TEST.id).getChartByName(Charts.CUMULATIVE_FLOW_DIAGRAM);
        assertChartSettings(chartView, Charts.CUMULATIVE_FLOW_DIAGRAM, "14");
    }


    @Test
    public void testSwitchingBetweenReports() {
        page = goToReportMode(DefaultDataSet.RapidViews.ASD.id);
        page.getChartByName(Charts.CUMULATIVE_FLOW_DIAGRAM);
        Assert.assertThat(page.getSelectedChartName(), Matchers.equalTo(Charts.CUMULATIVE_FLOW_DIAGRAM.getName()));
    }

    // Switches the open board to work mode and back, returning the fresh report mode.
    protected ReportMode toggleReportMode() {
        RapidBoardPage rapidBoard = navigator.bind(RapidBoardPage.class);
        rapidBoard.getWorkMode();
        return rapidBoard.getReportMode();
    }

    // Checks both the chart selected in the selector and its time period id, e.g.
    // CUMULATIVE_FLOW_DIAGRAM with "14".
    private void assertChartSettings(ChartView chartView, Charts report, String timeFrame) {
        Assert.assertThat(chartView.getChartSelector().getSelectedChart(), CoreMatchers.is(report));
        Assert.assertThat(chartView.getTimeFrames().getSelectedTimePeriodId(), CoreMatchers.is(timeFrame));
    }
}
