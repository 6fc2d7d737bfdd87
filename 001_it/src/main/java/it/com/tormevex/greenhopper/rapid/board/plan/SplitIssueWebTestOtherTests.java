/*
 * Checks that the scrum backlog's split-issue action works on an issue whose only sprint history
 * is a completed sprint. Setup goes through REST clients: create a story, add it to a started
 * sprint, move it to done, complete the sprint, move it back, and create another sprint. Then the
 * plan-mode page is opened, the issue's context menu offers Split, and the dialog adds one new
 * issue. The backlog must then list that issue by its summary.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SplitIssueDialog;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.junit.Assert;
import org.junit.Test;

@Restore("test-data.zip")
public class SplitIssueWebTestOtherTests extends AbstractGreenHopperWebTest {

    public static final String TRANSITION_ID_TODO = "3";

    public static final String TRANSITION_ID_DONE = "5";

    private static final String ISSUE_1_KEY = "EMPTY-1";

    private static final String ISSUE_1_SUMMARY = "Story in active sprint";

    private static final String SPRINT_1 = "Sprint 1";

    @Inject
    private static ClientUtils clientUtils;

    @Inject
    private PageBinder pageBinder;

    @Inject
    private CompleteSprintClient sprintClient;

    @Test
    public void testIssueContainedInOnlyCompletedSprintsIsSplitable() {
        String summarySplitFromOnlyCompletedSprints = "Split from issue only in completed sprints";

        IssueCreateResponse story1 = clientUtils.createIssue("Story", "EMPTY", ISSUE_1_SUMMARY);

        // The story is added by the key from the create response, but later steps use ISSUE_1_KEY,
        // so the test assumes the new issue receives that key.
        SprintModel firstSprint = clientUtils.createAndStartSprint(SPRINT_1, DefaultDataSet.RapidViews.ASD.id, story1.key);

        clientUtils.transitionIssue(ISSUE_1_KEY, TRANSITION_ID_DONE);

        // The sprint is completed only after the done transition, so the story's sprint history
        // holds completed sprints only; the transition that follows makes it open again.
        sprintClient.postCompleteSprint(firstSprint.id, DefaultDataSet.RapidViews.ASD.id);

        clientUtils.transitionIssue(ISSUE_1_KEY, TRANSITION_ID_TODO);

        clientUtils.createSprint(DefaultDataSet.RapidViews.ASD.id);


        ScrumPlanModePage planMode = prepareScrumPlanMode(DefaultDataSet.RapidViews.ASD.name, DefaultDataSet.RapidViews.ASD.id);

        showMenuForIssue(planMode, ISSUE_1_KEY).getSplitIssueAction().click();

        SplitIssueDialog dialog = pageBinder.bind(SplitIssueDialog.class);
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summarySplitFromOnlyCompletedSprints, TRANSITION_ID_TODO));
        dialog.clickSplitButton();

        List<BacklogIssue> issues = planMode.getIssues();
        assertIssueWithSummaryPresent(issues, summarySplitFromOnlyCompletedSprints);
    }

    private IssueContextMenu showMenuForIssue(final ScrumPlanModePage planMode, String issueKey)
    {
        // The menu is waited on before it is returned, so callers can click its actions without
        // racing the page render.
        IssueContextMenu issueContextMenu = planMode.selectIssue(issueKey).activateContextMenu();
        issueContextMenu.waitUntilVisible();
        return issueContextMenu;
    }

    private void assertIssueWithSummaryPresent(final List<BacklogIssue> issues, final String summary)
    {
        // Matches on exact summary text and passes if at least one backlog issue matches.
        Assert.assertTrue(issues.stream().anyMatch(i -> i.getSummary().equals(summary)));
    }
}
