/*
 * Smoke tests that the control chart on the ASD board can be refined. One test selects a column;
 * the other turns on non-working days. Both tests reach the chart through the same helper, which
 * prepares report mode through the inherited helper, picks the control chart by name and returns
 * it as a typed view. Each test then changes one setting and checks a visible result.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ControlChartView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test that the control chart can be refined.
 */
@RestoreOnce("test-data.zip")
public class ControlChartRefinementSmokeTest extends AbstractGreenHopperWebTest {

    @Test
    public void testColumnRefinement() {

        ControlChartView controlChart = goToControlChart();

        controlChart.selectColumn("To Do");

        // The selected columns come back as one string, so the check only needs "To Do" to appear
        // somewhere in it.
        Assert.assertThat("Columns are not being refined", controlChart.getSelectedColumns(), Matchers.containsString("To Do"));
    }

    @Test
    public void testIncludeNonWorkingDays() {
        ControlChartView controlChart = goToControlChart();
        controlChart.includeNonWorkingDays();
        // The chart's own state is not inspected. The reset-to-default control becoming enabled is
        // taken as the sign that the setting changed.
        Assert.assertThat("selecting non-working days link did not update chart", controlChart.isResetToDefaultEnabled(), Matchers.is(true));
    }

    private ControlChartView goToControlChart() {
        final ReportMode reportMode = prepareReportMode(DefaultDataSet.RapidViews.ASD.name, DefaultDataSet.RapidViews.ASD.id, true);
        // The chart is first selected by name, and only then is the typed ControlChartView fetched
        // from report mode.
        reportMode.getChartByName(Charts.CONTROL_CHART);
        return reportMode.getChart(ControlChartView.class);
    }
}
