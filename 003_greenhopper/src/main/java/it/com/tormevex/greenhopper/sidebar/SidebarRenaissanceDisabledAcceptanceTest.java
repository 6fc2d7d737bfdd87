/*
 * Acceptance tests for the project sidebar, annotated to run with roles enabled set to false, that
 * build a project through the shared helper, sometimes add a version and a Scrum or Kanban board,
 * and then check the sidebar's link order, its create-board action or board picker, and its title
 * link. Each test logs in as admin and creates its own project under the same prefix, and the
 * projects are cleaned up once after all tests have run.
 */
package it.com.tormevex.greenhopper.sidebar;

import com.atlassian.functest.greenhopper.RunWhenRolesEnabled;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.test.categories.OnDemandAcceptanceTest;

import it.com.tormevex.greenhopper.rapid.board.work.AbstractAcceptanceTest;

import javax.inject.Inject;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@RunWhenRolesEnabled(enabled = false) @Category({OnDemandAcceptanceTest.class, SidebarTest.class})
public class SidebarRenaissanceDisabledAcceptanceTest extends AbstractAcceptanceTest {

	private static final String PROJECT_PREFIX = "SBRENOFF";
    // The field is static so that the static tearDownClass can reach the same helper the tests
    // used.
    @Inject private static SidebarAcceptanceTestHelper sidebarAcceptanceTestHelper;

    // Cleanup runs once after the whole class, so every project the tests create stays in place
    // until then.
    @AfterClass
    public static void tearDownClass() {
        sidebarAcceptanceTestHelper.cleanup();
    }

    @Test
    @LoginAs(admin = true)
    public void sidebarOnProjectWithoutVersion() {       
        CreatedProjectAndBoard projectAndBoard = sidebarAcceptanceTestHelper.createProjectWithoutBoardForRenaissanceDisabled(PROJECT_PREFIX);
        ProjectSidebarOnProjectPageValidator.startWithProject(projectAndBoard, navigator).
                expectLinksInOrder("Issues", "Reports", "Add link", "Give feedback").
                expectCreateBoardActionExistedAndWork().expectTitleIsProjectNameWithLinkToProjectSummary();
    }

    @Test
    @LoginAs(admin = true)
    public void sidebarOnProjectWithVersion() {
        CreatedProjectAndBoard projectAndBoard = sidebarAcceptanceTestHelper.createProjectWithoutBoardForRenaissanceDisabled(PROJECT_PREFIX);
        // Adding a version is the only difference from the test above, and its expected list adds
        // "Versions" between "Reports" and "Add link".
        sidebarAcceptanceTestHelper.createProjectVersion("1.0", projectAndBoard);
        ProjectSidebarOnProjectPageValidator.startWithProject(projectAndBoard, navigator).
                expectLinksInOrder("Issues", "Reports", "Versions", "Add link", "Give feedback").
                expectCreateBoardActionExistedAndWork().expectTitleIsProjectNameWithLinkToProjectSummary();
    }

    @Test
    @LoginAs(admin = true)
    public void sidebarOnProjectWithVersionAndBoard() {
        CreatedProjectAndBoard projectAndBoard = sidebarAcceptanceTestHelper.createProjectWithoutBoardForRenaissanceDisabled(PROJECT_PREFIX);
        sidebarAcceptanceTestHelper.createProjectVersion("1.0", projectAndBoard);
        // The helper's return value replaces the board-less one, so the validator receives what
        // came back after the board was made.
        projectAndBoard = sidebarAcceptanceTestHelper.createScrumBoardForProject(projectAndBoard);
        ProjectSidebarOnProjectPageValidator.startWithProject(projectAndBoard, navigator).
                expectLinksInOrder("Backlog", "Active sprints", "Releases", "Reports", "Issues", "Add link", "Give feedback").
                expectBoardPickerExistedAndWork(1).expectTitleIsProjectNameWithLinkToProjectSummary();
    }

    @Test
    @LoginAs(admin = true)
    public void sidebarOnKanbanBoardWithVersion() {
        CreatedProjectAndBoard projectAndBoard = sidebarAcceptanceTestHelper.createProjectWithoutBoardForRenaissanceDisabled(PROJECT_PREFIX);
        sidebarAcceptanceTestHelper.createProjectVersion("1.0", projectAndBoard);
        projectAndBoard = sidebarAcceptanceTestHelper.createKanbanBoardForProject(projectAndBoard);
        // This test starts on the board page rather than the project page, and a single "Kanban
        // board" link stands where the Scrum test expects "Backlog" and "Active sprints".
        ProjectSidebarOnBoardPageValidator.startOnBoard(projectAndBoard, navigator).
                expectLinksInOrder("Kanban board", "Releases", "Reports", "Issues", "Add link", "Give feedback").
                expectBoardPickerExistedAndWork(1).expectTitleIsProjectNameWithLinkToProjectSummary();
    }

}
