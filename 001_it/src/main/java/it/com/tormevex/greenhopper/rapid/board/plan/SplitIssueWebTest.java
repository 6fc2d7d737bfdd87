/*
 * Browser tests of the split-issue dialog in the Scrum backlog of the ASD board from the default
 * data set. initClass turns on the split-issue site dark feature and creates four stories in
 * project EMPTY. It starts one sprint with the first story and puts the second into a future
 * sprint, so two stories stay in the backlog. Before each test, init opens plan mode; each test
 * then opens an issue's context menu through showMenuForIssue, binds SplitIssueDialog, fills or
 * cancels it, and reads the backlog or sprint issues back. The data is built once per class, so
 * splits from earlier tests stay on the board, and each test uses its own summaries.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.SiteDarkFeaturesClient;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SplitIssueDialog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintContainer;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class SplitIssueWebTest extends AbstractGreenHopperWebTest {
    // The keys EMPTY-1 to EMPTY-3 only match the summaries if the stories are created in this
    // order into a project with no earlier issues.
    private static final String ISSUE_1_KEY = "EMPTY-1";
    private static final String ISSUE_1_SUMMARY = "Story in active sprint";
    private static final String ISSUE_2_KEY = "EMPTY-2";
    private static final String ISSUE_2_SUMMARY = "Story in future sprint";
    private static final String ISSUE_3_KEY = "EMPTY-3";
    private static final String ISSUE_3_SUMMARY = "Story in backlog 1";
    private static final String ACTIVE_SPRINT = "Active sprint";
    private static final String FUTURE_SPRINT = "Future sprint";

    @Inject
    private static ClientUtils clientUtils;
    @Inject
    private PageBinder pageBinder;

    private ScrumPlanModePage planMode;

    @BeforeClass
    public static void initClass() {
        final SiteDarkFeaturesClient siteDarkFeaturesClient = new SiteDarkFeaturesClient(getEnvironmentData());
        // The feature is enabled through the testkit REST client before any issue is created; this
        // class does not switch it off.
        siteDarkFeaturesClient.put("com.atlassian.jira.agile.darkfeature.splitissue", true);
        IssueCreateResponse story1 = clientUtils.createIssue("Story", "EMPTY", ISSUE_1_SUMMARY);
        IssueCreateResponse story2 = clientUtils.createIssue("Story", "EMPTY", ISSUE_2_SUMMARY);
        clientUtils.createIssue("Story", "EMPTY", ISSUE_3_SUMMARY);
        clientUtils.createIssue("Story", "EMPTY", "Story in backlog 2");
        // Both sprints are on board ASD: the active one is created and started with story1, and
        // the future one is created with story2.
        clientUtils.createAndStartSprint(ACTIVE_SPRINT, DefaultDataSet.RapidViews.ASD.id, story1.key);
        clientUtils.createSprintAndAddIssues(FUTURE_SPRINT, DefaultDataSet.RapidViews.ASD.id, story2.key);
    }

    @Before
    public void init() {
        // Reopening the board before each test gives a fresh page object, because splits made by
        // earlier tests change the issue list.
        planMode = prepareScrumPlanMode(DefaultDataSet.RapidViews.ASD.name, DefaultDataSet.RapidViews.ASD.id);
        planMode.dismissMigration();
    }

    @Test
    public void testNewlyCreatedIssuesShowUpUnderTheOldOne() {
        String summary = "Split issue 1";

        // Splits EMPTY-3, a backlog story, into one new issue with estimate 3.
        showMenuForIssue(ISSUE_3_KEY).getSplitIssueAction().click();

        SplitIssueDialog dialog = pageBinder.bind(SplitIssueDialog.class);
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary, "3"));
        dialog.clickSplitButton();

        final List<BacklogIssue> issues = planMode.getIssues();

        // These are the positions of the original and the new issue in the list from
        // planMode.getIssues(); findFirst().get() throws if either summary is missing, which fails
        // the test. For example, the original at 4 and the new issue at 5 passes, and any other
        // position of the new issue fails.
        int originalIssueIndex = issues.indexOf(issues.stream().filter(i -> i.getSummary().equals(ISSUE_3_SUMMARY)).findFirst().get());
        int newIssueIndex = issues.indexOf(issues.stream().filter(i -> i.getSummary().equals(summary)).findFirst().get());

        Assert.assertTrue("New issue is inserted right after the old one", originalIssueIndex == newIssueIndex - 1);
    }

    @Test
    public void testAddingMoreThanOneIssue() {
        String summary1 = "Split issue 2";
        String summary2 = "Split issue 3";

        showMenuForIssue(ISSUE_3_KEY).getSplitIssueAction().click();

        SplitIssueDialog dialog = pageBinder.bind(SplitIssueDialog.class);
        // Two entries with estimates 3 and 2 must each produce an issue.
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary1, "3"));
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary2, "2"));
        dialog.clickSplitButton();

        final List<BacklogIssue> issues = planMode.getIssues();

        assertIssueWithSummaryPresent(issues, summary1);
        assertIssueWithSummaryPresent(issues, summary2);
    }

    @Test
    public void testRemovingFromSplitIssueList() {
        String summary1 = "Split issue 4";
        String summary2 = "Split issue 5";

        showMenuForIssue(ISSUE_3_KEY).getSplitIssueAction().click();

        SplitIssueDialog dialog = pageBinder.bind(SplitIssueDialog.class);
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary1, "3"));
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary2, "2"));
        // removeLastIssue drops the entry for summary2 before splitting, so only summary1 should
        // be created.
        dialog.removeLastIssue();
        dialog.clickSplitButton();

        final List<BacklogIssue> issues = planMode.getIssues();

        assertIssueWithSummaryPresent(issues, summary1);
        assertIssueWithSummaryNotPresent(issues, summary2);
    }

    @Test
    public void testNothingHappensAfterClickingCancel() {
        String summary1 = "Split issue 6";
        String summary2 = "Split issue 7";

        showMenuForIssue(ISSUE_3_KEY).getSplitIssueAction().click();

        SplitIssueDialog dialog = pageBinder.bind(SplitIssueDialog.class);
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary1, "3"));
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary2, "2"));
        // Cancelling after filling two entries must create neither issue.
        dialog.clickCancelButton();

        final List<BacklogIssue> issues = planMode.getIssues();

        assertIssueWithSummaryNotPresent(issues, summary1);
        assertIssueWithSummaryNotPresent(issues, summary2);
    }

    @Test
    public void testTargetSprintDropdownIsShownForIssuesInActiveSprint() {
        showMenuForIssue(ISSUE_1_KEY).getSplitIssueAction().click();

        SplitIssueDialog dialog = pageBinder.bind(SplitIssueDialog.class);

        // EMPTY-1 is in the started sprint. Its dialog must list exactly three targets in the
        // order active sprint, future sprint, Backlog. The sprint entries are matched with
        // containsString, and the last entry must equal "Backlog".
        final List<String> originalTargets = dialog.getOriginalTargets();

        Assert.assertThat("Targets inclide all sprints and backlog", originalTargets.size(), Matchers.is(3));
        Assert.assertThat("Targets inclide all sprints and backlog", originalTargets.get(0), Matchers.containsString(ACTIVE_SPRINT));
        Assert.assertThat("Targets inclide all sprints and backlog", originalTargets.get(1), Matchers.containsString(FUTURE_SPRINT));
        Assert.assertThat("Targets inclide all sprints and backlog", originalTargets.get(2), Matchers.is("Backlog"));
    }

    @Test
    public void testIssuesInFutureSprintsDefaultToTheSameSprint() {
        String summary1 = "Split issue 666";
        String summary2 = "Split issue 667";

        // EMPTY-2 is in the future sprint. Splitting it with the dialog's default target must put
        // both new issues in that sprint right after the original, in entry order, so the sprint
        // ends up with three issues.
        showMenuForIssue(ISSUE_2_KEY).getSplitIssueAction().click();

        SplitIssueDialog dialog = pageBinder.bind(SplitIssueDialog.class);
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary1, "3"));
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary2, "2"));
        dialog.clickSplitButton();

        // The first planned sprint, expected to be the future sprint created in initClass.
        final SprintContainer sprintContainer = planMode.getPlannedSprints().get(0);
        final List<BacklogIssue> futureIssues = sprintContainer.getIssues();

        Assert.assertThat("New issues are in the future sprint", futureIssues.size(), Matchers.is(3));
        Assert.assertThat("New issues are in the future sprint", futureIssues.get(0).getSummary(), Matchers.is(ISSUE_2_SUMMARY));
        Assert.assertThat("New issues are in the future sprint", futureIssues.get(1).getSummary(), Matchers.is(summary1));
        Assert.assertThat("New issues are in the future sprint", futureIssues.get(2).getSummary(), Matchers.is(summary2));
    }

    @Test
    public void testErrorIsShownWhenEstimateIsInvalid() {
        String summary1 = "Split issue 8";
        String summary2 = "Split issue 9";

        showMenuForIssue(ISSUE_3_KEY).getSplitIssueAction().click();

        SplitIssueDialog dialog = pageBinder.bind(SplitIssueDialog.class);
        // Both estimates are non-numeric; the split variant that expects errors is used, and only
        // the last entry's estimate state is asserted.
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary1, "3qq"));
        dialog.addSplitIssue(new SplitIssueDialog.IssueData(summary2, "2rr"));
        dialog.clickSplitButtonExpectingErrors();

        Assert.assertThat("Estimate error is shown", dialog.isLastIssueEstimateValid(), Matchers.is(false));
    }

    // Selects the issue by key and waits until its context menu is visible, so callers can click a
    // menu action straight away.
    private IssueContextMenu showMenuForIssue(String issueKey) {
        BacklogIssue issue = planMode.selectIssue(issueKey);
        final IssueContextMenu issueContextMenu = issue.activateContextMenu();
        issueContextMenu.waitUntilVisible();

        return issueContextMenu;
    }

    private void assertIssueWithSummaryPresent(final List<BacklogIssue> issues, final String summary1) {
        // The summary must match exactly and case-sensitively, as String.equals compares; the
        // assertion carries no message.
        Assert.assertTrue(issues.stream().anyMatch(i -> i.getSummary().equals(summary1)));
    }

    private void assertIssueWithSummaryNotPresent(final List<BacklogIssue> issues, final String summary1) {
        // The counterpart of the check above: it fails if any issue in the list has exactly this
        // summary.
        Assert.assertFalse(issues.stream().anyMatch(i -> i.getSummary().equals(summary1)));
    }
}
