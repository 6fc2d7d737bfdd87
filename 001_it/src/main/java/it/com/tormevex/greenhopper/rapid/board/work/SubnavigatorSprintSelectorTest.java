package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.SprintSelector;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("active-sprint-data.zip")
public class SubnavigatorSprintSelectorTest extends AbstractGreenHopperWebTest {

    private WorkMode workMode;


    /**
     * Loads the work mode of the scrum board for the test.
     */
    @Before
    public void loadWorkModeBeforeTest() {
        this.workMode = loadWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
    }

    protected WorkMode loadWorkMode(Long rapidViewId) {
        // Local storage can keep a sprint selection from an earlier run, which would override the
        // default this class checks.
        clearLocalStorage(); // make sure to clear local storage before ALL test runs
        // Work mode is opened by keyboard shortcut after the board page loads, then bound as a
        // page object.
        getRapidBoardPage(rapidViewId).typeKeyboardShortcut(KeyboardShortcut.WORK_MODE);
        return navigator.bind(WorkMode.class);
    }


    /**
     * <pre>
     * GIVEN there is only 1 active sprint AND no stored sprint selection preference:
     *  When I open 'Sprint selector' in the work mode of a Scrum Board:
     *      THEN that sprint is selected by default
     * </pre>
     */
    @Test
    public void testSprintSelectorDefaultsToActiveSprintIfOnlyOne() {
        SprintSelector sprintSelector = navigator.bind(SprintSelector.class);
        // "Sprint 3" is the only active sprint in the restored data, so it must be chosen without
        // any stored preference.
        Assert.assertThat(sprintSelector.getSelectedSprintText(), Matchers.is("Sprint 3"));
    }
}
