/*
 * Browser-driven integration tests check what the project sidebar shows for projects with no
 * board, one board or several boards, for an admin and for user "abcd". Before each test, setUp
 * creates the BLANK project and moves global permission 22 from jira-users to jira-administrators.
 * After each test, tearDown deletes BLANK, reverses the permission move and re-enables the KANPLAN
 * dark feature. Each test opens a board page or a project default page and gets a Sidebar page
 * object from it. It then checks that object with Poller waits, which retry until the condition
 * holds, or with one-shot assertThat checks.
 */
package it.com.tormevex.greenhopper.sidebar;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.greenhopper.component.Sidebar;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.dialog.CreateBoardDialog;
import com.atlassian.webdriver.greenhopper.page.ProjectDefaultPage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.pageobjects.elements.query.Poller.waitUntilEquals;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

/**
 * The restored data is shared by every test in the class, so each site change made by setUp or a
 * test must be undone in tearDown to keep later tests from seeing it.
 */
@RestoreOnce("test-data.zip")
public class SidebarIntegrationTest extends AbstractGreenHopperWebTest {
    /**
     * The tests expect the board picker for FULL to list one item and for EMPTY two. BLANK is not
     * in the restored data; setUp creates it.
     */
    private static final String PROJECT_WITH_NO_BOARD_KEY = "BLANK";
    private static final String PROJECT_WITH_SINGLE_BOARD_KEY = "FULL";
    private static final String PROJECT_WITH_MULTIPLE_BOARDS_KEY = "EMPTY";

    /**
     * Used in the default-page test, where navigation yields a RapidBoardPage rather than a
     * Sidebar, to bind the Sidebar for the FULL project.
     */
    @Inject
    private PageBinder pageBinder;

    @Before
    public void setUp() {
        // tearDown deletes this project after every test, so adding it again with the same key
        // before the next test does not clash.
        backdoor().project().addProject("Blank Project", PROJECT_WITH_NO_BOARD_KEY, "admin", "software");

        // The group holding global permission 22 is swapped here and swapped back in tearDown.
        backdoor().permissions().removeGlobalPermission(22, "jira-users");
        backdoor().permissions().addGlobalPermission(22, "jira-administrators");
    }

