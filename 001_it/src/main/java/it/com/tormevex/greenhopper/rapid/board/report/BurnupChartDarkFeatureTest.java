/*
 * Checks that the sprint burnup chart shows up in report mode only while its site-wide dark
 * feature is on. It looks in two places: the chart switcher and the all-reports list. Before each
 * test the current global flag state is captured. Each test then forces the flag, opens report
 * mode on the ASD board and asserts on both lists. After each test the captured state is written
 * back, so the flag ends as it was found whichever way the test set it.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.AllReportsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartSelector;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test the dark feature for the Burnup Diagram.
 */
@RestoreOnce ("test-data.zip")
public class BurnupChartDarkFeatureTest extends AbstractGreenHopperWebTest
{
    // Global state of the burnup flag, captured before each test and read back after it. Each test
    // instance holds its own copy.
    private boolean burnupEnabled;

    @Before
    public void loadReportMode() {
        // Despite its name, this no-argument method loads no page; it only records the flag so the
        // @After method can restore it.
        this.burnupEnabled = backdoor().darkFeatures().isGlobalEnabled(DarkFeature.BURNUP_CHART_ENABLED.getKey());
    }

    @After
    public void restoreBurnupFeatureState() {
        // Restores the exact captured value, so a site that had the flag off before the test has
        // it off again.
        if (this.burnupEnabled) {
            backdoor().darkFeatures().enableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        } else {
            backdoor().darkFeatures().disableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        }
    }

    @Test
    public void testShouldHideBurnupWhenDarkFeatureDisabled() {
        // The flag is set before the board page is opened, so the report view is built with the
        // new state.
        backdoor().darkFeatures().disableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        final ReportMode reportMode = loadReportMode(DefaultDataSet.RapidViews.ASD.id);
        final ChartSelector chartSelector = reportMode.getChartView().getChartSelector();
        Assert.assertFalse("Burnup chart available in chart switcher when it's dark feature is off", chartSelector.getChartOptions().contains(Charts.BURNUP_CHART));
        // The all-reports view is opened from the chart selector. The burnup entry is looked up
        // there by its module key, not by the Charts constant used for the switcher.
        final AllReportsView allReportsView = chartSelector.openAllReports();
        Assert.assertFalse("Burnup chart shown in all reports list when dark feature disabled", allReportsView.hasReportFor("com.pyxis.greenhopper.jira:agile-sprint-burnup"));
    }

    @Test
    public void testShouldShowBurnupWhenDarkFeatureEnabled() {
        backdoor().darkFeatures().enableForSite(DarkFeature.BURNUP_CHART_ENABLED.getKey());
        final ReportMode reportMode = loadReportMode(DefaultDataSet.RapidViews.ASD.id);
        final ChartSelector chartSelector = reportMode.getChartView().getChartSelector();
        Assert.assertTrue("Burnup chart not available in chart switcher when it's dark feature is on", chartSelector.getChartOptions().contains(Charts.BURNUP_CHART));
        final AllReportsView allReportsView = chartSelector.openAllReports();
        Assert.assertTrue("Burnup chart not shown in all reports list when dark feature enabled", allReportsView.hasReportFor("com.pyxis.greenhopper.jira:agile-sprint-burnup"));
    }

    protected ReportMode loadReportMode(Long boardId) {
        // Report mode is entered the way a user would, by typing its keyboard shortcut on the
        // board page. The ReportMode page object is then bound for the caller.
        getRapidBoardPage(boardId).typeKeyboardShortcut(KeyboardShortcut.REPORT_MODE);
        return navigator.bind(ReportMode.class);
    }

}
