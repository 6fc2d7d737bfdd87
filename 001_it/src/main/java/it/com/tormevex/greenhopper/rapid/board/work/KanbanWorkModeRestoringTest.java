/*
 * Checks that after the ALL_RANK board is auto-converted over REST, every swimlane in work mode
 * shows exactly two columns, both right after conversion and again after issue FULL-7 is
 * transitioned on the server. The data set is restored for the test, and prepare opens the board's
 * work mode first. Both changes are made outside the browser, so the helper refreshes the page
 * before counting.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Test;

import static com.atlassian.greenhopper.dataset.DefaultDataSet.RapidViews.ALL_RANK;
import static org.junit.Assert.assertThat;

@Restore("test-data.zip")
public class KanbanWorkModeRestoringTest extends AbstractGreenHopperWebTest
{
    private WorkMode page;
    private RapidBoardPage board;

    @Inject
    protected PageBinder pageBinder;
    @Inject
    private KanbanPlanModeResourceClient kanbanPlanModeResourceClient;

    @Override
    public void prepare()
    {
        super.prepare();
        page = prepareWorkMode(ALL_RANK.name, ALL_RANK.id);
        board = navigator.bind(RapidBoardPage.class);
    }

    @Test
    public void testNumberOfColumnsWhenParentInBacklogAndSubtaskOnBoard() throws Exception
    {
        // Conversion is done through the REST client, not through the UI.
        kanbanPlanModeResourceClient.autoConvertKanPlan(ALL_RANK.id);

        refreshAndCountColumnsInEachSwimlane();

        // The transition is made through the backdoor by id 4, parsed from a string.
        backdoor().issues().transitionIssue("FULL-7", Integer.parseInt("4"));

        refreshAndCountColumnsInEachSwimlane();
    }

    /**
     * Reloads the page and rebinds WorkMode, since page objects bound before the refresh point to
     * the old page. Every swimlane must then have exactly two issue columns; with no swimlanes the
     * loop checks nothing and the method passes.
     */
    private void refreshAndCountColumnsInEachSwimlane()
    {
        webDriver.navigate().refresh();
        Pool pool = pageBinder.bind(WorkMode.class).getPool();
        for(Swimlane swimlane : pool.getSwimlanes())
        {
            assertThat(" Swimlane '" + swimlane.getTitle() + "' columns", swimlane.getIssueColumns(), Matchers.hasSize(2));
        }
    }
}
