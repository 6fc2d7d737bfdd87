/*
 * Compares five agile pages with baselines: the work-mode board with its first swimlane setting
 * and then with story swimlanes, the scrum backlog with panels expanded, the dashboard, and board
 * management. Data is restored only once for the class, so changes persist between tests.
 * Name-ascending order runs backlog, dashboardAndGadgets, manageRapidViews, workMode, then
 * workMode_StorySwimlane.
 */
package it.com.tormevex.greenhopper;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.functest.framework.suite.Category;
import com.atlassian.jira.functest.framework.suite.WebTest;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.SwimlaneStrategy;
import com.atlassian.webdriver.greenhopper.page.ManageRapidViewsPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import javax.inject.Inject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@WebTest({Category.WEBDRIVER_TEST, Category.VISUAL_REGRESSION})
@RestoreOnce("active-sprint-data-dataonly.sql")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgilePagesVisualRegressionTest extends AbstractVisualRegressionTest {
    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    @Test
    public void workMode() {
        WorkMode workMode = goToWorkMode(ActiveSprintDataSet.RapidViews.PROJECT.id);
        // Opens the detail view for the first issue in the data set, so it appears in the capture.
        workMode.getDetailsView(ActiveSprintDataSet.ALL_ISSUES[0]);
        assertUIMatches("work-mode-jql-swimlane");
    }

    @Test
    public void workMode_StorySwimlane() {
        Long rapidViewId = ActiveSprintDataSet.RapidViews.PROJECT.id;
        // Changes the board over REST before it loads; because data is restored only once,
        // workMode sorts ahead of this test and is captured before the change.
        rapidViewConfigClient.putSwimlaneStrategy(rapidViewId, SwimlaneStrategy.STORIES);

        WorkMode workMode = goToWorkMode(rapidViewId);
        workMode.getDetailsView(ActiveSprintDataSet.ALL_ISSUES[0]);
        assertUIMatches("work-mode-story-swimlane");
    }

    @Test
    public void backlog() {
        ScrumPlanModePage planMode = goToScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        planMode.getBacklog().getIssueByKey(ActiveSprintDataSet.ALL_ISSUES[0]).openDetailsView();
        // Both the versions panel and the epics panel are expanded, so they appear in the backlog
        // capture.
        planMode.getVersionsPanel().expand();
        planMode.getEpicPanel().expand();
        assertUIMatches("backlog");
    }

    @Test
    public void dashboardAndGadgets() {
        jira.gotoHomePage();
        assertUIMatches("dashboard-and-gadgets");
    }

    @Test
    public void manageRapidViews() {
        ManageRapidViewsPage manageRapidViewsPage = jira.goTo(ManageRapidViewsPage.class);
        assertUIMatches("manage-rapidview");
    }
}
