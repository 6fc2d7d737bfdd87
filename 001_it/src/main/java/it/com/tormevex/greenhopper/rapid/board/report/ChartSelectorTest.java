/*
 * Checks the report-mode chart selector, in particular whether it offers an all-reports option.
 * Before each test, report mode is opened on the TEST board through the keyboard shortcut and kept
 * in a field. The project-context test replaces it with report mode on the ASD board. The
 * remaining tests assert against the TEST board view.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ChartSelector;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for the sub-navigator on reporting page
 */
@RestoreOnce ("test-data.zip")
public class ChartSelectorTest extends AbstractGreenHopperWebTest
{
    private ReportMode reportMode;

    @Before
    public void loadReportMode() {
        // Opens report mode on the TEST board before every test. Tests that need another board
        // reload it themselves.
        this.reportMode = loadReportMode(DefaultDataSet.RapidViews.TEST.id);
    }

    protected ReportMode loadReportMode(Long boardId) {
        // Types the report-mode shortcut on the board page, then binds the ReportMode page object.
        getRapidBoardPage(boardId).typeKeyboardShortcut(KeyboardShortcut.REPORT_MODE);
        return navigator.bind(ReportMode.class);
    }
    
    @Test
    public void testShouldShowSubnavigator()
    {
        ChartSelector chartSelector = this.reportMode.getChartView().getChartSelector();
        Assert.assertNotNull(chartSelector);
    }

    @Test
    public void testShouldShowOptionToSeeAllReportsWhenBoardIsLoadedInProjectContext()
    {
        // Replaces the TEST board view loaded in setup with the ASD board. Only this board is
        // expected to offer the all-reports option.
        this.reportMode = loadReportMode(DefaultDataSet.RapidViews.ASD.id);
        ChartSelector chartSelector = this.reportMode.getChartView().getChartSelector();
        Assert.assertThat(chartSelector.hasAllReportsOption(), Matchers.is(true));
    }

    @Test
    public void testShouldNotShowOptionToSeeAllReportsWhenBoardIsLoadedInGlobalContext()
    {
        // Uses the TEST board view from setup, which must not offer the all-reports option.
        ChartSelector chartSelector = this.reportMode.getChartView().getChartSelector();
        Assert.assertThat(chartSelector.hasAllReportsOption(), Matchers.is(false));
    }
    
}
