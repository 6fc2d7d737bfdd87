/*
 * Browser tests that move an issue between projects through the bulk change wizard and then check
 * the sprint custom field. Before each test, prepare creates a scrum project SP with sample data
 * and a scrum project DP without it, then logs in as admin. Each test finds one SP issue with a
 * key query, walks the bulk move wizard to DP and confirms it. It then opens the moved issue as
 * DP-1 and inspects the field whose id is SPRINT_CUSTOM_FIELD_ID. The three tests differ only in
 * the source issue and the expected field state.
 */
package it.com.tormevex.greenhopper.jira.actions;

import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.navigator.MoveConfirmationPage;
import com.atlassian.jira.pageobjects.navigator.MoveDetails;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.jupiter.api.Assertions;

@Restore("empty-jira.zip")
public class MoveIssueWithoutSprintTest extends AbstractGreenHopperWebTest {

    /**
     * Custom field id read on the moved issue's view page; the tests treat it as the sprint field
     * and compare its text with ACTIVE_SPRINT_NAME.
     */
    private static final Long SPRINT_CUSTOM_FIELD_ID = 10320L;
    private static final String ACTIVE_SPRINT_NAME = "Sample Sprint 2";

    @Before
    @Override
    public void prepare() {
        // Client built from the running instance's environment data, used here only to create the
        // two projects before the UI steps run.
        WelcomeClient welcomeClient = new WelcomeClient(jira.environmentData());

        // We have two projects
        // one with a board and an open sprint with issues
        // the other project is just a plain simple project
        WelcomeClient.CreateProjectRequest requestSourceProject = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Scrum project")
                .withKey("SP")
                .withLead("admin")
                .withPreset("scrum")
                .withSampleData(true)
                .build();

        welcomeClient.putCreateProject(requestSourceProject);

        // The destination gets no sample data, so it holds no issues, which is why every test
        // expects the moved issue to get key DP-1.
        WelcomeClient.CreateProjectRequest requestDestinationProject = welcomeClient.createProjectRequestBuilder()
                .withProjectName("DP")
                .withKey("DP")
                .withLead("admin")
                .withPreset("scrum")
                .withSampleData(false)
                .build();

        welcomeClient.putCreateProject(requestDestinationProject);

        // Login comes after project creation; every wizard and view step in the tests needs this
        // admin session.
        jira.quickLoginAsAdmin();
    }

    @Test
    public void moveIssueFromSprintShouldMoveIssueToBacklog() {

        // The key query matches a single issue, so selectAllIssues picks just SP-13 for the bulk
        // move.
        MoveDetails moveIssue = jira.goToIssueNavigator()
                .enterQuery("issuekey = SP-13")
                .submit()
                .toolsMenu()
                .open()
                .bulkChange()
                .selectAllIssues()
                .chooseOperation()
                .moveIssues();

        // Every container the move step shows gets DP as its target, so the wizard can advance
        // whatever grouping it presents for the selected issue.
        moveIssue.getMoveIssuesContainers().forEach(moveIssuesContainer -> moveIssuesContainer.selectProject("DP"));

        // The plain next leaves the project step, the typed next lands on the confirmation page,
        // confirm performs the move and acknowledge closes the result.
        moveIssue.next().next(MoveConfirmationPage.class).confirm().acknowledge();

        GhViewIssuePage issuePage = navigator.viewIssue("DP-1");

        boolean result = issuePage.isCustomFieldPresent(SPRINT_CUSTOM_FIELD_ID);

        String sprints = issuePage.getCustomFieldElement(SPRINT_CUSTOM_FIELD_ID).getText();

        Assertions.assertTrue(result);
        // Passes only if the field text is exactly the sprint name, so after the move the issue
        // must show ACTIVE_SPRINT_NAME and nothing else.
        Assertions.assertEquals(ACTIVE_SPRINT_NAME, sprints);
    }

    @Test
    public void moveIssueFromBacklogShouldLeaveIssueInBacklog() {
        MoveDetails moveIssue = jira.goToIssueNavigator()
                .enterQuery("issuekey = SP-1")
                .submit()
                .toolsMenu()
                .open()
                .bulkChange()
                .selectAllIssues()
                .chooseOperation()
                .moveIssues();

        moveIssue.getMoveIssuesContainers().forEach(moveIssuesContainer -> moveIssuesContainer.selectProject("DP"));

        moveIssue.next().next(MoveConfirmationPage.class).confirm().acknowledge();

        GhViewIssuePage issuePage = navigator.viewIssue("DP-1");

        boolean result = issuePage.isCustomFieldPresent(SPRINT_CUSTOM_FIELD_ID);

        // SP-1 is expected to carry no sprint, so after the move the field must be absent from the
        // view page entirely.
        Assertions.assertFalse(result);
    }


    @Test
    public void moveIssueWithTwoSprintShouldRemoveAllOldSprints() {
        MoveDetails moveIssue = jira.goToIssueNavigator()
                .enterQuery("issuekey = SP-16")
                .submit()
                .toolsMenu()
                .open()
                .bulkChange()
                .selectAllIssues()
                .chooseOperation()
                .moveIssues();

        moveIssue.getMoveIssuesContainers().forEach(moveIssuesContainer -> moveIssuesContainer.selectProject("DP"));

        moveIssue.next().next(MoveConfirmationPage.class).confirm().acknowledge();

        GhViewIssuePage issuePage = navigator.viewIssue("DP-1");

        boolean result = issuePage.isCustomFieldPresent(SPRINT_CUSTOM_FIELD_ID);

        String sprints = issuePage.getCustomFieldElement(SPRINT_CUSTOM_FIELD_ID).getText();

        Assertions.assertTrue(result);
        // Exact equality with one name means any second sprint listed in the field text fails this
        // test.
        Assertions.assertEquals(ACTIVE_SPRINT_NAME, sprints);
    }
}