    @Override
    @After
    public void tearDown() {
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.KANPLAN);
        backdoor().project().deleteProject(PROJECT_WITH_NO_BOARD_KEY);
        backdoor().permissions().addGlobalPermission(22, "jira-users");
        backdoor().permissions().removeGlobalPermission(22, "jira-administrators");
    }

    @Test
    public void testSidebarIsPresentInProjectContext() {
        Sidebar sidebar = navigator.gotoRapidBoard(3l, PROJECT_WITH_SINGLE_BOARD_KEY).getSidebar(PROJECT_WITH_SINGLE_BOARD_KEY);
        waitUntilTrue(sidebar.isSidebarPresent());
    }

    @Test
    public void testSidebarIsPresentInGlobalContext() {
        // Board 3 is opened without a project key, and "NOTIMPORTANT" is passed to getSidebar as
        // it stands.
        final Sidebar sidebar = navigator.gotoRapidBoard(3L).getSidebar("NOTIMPORTANT");
        waitUntilTrue(sidebar.isSidebarPresent());
    }

    @Test
    public void testNavigationPanelIsPresentInKanbanProjectContext() {
        final Sidebar sidebar = navigator.gotoRapidBoard(3L, PROJECT_WITH_SINGLE_BOARD_KEY).getSidebar();
        waitUntilTrue(sidebar.isNavigationVisible());
        // For board 3 the Plan item stays hidden while the Kanban work item shows.
        waitUntilFalse(sidebar.getPlan().isVisible());

        waitUntilTrue(sidebar.getKanbanWork().isVisible());
    }

    @Test
    public void testPlanningIsDisabledWhenKanplanFeatureIsDisabledInKanbanProjectContext() {
        // The expectations match the enabled case, so for board 3 the Plan item is hidden whether
        // KANPLAN is on or off.
        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.KANPLAN);
        final Sidebar sidebar = navigator.gotoRapidBoard(3L, PROJECT_WITH_SINGLE_BOARD_KEY).getSidebar();
        waitUntilTrue(sidebar.isNavigationVisible());
        waitUntilFalse(sidebar.getPlan().isVisible());
        waitUntilTrue(sidebar.getKanbanWork().isVisible());
    }

    @Test
    public void testNavigationPanelIsPresentInScrumProjectContext() {
        // Board 4 is the only board that the tests expect to show both the Plan and Work items.
        final Sidebar sidebar = navigator.gotoRapidBoard(4l, PROJECT_WITH_MULTIPLE_BOARDS_KEY).getSidebar();
        waitUntilTrue(sidebar.isNavigationVisible());
        waitUntilTrue(sidebar.getPlan().isVisible());
        waitUntilTrue(sidebar.getWork().isVisible());
    }

    @Test
    public void testUserWithPermissionInNoBoardProject() {
        // BLANK has no board, so its default project page is bound directly as a Sidebar for that
        // key.
        final Sidebar sidebar = navigator.gotoProjectDefaultPage(PROJECT_WITH_NO_BOARD_KEY).as(Sidebar.class, PROJECT_WITH_NO_BOARD_KEY);

        // The sidebar is expanded first so the Plan, Work and create-board items can be checked.
        sidebar.ensureExpanded();
        waitUntilFalse(sidebar.getPlan().isVisible());
        waitUntilFalse(sidebar.getWork().isVisible());

        waitUntilTrue(sidebar.isCreateBoardItemPresent());
        waitUntilFalse("Board Picker trigger is not present",  sidebar.isBoardPickerTriggerVisible());

        // The dialog's visibility is checked once with assertThat rather than polled.
        CreateBoardDialog createBoardDialog = sidebar.createNewBoard();
        assertThat(createBoardDialog.isVisible(), Matchers.is(true));
    }

    @Test
    public void testUserWithPermissionsInSingleBoardProject() {
        final Sidebar sidebar = goToProject(PROJECT_WITH_SINGLE_BOARD_KEY).getSidebar();
        sidebar.ensureExpanded();

        // getOldBoardPicker is checked once, not polled.
        assertThat("Old boardPicker is not present", sidebar.getOldBoardPicker().isPresent(), Matchers.is(false));
        waitUntilTrue(sidebar.getKanbanWork().isVisible());

        waitUntilTrue("Create board option is inside the dropdown", sidebar.isCreateBoardItemPresent());
        // The same list size is expected to be 2 for EMPTY, and 0 and 1 for FULL and EMPTY under
        // user "abcd".
        assertThat("Items count: 1", sidebar.getBoardPickerListSize(), is(1));

        waitUntilTrue("Board Picker trigger is present", (sidebar.isBoardPickerTriggerVisible()));
        waitUntilEquals("Correct board is selected", "test", sidebar.getBoardPickerTriggerLabel());

        CreateBoardDialog createBoardDialog = sidebar.createNewBoard();
        assertThat(createBoardDialog.isVisible(), Matchers.is(true));
    }

    @Test
    public void testUserWithPermissionsInMultiBoardProject() {
        final Sidebar sidebar = goToProject(PROJECT_WITH_MULTIPLE_BOARDS_KEY).getSidebar();
        sidebar.ensureExpanded();

        assertThat("Old boardPicker is not present", sidebar.getOldBoardPicker().isPresent(), Matchers.is(false));
        waitUntilTrue(sidebar.getKanbanWork().isVisible());

        waitUntilTrue("Create board option is inside the dropdown", sidebar.isCreateBoardItemPresent());
        assertThat("Items count: 2", sidebar.getBoardPickerListSize(), is(2));

        waitUntilTrue("Board Picker trigger is present", sidebar.isBoardPickerTriggerVisible());
        waitUntilEquals("Correct board is selected", "test", sidebar.getBoardPickerTriggerLabel());

        CreateBoardDialog createBoardDialog = sidebar.createNewBoard();
        assertThat(createBoardDialog.isVisible(), Matchers.is(true));
    }

    @Test
    public void testUserWithoutPermissionInNoBoardProject() {
        //switch user to someone without permissions
        login("abcd");
        // After the switch to "abcd", the sidebar is expected to show no Plan, Work, board picker
        // or create-board item here.
        final Sidebar sidebar = navigator.gotoProjectDefaultPage(PROJECT_WITH_NO_BOARD_KEY).as(Sidebar.class, PROJECT_WITH_NO_BOARD_KEY);
        sidebar.ensureExpanded();

        waitUntilFalse(sidebar.getPlan().isVisible());
        waitUntilFalse(sidebar.getWork().isVisible());

        assertThat("Items count: 0", sidebar.getBoardPickerListSize(), is(0));

        waitUntilFalse("Board Picker trigger is not present", sidebar.isBoardPickerTriggerVisible());
        waitUntilFalse("Create board link is a top-level option", sidebar.isCreateBoardItemPresent());

    }

    @Test
    public void testUserWithoutPermissionsInSingleBoardProject() {
        //switch user to someone without permissions
        login("abcd");
        final Sidebar sidebar = goToProject(PROJECT_WITH_SINGLE_BOARD_KEY).getSidebar();
        sidebar.ensureExpanded();

        // No singleton board label may appear for this user, while the Kanban work item still
        // shows.
        waitUntilFalse("Board label is not present", sidebar.isSingletonBoardLabelPresent());

        waitUntilTrue(sidebar.getKanbanWork().isVisible());

        assertThat("Items count: 0", sidebar.getBoardPickerListSize(), is(0));

        waitUntilFalse("Board Picker trigger is not present", sidebar.isBoardPickerTriggerVisible());

        waitUntilFalse("Create board link is a top-level option", sidebar.isCreateBoardItemPresent());

    }

    @Test
    public void testUserWithoutPermissionsInMultiBoardProject() {
        //switch user to someone without permissions
        login("abcd");
        final Sidebar sidebar = goToProject(PROJECT_WITH_MULTIPLE_BOARDS_KEY).getSidebar();
        sidebar.ensureExpanded();

        waitUntilTrue(sidebar.getKanbanWork().isVisible());
        // The create-board item is absent for this user, yet the picker still lists one item and
        // its trigger is labelled "test".
        waitUntilFalse("Create board option is inside the dropdown", sidebar.isCreateBoardItemPresent());
        assertThat("Items count: 1", sidebar.getBoardPickerListSize(), is(1));

        waitUntilTrue("Board Picker trigger is present", sidebar.isBoardPickerTriggerVisible());
        waitUntilEquals("Correct board is selected", "test", sidebar.getBoardPickerTriggerLabel());
    }

    @Test
    public void testRapidBoardAsDefaultProjectPageWhenProjectHasBoards() {
        // Binding the result as a RapidBoardPage checks that the default page of a project with a
        // board is a board page.
        navigator.gotoProjectDefaultPage(PROJECT_WITH_SINGLE_BOARD_KEY).as(RapidBoardPage.class);
        final Sidebar sidebar = pageBinder.bind(Sidebar.class, PROJECT_WITH_SINGLE_BOARD_KEY);
        sidebar.ensureExpanded();
        waitUntilEquals("test", sidebar.getBoardPickerTriggerLabel());
        // Going to BLANK's default page must stay on a URL containing "projects/BLANK", because
        // that project has no board to open.
        ProjectDefaultPage summaryPage = navigator.gotoProjectDefaultPage(PROJECT_WITH_NO_BOARD_KEY);

        assertThat(summaryPage.getCurrentUrl(), containsString("projects/" + PROJECT_WITH_NO_BOARD_KEY));
    }

    /**
     * Board 3 is opened in the given project's context whatever key is passed, so the FULL and
     * EMPTY tests all land on the same board id.
     */
    private RapidBoardPage goToProject(String key) {
        return navigator.gotoRapidBoard(3l, key);
    }
}
