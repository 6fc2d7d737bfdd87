/*
 * Drives the onboarding help on the ASD scrum board's plan mode from start to finish. The backlog
 * help must show, and quick-creating three issues must hide it. Creating a sprint must then bring
 * up the sprint-planning help, which moving the issues into that sprint must clear. Each check is
 * a timed wait on a CSS class, so every step must pass before the next one runs.
 */
package it.com.tormevex.greenhopper.rapid.board.onboarding;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Sprint;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Test;
import org.openqa.selenium.By;

@Restore ("test-data.zip")
public class RapidBoardOnboardingTest extends AbstractGreenHopperWebTest
{
    private ScrumPlanModePage plan;

    @Inject
    PageElementFinder elementFinder;

    @Inject
    private AUIFlags flags;

    @Test
    @EnableAUIFlags
    public void testOnboardingHappyPath()
    {
        // The dark feature is turned off site-wide before the board loads, and nothing in this
        // test turns it back on.
        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.FUTURE_SPRINT_DATES);

        final RapidBoardPage board = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ASD.id);
        flags.closeAllFlags();

        plan = board.getScrumPlanMode();
        // plan is bound from the board page and is reused for the later sprint and backlog calls.
        Poller.waitUntilTrue(plan.isAt());

        // Check that the backlog help bubble appears
        assertHelp(By.className("ghx-onboarding-fillyourbacklog"));

        // Create three issues quickly
        QuickCreateIssueDialog dialog = board.openCreateIssueDialog();
        // The dialog is reused for all three issues without being reopened, so only the last
        // submit, which passes no argument, is expected to close it; the wait below checks that.
        dialog.setIssueType("Bug");
        dialog.setSummary("One").submit(true);
        dialog.setSummary("Two").submit(true);
        dialog.setSummary("Three").submit();
        Poller.waitUntilFalse(dialog.isOpen());

        assertNoHelp(By.className("ghx-onboarding-fillyourbacklog"));

        // Create a sprint
        final Sprint sprint = plan.createNewSprintWithoutDialog();
        flags.closeAllFlags();

        // Check that the other help bubble pops up now
        assertHelp(By.className("ghx-onboarding-planyoursprint"));

        // Add all our issues into it
        sprint.addIssuesByRightClick(3, plan.getBacklog());

        // Check the bubble goes away now
        assertNoHelp(By.className("ghx-onboarding-planyoursprint"));

        flags.closeAllFlags();

        // Let's start our sprint!
        sprint.start();
    }

    private void assertNoHelp(final By location)
    {
        // Poller fails the test if the element is still visible when its timeout runs out;
        // assertHelp waits the same way for the element to appear.
        Poller.waitUntilFalse(elementFinder.find(location).timed().isVisible());
    }

    private void assertHelp(final By location)
    {
        Poller.waitUntilTrue(elementFinder.find(location).timed().isVisible());
    }
}
