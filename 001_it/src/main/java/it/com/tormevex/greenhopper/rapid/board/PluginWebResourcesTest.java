/*
 * Browser tests that check the plugin web resources on an agile rapid board. The transform and
 * condition checks compare the page's resources against whitelists. The two details-view tests
 * confirm the details-view context batch is absent until an issue's details view is opened. The
 * data set is restored once for the class, and the injected navigator opens the board's plan and
 * work modes.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.webtest.webdriver.tests.frontend.resources.AbstractTestPluginWebResources;
import com.atlassian.jira.webtest.webdriver.tests.frontend.resources.TestPluginWebResources;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.junit.Test;

/**
 * Test for checking plugin web resources in rapid boards.
 */
@RestoreOnce ("active-sprint-data.zip")
public class PluginWebResourcesTest extends AbstractTestPluginWebResources {
    // The shared transforms whitelist plus one agile transform; ListUtils.union builds a new list
    // and leaves the shared one unchanged.
    private List<String> agileTransformsWhiteList = ListUtils.union(
            TestPluginWebResources.transformsWhiteList,
            ImmutableList.of(
                    "com.pyxis.greenhopper.jira:gh-jsHelpPaths"
            )
    );

    @Inject
    private GreenHopperNavigator navigator;

    @Test
    public void testNoDeprecatedTransforms() {
        verifyTransforms(agileTransformsWhiteList);
    }

    @Test
    public void testNoDeprecatedConditions() {
        verifyConditions(TestPluginWebResources.conditionsWhiteList);
    }

    // Checking the batch before selecting an issue shows it is loaded by opening the details view,
    // not by loading the page.
    @Test
    public void testPlanDetailsViewContextBatch() {
        // given
        final ScrumPlanModePage plan = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);

        // assert
        verifyContextBatch("gh-rapid-detailsview", false);

        // given
        plan.getIssues().get(0).select().openDetailsView();

        // assert
        verifyContextBatch("gh-rapid-detailsview", true);
    }

    // Same check in work mode, opening the second issue in the pool.
    @Test
    public void testWorkDetailsViewContextBatch() {
        // given
        final WorkMode work = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id).getWorkMode();

        // assert
        verifyContextBatch("gh-rapid-detailsview", false);

        // given
        work.getPool().getIssueAtIndex(1).select().openDetailsView();

        // assert
        verifyContextBatch("gh-rapid-detailsview", true);
    }

}
