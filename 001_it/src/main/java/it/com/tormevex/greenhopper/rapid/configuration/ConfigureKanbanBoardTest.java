/*
 * Tests the old-done-issues cutoff setting in the board configuration filter pane. prepare creates
 * a new kanban board in the empty project before each test, and tearDown deletes it by the stored
 * id. The tests check that changing the cutoff sends an analytics event, that the chosen value is
 * still there after the page reloads, and that a board from the dataset shows no cutoff select.
 */
package it.com.tormevex.greenhopper.rapid.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAnalytics;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.FilterPane;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.After;
import org.junit.Test;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

@RestoreOnce ("test-data.zip")
public class ConfigureKanbanBoardTest extends AbstractGreenHopperWebTest
{
    @Inject
    private ClientUtils clientUtils;
    
    @Inject
    private RapidViewClient rapidViewClient;

    // Id of the board created in prepare, kept so that tearDown can delete that same board.
    private long currentBoardId;

    @Override
    public void prepare()
    {
        super.prepare();
        currentBoardId = clientUtils.createKanbanBoard("Test 1", DefaultDataSet.Projects.EMPTY_PROJECT_ID);
    }

    @Override
    @After
    public void tearDown()
    {
        super.tearDown();
        // The board is deleted after the base teardown, using the id set in prepare.
        rapidViewClient.deleteView(currentBoardId);
    }

    @Test
    @EnableAnalytics
    public void shouldSendAnalyticsOnOldDoneIssuesCutoffValueChange()
    {
        // Recorded analytics events are cleared first, so the assertion only sees events caused by
        // this test.
        backdoor().analyticsEventsControl().clear();
        RapidViewConfigurationPage configurationPage = navigator.gotoConfigureBoard(currentBoardId);
        FilterPane filterPane = configurationPage.getTabs().getFilterPane();
        filterPane.changeOldDoneIssuesCutoff("-4w");
        // The board id goes into the expected properties as an Integer, not a Long; in Java, a
        // Long with the same value is not equal to an Integer.
        assertAnalyticsEvent("gh.workmode.fast.kanban.configure.cutoff", ImmutableMap.of("value", "-4w", "boardId", Integer.valueOf((int) currentBoardId)));
    }

    @Test
    public void shouldStoreCutoffValue()
    {
        RapidViewConfigurationPage configurationPage = navigator.gotoConfigureBoard(currentBoardId);
        FilterPane filterPane = configurationPage.getTabs().getFilterPane();
        filterPane.changeOldDoneIssuesCutoff("-4w");
        // Opening the configuration page again reloads it, so the selected value must come from
        // stored configuration rather than from the page just used.
        configurationPage = navigator.gotoConfigureBoard(currentBoardId);
        filterPane = configurationPage.getTabs().getFilterPane();
        assertThat(filterPane.getOldDoneIssuesCutoffSelect().getSelected().value(), is("-4w"));
    }

    @Test
    public void shouldNotDisplayCutoffCfgForScrum()
    {
        RapidViewConfigurationPage configurationPage = navigator.gotoConfigureBoard(DefaultDataSet.RapidViews.ASD.id);
        FilterPane filterPane = configurationPage.getTabs().getFilterPane();
        // The cutoff select is expected to be absent for the ASD board, which the test treats as a
        // scrum board.
        assertFalse(filterPane.getOldDoneIssuesCutoffSelect().isPresent());
    }
}
