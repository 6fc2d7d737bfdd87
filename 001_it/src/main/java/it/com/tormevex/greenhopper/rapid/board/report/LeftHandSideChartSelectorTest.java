/*
 * Checks that report mode shows no sub-navigator trigger when the dark feature that turns off
 * global board navigation is enabled. Before each test that feature is enabled site-wide, and
 * after each test it is disabled again. The test opens report mode on the TEST board and checks
 * through a timed query that the trigger element is absent.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;

/**
 * Test for how sub-navigator behaves if 'global_board_navigation' dark feature is disabled
 */
@RestoreOnce ("test-data.zip")
public class LeftHandSideChartSelectorTest extends AbstractGreenHopperWebTest {

    @Inject
    private PageElementFinder elementFinder;

    private ReportMode reportMode;

    @Before
    public void disableGlobalBoardNavigation() {
        // Enabling this flag is what switches global board navigation off, so the page loads
        // without it.
        backdoor().darkFeatures().enableForSite(DarkFeature.GLOBAL_BOARD_NAVIGATION_DISABLED.getKey());
    }

    @After
    public void enableGlobalBoardNavigation() {
        // Always disables the flag afterwards rather than restoring any earlier value.
        backdoor().darkFeatures().disableForSite(DarkFeature.GLOBAL_BOARD_NAVIGATION_DISABLED.getKey());
    }

    @Test
    public void testShouldNotShowSubnavigator() {
        reportMode = goToReportMode(DefaultDataSet.RapidViews.TEST.id);
        // The trigger is looked up by element id through a timed presence query with the default
        // timeout, and it must report absent.
        Assert.assertThat(elementFinder.find(By.id("subnav-trigger-report")).timed().isPresent().byDefaultTimeout(), Matchers.is(false));
    }
}
