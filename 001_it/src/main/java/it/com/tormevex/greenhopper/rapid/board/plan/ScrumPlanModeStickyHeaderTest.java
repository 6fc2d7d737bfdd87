package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Sprint;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.atlassian.webdriver.greenhopper.page.SoftwareConfigPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

/**
 * The dataset is restored once for the whole class rather than per test, so a test that changes
 * site-wide state (a dark feature or a software config setting) leaves that state in place for
 * whichever tests run after it.
 */
@RestoreOnce ("sticky-header-test-data.zip")
public class ScrumPlanModeStickyHeaderTest extends AbstractGreenHopperWebTest
{

    private ScrumPlanModePage planMode;
    @Inject
    protected AtlassianWebDriver driver;
    @com.google.inject.Inject
    protected static GreenHopperNavigator navigator;

    @Override
    public void prepare()
    {
        super.prepare();
        // Enables the emergency-disable key of the editable details view, so the details-view
        // tests run with that feature switched off.
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        // The flag's name is negative: disabling "sticky header disabled" is what turns sticky
        // headers on, so every test starts from the enabled state.
        backdoor().darkFeatures().disableForSite(DarkFeature.SCRUM_PLAN_BACKLOG_STICKY_HEADER_DISABLED.getKey());
        planMode = prepareScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
        // Dismisses the migration prompt first so it can't overlay the board and get in the way of
        // the scrolling and clicking below.
        planMode.dismissMigration();
    }

    @Test
    public void testActiveSprintHasStickyHeader()
    {
        // The return value is ignored; the call is only there to get the backlog before the active
        // sprint is looked up.
        planMode.getBacklog();
        SprintContainer activeSprint = planMode.getActiveSprint(3L);

        //initially the sprint header will be sticky
        assertThat(activeSprint.isHeaderSticky(), is(true));
    }

    @Test
    public void testBacklogHasStickyHeaderWhenScrolledPastViewport()
    {
        Backlog backlog = planMode.getBacklog();
        SprintContainer activeSprint = planMode.getActiveSprint(3L);

        //scroll down to the bottom of the backlog issues, so the backlog header is sticky and visible
        List<BacklogIssue> backlogIssues = backlog.getIssues();
        // Takes the last issue so the scroll goes as far down the backlog as possible. An empty
        // backlog in the dataset would throw here instead of failing the assertion.
        BacklogIssue lastBacklogIssue = backlogIssues.get(backlogIssues.size() - 1);
        lastBacklogIssue.scrollIntoView();

        //backlog header should have the 'is-sticky' class
        assertThat(backlog.isHeaderSticky(), is(true));

        //backlog header should be visible (it's roughly in the viewport)
        assertThat(backlog.isHeaderVisible(), is(true));

        //active sprint header should now not be sticky, because backlog is taking its place
        assertThat(activeSprint.isHeaderSticky(), is(false));
    }

    @Test
    public void testStickyHeaderVisibleAfterCollapse()
    {
        Sprint futureSprint = planMode.getFutureSprint(5L);
        List<BacklogIssue> issuesInFutureSprint = futureSprint.getIssues();

        //scroll down to third item so the header is sticky
        BacklogIssue issueInFutureSprint = issuesInFutureSprint.get(2);
        issueInFutureSprint.scrollIntoView();

        //collapse sprint
        futureSprint.collapse();

        //sprint header should have the 'is-sticky' class
        assertThat(futureSprint.isHeaderSticky(), is(true));

        //sprint header should be visible (it's roughly in the viewport)
        assertThat(futureSprint.isHeaderVisible(), is(true));
    }

    @Test
    public void testActiveSprintStickyHeaderElementsVisibleAfterDetailsViewToggle()
    {
        SprintContainer activeSprint = planMode.getActiveSprint(3L);
        BacklogIssue issue = activeSprint.getIssues().get(0);

        //open the details view
        issue.openDetailsView();

        assertThat(activeSprint.isBadgesVisible(), is(true));
    }

    @Test
    public void testFutureSprintStickyHeaderElementsVisibleAfterDetailsViewToggle()
    {
        Sprint futureSprint = planMode.getFutureSprint(5L);
        List<BacklogIssue> issuesInFutureSprint = futureSprint.getIssues();
        BacklogIssue issue = issuesInFutureSprint.get(1);

        //scroll down to second item so the header is sticky
        futureSprint.scrollIssueIntoView(issue);

        //open the details view
        issue.openDetailsView();

        assertThat(futureSprint.isControlsVisible(), is(true));
    }

    @Test
    public void testBacklogStickyHeaderElementsVisibleAfterDetailsViewToggle()
    {
        Backlog backlog = planMode.getBacklog();
        List<BacklogIssue> backlogIssues = backlog.getIssues();
        BacklogIssue issue = backlogIssues.get(1);

        //scroll down to second item so the header is sticky
        backlog.scrollIssueIntoView(issue);

        //open the details view
        issue.openDetailsView();

        assertThat(backlog.isControlsVisible(), is(true));
    }

    @Test
    public void testActiveSprintDoesNotHaveStickyHeaderWhenDarkFeatureEnabled()
    {
        // Turns on the flag that disables sticky headers. Because data is only restored once, it
        // stays on after this test unless prepare() turns it off again.
        backdoor().darkFeatures().enableForSite(DarkFeature.SCRUM_PLAN_BACKLOG_STICKY_HEADER_DISABLED.getKey());

        //refresh page so data is regrabbed
        driver.navigate().refresh();

        SprintContainer activeSprint = planMode.getActiveSprint(3L);

        assertThat(activeSprint.isHeaderSticky(), is(false));
    }

    @Test
    public void testStickysprintHeaderDisabledWhenSoftwareConfigFeatureIsOff()
    {
        SoftwareConfigPage softwareConfigPage = navigator.gotoSoftwareConfigPage();
        // This setting is changed for the whole site and prepare() never turns it back on, so it
        // is turned back on at the end, for the tests that run after this one.
        softwareConfigPage.disableStickySprintHeaders();
        try
        {
            //go back to the rapid board
            navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);

            // The planMode object created in prepare() is reused after navigating away and coming
            // back, so it has to find its elements on the newly loaded page.
            SprintContainer activeSprint = planMode.getActiveSprint(3L);

            assertThat(activeSprint.isHeaderSticky(), is(false));
        }
        finally
        {
            navigator.gotoSoftwareConfigPage().enableStickySprintHeaders();
        }
    }

}
