/*
 * Checks which plan-mode container on a kanban board keeps its header pinned while the page
 * scrolls. A one-time class setup converts the PROJECT board through a REST client, and each test
 * then opens its plan mode. It reads the sticky state of the selected-for-development container,
 * the backlog or both after scrolling, collapsing, or turning on a dark feature that disables
 * sticky headers.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.KanbanSelectedForDevelopmentContainer;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.WebDriver;

@RestoreOnce ("sticky-header-test-data.zip")
public class KanbanPlanModeStickyHeaderTest extends AbstractGreenHopperWebTest
{
    @Inject
    protected WebDriver driver;


    @Inject
    private static KanbanPlanModeResourceClient kanbanPlanModeResourceClient;

    private KanbanPlanModePage planModePage;

    @BeforeClass
    public static void prepareOnce()
    {
        // Runs once before any test, and the data is restored only once for the class, so every
        // test reuses the converted board.
        kanbanPlanModeResourceClient.autoConvertKanPlan(ActiveSprintDataSet.RapidViews.PROJECT.id);
    }

    @Before
    public void setup()
    {
        // Each test starts from a freshly loaded plan mode page held in planModePage.
        planModePage = prepareKanbanPlanMode(ActiveSprintDataSet.RapidViews.PROJECT.name, ActiveSprintDataSet.RapidViews.PROJECT.id);
    }

    @Test
    public void testActiveSprintHasStickyHeader()
    {
        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
        Assert.assertThat(selectedForDevelopmentContainer.isHeaderSticky(), CoreMatchers.is(true));
    }

    @Test
    public void testBacklogHasStickyHeaderWhenScrolledPastViewport()
    {
        Backlog backlog = planModePage.getBacklog();
        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();

        List<BacklogIssue> backlogIssues = backlog.getIssues();
        // Indexing at size minus one needs at least one backlog issue in the restored data; an
        // empty list would throw here.
        BacklogIssue lastBacklogIssue = backlogIssues.get(backlogIssues.size() - 1);
        lastBacklogIssue.scrollIntoView();

        // Scrolling the last issue into view moves the page past the selected-for-development
        // container, so the backlog's header is expected to pin instead.
        Assert.assertThat(backlog.isHeaderSticky(), CoreMatchers.is(true));
        Assert.assertThat(selectedForDevelopmentContainer.isHeaderSticky(), CoreMatchers.is(false));
    }

    @Test
    public void testStickyHeaderVisibleAfterCollapse()
    {
        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
        selectedForDevelopmentContainer.collapse();
        Assert.assertThat(selectedForDevelopmentContainer.isHeaderSticky(), CoreMatchers.is(true));
    }

    @Test
    public void testActiveSprintDoesNotHaveStickyHeaderWhenDarkFeatureEnabled()
    {
        backdoor().darkFeatures().enableForSite(DarkFeature.SCRUM_PLAN_BACKLOG_STICKY_HEADER_DISABLED.getKey());
        // The finally block turns the dark feature back off even when the assertion fails, because
        // it is set site-wide and would otherwise stay on for later tests.
        try
        {
            // The page is reloaded so it renders with the dark feature now enabled.
            driver.navigate().refresh();

            KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
            planModePage.scrollBacklog(60);
            Assert.assertThat(selectedForDevelopmentContainer.isHeaderSticky(), CoreMatchers.is(false));
        }
        finally
        {
            backdoor().darkFeatures().disableForSite(DarkFeature.SCRUM_PLAN_BACKLOG_STICKY_HEADER_DISABLED.getKey());
        }
    }
}
