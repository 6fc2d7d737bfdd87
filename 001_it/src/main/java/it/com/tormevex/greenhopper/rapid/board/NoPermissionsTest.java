/*
 * Web test that checks a user without scheduling rights gets an error flag when trying to move
 * backlog issues, and that the issue stays where it was. The class logs out before and after all
 * its tests. Its login and prepare overrides sign in as "notadmin", open plan mode of the SCRUM
 * board only if it is not already shown, and clear the flags. The single test then tries sending
 * one issue to a sprint and another to the bottom of the backlog, and checks the error flag after
 * each.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.elements.AuiFlag;
import com.atlassian.jira.pageobjects.elements.GlobalFlags;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssueKeyMatcher;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.hamcrest.core.Is;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data restored here supplies the SCRUM board id and the "notadmin" user used below.
 */
@RestoreOnce("active-sprint-data.zip")
public class NoPermissionsTest extends AbstractGreenHopperWebTest
{

    private ScrumPlanModePage planMode;

    @Inject
    private AUIFlags flags;

    /**
     * Being static and bound to both annotations, this runs once before the class and once after
     * it, so no session carries over to or from other classes.
     */
    @BeforeClass
    @AfterClass
    public static void ensureLoggedOut()
    {
        logOut();
    }

    @Override
    public void prepare()
    {
        super.prepare();
        planningMode.loginAs("notadmin");
        planningMode.closeSprintGoalOnboarding();

        // Skips navigation when the page is already in plan mode, and just binds the page object
        // below.
        if (!pageTypeDetector.isPlanMode())
        {
            navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        }
        planMode = navigator.bind(ScrumPlanModePage.class);

        // Clears leftover flags so that the flag lookups in the test find only the ones its
        // actions raise.
        flags.closeAllFlags();
    }

    @Override
    protected void login()
    {
        login("notadmin");
    }

    @Test
    @EnableAUIFlags
    public void testNoPermissions()
    {
        final Backlog backlog = planMode.getBacklog();

        BacklogIssue issue = backlog.getIssues().get(0);
        String issueKey = issue.getKey();

        // Test send to sprint
        issue.select().activateContextMenu().getSendToSprintAction(3L).click();
        // Confirms the dialog for adding to the active sprint, so the refused request is actually
        // sent.
        planMode.getAddIssuesToActiveSprintDialog().confirm();
        backlog.waitUntilRendered();

        assertProperErrorMessageIsPresent();
        // Because the move was refused, the issue must still be in the backlog.
        assertIssueWithKeyInBacklog(issueKey);

        flags.closeAllFlags();
        // Test move to bottom of backlog

        issue = backlog.getIssues().get(1);
        // A second issue, index 1, is used for the bottom-of-backlog attempt.
        issue.select().activateContextMenu().getSendToBottomOfBacklogAction().click();

        assertProperErrorMessageIsPresent();

    }

    private void assertIssueWithKeyInBacklog(String issueKey)
    {
        final List<BacklogIssue> issues = planMode.getBacklog().getIssues();
        Assert.assertThat("Expected backlog to contain issue[key=" + issueKey + "]", issues, CoreMatchers.hasItem((Matcher<BacklogIssue>)new BacklogIssueKeyMatcher(issueKey)));
    }

    /**
     * Binds a new GlobalFlags object on each call, so the flags are read at the moment of the
     * check.
     */
    private GlobalFlags getGlobalFlags()
    {
        return navigator.bind(GlobalFlags.class);
    }

    private void assertProperErrorMessageIsPresent()
    {
        // Looks up the flag by its exact text. The not-null check below covers the case where no
        // such flag is found.
        final AuiFlag errorFlag = getGlobalFlags().getFlagWithText("You cannot perform this operation because you do not have \"Schedule\" permission.");

        Assert.assertThat("Expected error message due to permissions", errorFlag, CoreMatchers.notNullValue());
        Assert.assertThat("The message should be of 'error' type", errorFlag.getType(), Is.is(AuiFlag.Type.ERROR));
    }
}
