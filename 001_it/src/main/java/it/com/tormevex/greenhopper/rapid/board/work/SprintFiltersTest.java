/*
 * Browser test of sprint filters on a scrum board that spans two projects, each with its own
 * started sprint. The @Before method turns the global-board-navigation-disabled dark feature on,
 * and the @After method turns it off again, so each test runs with it on. The test enables
 * parallel sprints and creates three boards through REST clients, then starts one sprint on each
 * single-project board. Next it clears all filters on the combined board and selects each sprint
 * filter in turn. After each selection it reloads the recent board and checks which issue remains
 * in the pool.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.SprintFilter;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("test-data.zip")
public class SprintFiltersTest extends AbstractGreenHopperWebTest {
    @Inject
    private FeaturesClient featuresClient;
    @Inject
    private ClientUtils clientUtils;

    @Before
    public void disableGlobalBoardNavigation() {
        // Paired with the @After method so the site flag is set only for the duration of each
        // test.
        backdoor().darkFeatures().enableForSite(DarkFeature.GLOBAL_BOARD_NAVIGATION_DISABLED.getKey());
    }

    @After
    public void enableGlobalBoardNavigation() {
        backdoor().darkFeatures().disableForSite(DarkFeature.GLOBAL_BOARD_NAVIGATION_DISABLED.getKey());
    }

    @Test
    public void testMultipleSprintFilters() {
        // Enabled before any sprint is started, since the combined board is expected to have both
        // sprints active at the same time.
        featuresClient.putParallelSprintsToggle(true);
        Long fullBoardId = clientUtils.createScrumBoard("Scrum FULL", DefaultDataSet.Projects.FULL_PROJECT_ID);
        Long scrumBoardId = clientUtils.createScrumBoard("Scrum SCRUM", DefaultDataSet.Projects.SCRUM_PROJECT_ID);
        // The third board covers both projects, so its work mode sees both started sprints; that
        // is where the two filters come from.
        Long scrumOScrumsBoardId = clientUtils.createScrumBoard("Scrum O SCRUMS", DefaultDataSet.Projects.SCRUM_PROJECT_ID, DefaultDataSet.Projects.FULL_PROJECT_ID);

        // create sprints
        clientUtils.createAndStartSprint("FULL Sprint", fullBoardId, "FULL-1");
        // Each sprint is created with one issue, FULL-1 or SCRUM-1, which are the keys the
        // visibility checks later look up.
        clientUtils.createAndStartSprint("SCRUM Sprint", scrumBoardId, "SCRUM-1");

        WorkMode workMode = navigator.gotoRapidBoard(scrumOScrumsBoardId).getWorkMode();

        // check if we have two sprint filters
        List<SprintFilter> sprintFilters = workMode.getWorkControls().getSprintFilters();
        Assert.assertEquals("Should have two sprint filters", 2, sprintFilters.size());

        // untick all selected sprint filters
        Collection<String> selectedFilterNames = new LinkedList<>();
        for (SprintFilter sprintFilter : sprintFilters) {
            if (sprintFilter.isSelected()) {
                selectedFilterNames.add(sprintFilter.getName());
            }
        }
        for (String selectedFilterName : selectedFilterNames) {
            // The reassignment keeps workMode pointing at the page bound after the toggle, which
            // the next loop pass and the checks below read.
            workMode = workMode.getWorkControls().getSprintFilterByName(selectedFilterName).toggle(WorkMode.class);
        }

        // with no sprint filter active, issues of all sprints are visible
        Assert.assertTrue("Should be visible", workMode.getPool().getIssueByKey("FULL-1").isVisible());
        Assert.assertTrue("Should be visible", workMode.getPool().getIssueByKey("SCRUM-1").isVisible());

        // toggle "FULL Sprint" filter
        SprintFilter fullSprintFilter = workMode.getWorkControls().getSprintFilterByName("FULL Sprint");
        Assert.assertThat(fullSprintFilter, CoreMatchers.notNullValue());
        workMode = fullSprintFilter.toggle(WorkMode.class);
        Assert.assertTrue("FULL Sprint filter should now be active", workMode.getWorkControls().getSprintFilterByName("FULL Sprint").isSelected());

        // check that FULL sprint issue is visible and active sprint issue is not visible
        workMode = navigator.gotoRecentRapidBoard().getWorkMode();
        Assert.assertTrue("Should be visible", workMode.getPool().getIssueByKey("FULL-1").isVisible());
        // Of the two sprint issues, only FULL-1 should remain, so the total is 1.
        Assert.assertEquals("Should only be one issue in pool", 1, workMode.getPool().getTotalIssueCount());

        // toggle "SCRUM Sprint" filter
        SprintFilter scrumSprintFilter = workMode.getWorkControls().getSprintFilterByName("SCRUM Sprint");
        Assert.assertThat(scrumSprintFilter, CoreMatchers.notNullValue());
        // Selecting SCRUM Sprint is expected to deselect FULL Sprint, so only one sprint filter is
        // active at a time here, as checked below.
        workMode = scrumSprintFilter.toggle(WorkMode.class);
        Assert.assertTrue("SCRUM Sprint filter should now be active", workMode.getWorkControls().getSprintFilterByName("SCRUM Sprint").isSelected());

        // check "FULL Sprint" filter got deactivated
        fullSprintFilter = workMode.getWorkControls().getSprintFilterByName("FULL Sprint");
        Assert.assertThat(fullSprintFilter, CoreMatchers.notNullValue());
        Assert.assertFalse("FULL Sprint filter should now be inactive", fullSprintFilter.isSelected());

        // check that SCRUM sprint issue is visible and FULL sprint issue is not visible
        workMode = navigator.gotoRecentRapidBoard().getWorkMode();
        Assert.assertTrue("Should be visible", workMode.getPool().getIssueByKey("SCRUM-1").isVisible());
        // After the second reload only SCRUM-1 should remain, again a total of 1.
        Assert.assertEquals("Should only be one issue in pool", 1, workMode.getPool().getTotalIssueCount());
    }
}
