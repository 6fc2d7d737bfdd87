/*
 * Checks that a future sprint can still be deleted after issues in it are closed, and that
 * afterwards an issue loses the future sprint but keeps the completed one. Setup creates project
 * SPT, adds the Sprint field to the default screen, and creates a scrum board with a future
 * sprint. It then creates two Bugs, runs and completes a second sprint holding both, and adds both
 * to the future sprint. Teardown deletes the project. The page actions and field helpers all act
 * on ghViewIssuePage, which goToIssue replaces, so they always read the issue opened last.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.matchers.CaseInsensitiveContainsStringMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.pageobjects.elements.query.Conditions.forMatcher;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.Matchers.containsString;

@RestoreOnce ("test-data.zip")
public class RemoveFutureSprintTest extends AbstractGreenHopperWebTest{
    @Inject
    private SprintClient sprintClient;
    @Inject
    private CompleteSprintClient completeSprintClient;
    @Inject
    private ClientUtils clientUtils;
    // Built in setUp from the environment data and reused by resetChange to delete the project.
    private ProjectControl projectControl;
    private IssueCreateResponse closedIssue;
    private IssueCreateResponse openIssue;
    // Set by goToIssue. closeCurrentIssue and the field helpers read it, so goToIssue must run
    // before them.
    private GhViewIssuePage ghViewIssuePage;
    private static final String sprintPickerTestProjectKey = "SPT";
    private SprintModel futureSprint;
    private SprintModel completedSprint;

    @Before
    public void setUp() {
        login("admin");
        projectControl = new ProjectControl(getEnvironmentData());
        Long sprintPickerTestProjectId = projectControl.addProjectAndGetId("Sprint Picker Test Project", sprintPickerTestProjectKey, "admin");

        ScreensControl screensControl = new ScreensControl(getEnvironmentData());
        // Puts the Sprint field on the default screen, which the sprint-field checks on the view
        // page read.
        screensControl.addFieldToScreen("Default Screen", "Sprint");

        Long scrumBoardId = clientUtils.createScrumBoard("A Scrum Board", sprintPickerTestProjectId);

        // Created but never started, so it stays a future sprint while the other sprint is started
        // and completed.
        futureSprint = assertOk(sprintClient.createSprint(scrumBoardId, "Future Sprint"));

        closedIssue = clientUtils.createIssue("Bug", sprintPickerTestProjectKey, "Bug 1");
        openIssue = clientUtils.createIssue("Bug", sprintPickerTestProjectKey, "Bug 2");
        // Both Bugs pass through a started and then completed sprint. Each therefore keeps the
        // completed sprint's name in its Sprint field alongside the future sprint added below.
        completedSprint = clientUtils.createAndStartSprint("Completed Sprint", scrumBoardId, new String[]{closedIssue.key, openIssue.key});
        assertOk(completeSprintClient.postCompleteSprint(completedSprint.id, scrumBoardId));

        // The Bugs are added to the future sprint in two separate calls, one per issue.
        clientUtils.addIssuesToSprint(futureSprint.id, new String[]{ closedIssue.key });
        clientUtils.addIssuesToSprint(futureSprint.id, new String[]{ openIssue.key });
    }

    @After
    public void resetChange(){
        // Setup recreates the project with the same key for every test, so it must be deleted
        // here.
        projectControl.deleteProject(sprintPickerTestProjectKey);
    }

    @Test
    public void testDeleteFutureSprintContainClosedIssue() throws Exception {
        // Waits until the future sprint shows on the issue before closing it, so that its later
        // absence follows from the close.
        goToIssue(closedIssue.key);
        assertViewIssueSprintFieldContainsSprint(futureSprint);

        closeCurrentIssue();
        assertIssueClosed();

        //After close future sprint should be removed from closed issue.
        Assert.assertThat("Future sprint is removed from closed issue", getTextForSprintField().now(), not(containsString(futureSprint.name)));
        Assert.assertThat("Completed sprint isn't removed from closed issue", getTextForSprintField().now(), containsString(completedSprint.name));

        // A status of 204 is the success result the test expects for the delete.
        Response response = sprintClient.deleteSprint(futureSprint.id, futureSprint.rapidViewId);
        Assert.assertThat("Can perform delete future sprint without error", response.statusCode, is(204));

        // The open Bug was never closed. Its page is opened after the delete to check that the
        // future sprint is gone and the completed sprint remains.
        goToIssue(openIssue.key);
        Assert.assertThat("Future sprint is removed from open issue", getTextForSprintField().now(), not(containsString(futureSprint.name)));
        Assert.assertThat("Completed sprint isn't removed from open issue", getTextForSprintField().now(), containsString(completedSprint.name));
    }

    @Test
    public void testDeleteFutureSprintContainClosedSubtask() throws Exception {
        goToIssue(closedIssue.key);
        assertViewIssueSprintFieldContainsSprint(futureSprint);

        // Here the new subtask is closed, not the parent Bug, so closedIssue stays open in this
        // test.
        IssueCreateResponse subtask = clientUtils.createSubTask("Technische Aufgabe", closedIssue.key, "Subtask");
        goToIssue(subtask.key);

        closeCurrentIssue();
        assertIssueClosed();

        // Deleting the sprint must still succeed after the subtask of an issue in that sprint has
        // been closed.
        Response response = sprintClient.deleteSprint(futureSprint.id, futureSprint.rapidViewId);
        Assert.assertThat("Can perform delete future sprint without error", response.statusCode, is(204));

        goToIssue(openIssue.key);
        Assert.assertThat("Future sprint is removed from open issue", getTextForSprintField().now(), not(containsString(futureSprint.name)));
        Assert.assertThat("Completed sprint isn't removed from open issue", getTextForSprintField().now(), containsString(completedSprint.name));
    }

    private void closeCurrentIssue() {
        ghViewIssuePage.closeIssue();
    }

    private void goToIssue(String issueKey) {
        ghViewIssuePage = navigator.viewIssue(issueKey);
    }

    private void assertViewIssueSprintFieldContainsSprint(SprintModel expectedSprint) {
        // Polls the sprint-field query until it contains the name or the timeout expires. The
        // tests themselves read the field once with now().
        Poller.waitUntilTrue("View issue sprint field should contain value.",
                forMatcher(getTextForSprintField(), containsString(expectedSprint.name)));
    }

    private void assertIssueClosed() {
        // Conditions.or wraps a single condition here, so it behaves as that condition alone. The
        // match ignores case.
        Poller.waitUntilTrue("View issue status field should contain value.", Conditions.or(
                forMatcher(getTextForStatusField(), new CaseInsensitiveContainsStringMatcher("Closed"))
        ));
    }

    private TimedQuery<String> getTextForSprintField() {
        // Returns a TimedQuery, so callers either poll it through Poller or take its current text
        // with now().
        return ghViewIssuePage.getTextForCustomField(10320L);
    }

    private TimedQuery<String> getTextForStatusField() {
        return ghViewIssuePage.getStatus();
    }
}
