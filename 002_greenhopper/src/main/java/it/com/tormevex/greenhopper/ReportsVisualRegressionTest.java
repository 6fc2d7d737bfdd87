/*
 * Compares the reports page of project PROA and a sprint burndown chart with baselines, using
 * sprint data restored once for the class.
 */
package it.com.tormevex.greenhopper;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.functest.framework.suite.Category;
import com.atlassian.jira.functest.framework.suite.WebTest;
import com.atlassian.jira.projects.pageobjects.webdriver.page.ReportsPage;

import org.junit.Test;

@WebTest({Category.WEBDRIVER_TEST, Category.VISUAL_REGRESSION})
@RestoreOnce("sprint-burndown-dataset-dataonly.sql")
public class ReportsVisualRegressionTest extends AbstractVisualRegressionTest {
    @Test
    public void reports() {
        ReportsPage reportsPage = jira.goTo(ReportsPage.class, "PROA");
        assertUIMatches("reports");
    }

    @Test
    public void sprintBurndownReport() {
        // Enlarges both the window and the comparer resolution for the chart; the next test's
        // setup sets both back to 1280x800.
        resizeWindow(1600, 1400);

        // Opens the burndown chart of board 1, sprint 1, directly by URL.
        String sprintBurndownUrl = "/secure/RapidBoard.jspa?rapidView=1&view=reporting&chart=burndownChart&sprint=1";
        navigator.gotoRapidBoardByUrl(sprintBurndownUrl);
        assertUIMatches("sprint-burndown-report");
    }
}
