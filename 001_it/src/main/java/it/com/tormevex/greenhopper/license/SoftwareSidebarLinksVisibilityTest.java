/*
 * Integration tests check which software project links appear in the project sidebar, depending on
 * the licence state and on which user is logged in. Each test sets a licence through an inherited
 * helper, logs in and runs one private scenario. The Kanban and Scrum scenarios wait for software
 * links to appear and for an exact ordered list of sidebar link ids. The other scenarios wait for
 * those links to stay hidden. The business scenario creates a project, a version and two boards
 * before checking, then deletes the project; the other scenarios expect projects FULL, EMPTY and
 * SCRUM and the default Scrum board to exist in the restored data.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.functest.greenhopper.rest.internal.client.VersionsClient;
import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.components.menu.JiraAuiDropdownMenu;
import com.atlassian.jira.pageobjects.pages.DashboardPage;
import com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar.SidebarMatchers;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.Sidebar;
import com.atlassian.webdriver.greenhopper.page.ProjectDefaultPage;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Test;
import org.openqa.selenium.By;

@RestoreOnce("test-data.zip")
public class SoftwareSidebarLinksVisibilityTest extends BaseJiraSoftwareLicenseTest {

    /**
     * Name and key used to create the business project; the key is also used to open its page and
     * to delete it again.
     */
    private static String BUSINESS_PROJECT_NAME = "Business Project";
    private static String BUSINESS_PROJECT_KEY = "BP";

    /**
     * Injected REST client, used only to add a version to the business project.
     */
    @Inject
    private VersionsClient versionsClient;

    @Test
    public void testSoftwareSidebarLinksVisibleToSoftwareUserIfSoftwareIsLicensed() {
        // A licensed software user should see both the Kanban set and the Scrum set of links; the
        // Kanban check runs first, on the SCRUM project's default page.
        setValidSoftwareLicense();
        login(Users.SOFTWARE);
        testValidKanbanCase();
        testValidScrumCase();
    }

    @Test
    public void testSoftwareSidebarLinksNotVisibleToNonSoftwareUserIfSoftwareIsLicensed() {
        setValidSoftwareLicense();
        // Software is licensed, but a core-only user must still not see software links.
        login(Users.CORE);
        testInvalidSoftwareProjectCase();
    }

    @Test
    public void testSoftwareSidebarLinksNotVisibleIfSoftwareIsUnlicensed() {
        setCoreOnlyLicense();
        // This user holds both roles, yet with a core-only licence the links must be hidden.
        login(Users.CORE_AND_SOFTWARE);
        testInvalidSoftwareProjectCase();
    }

    @Test
    public void testSoftwareSidebarLinksNotVisibleIfSoftwareLicenseExceeded() {
        setUserExceededSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        testInvalidSoftwareProjectCase();
    }

    @Test
    public void testSoftwareSidebarLinksNotVisibleIfSoftwareLicenseInvalid() {
        setInvalidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        testInvalidSoftwareProjectCase();
    }

    @Test
    public void testSoftwareSidebarLinksNotVisibleIfSoftwareLicenseExpired() {
        setExpiredSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        testInvalidSoftwareProjectCase();
    }

    @Test
    public void testSoftwareSidebarLinksNotVisibleForBusinessProject() {
        setValidSoftwareLicense();
        // Even a licensed software user must not see software links in a project created with the
        // "business" type argument.
        login(Users.SOFTWARE);
        testBusinessProjectCase();
    }

    /**
     * Starts from the dashboard and opens the Browse dropdown, bound by the ids browse_link and
     * browse_link-content, before visiting the FULL and EMPTY projects and waiting for every
     * software link to stay hidden.
     */
    private void testInvalidSoftwareProjectCase()
    {
        if (!jira.isAt(DashboardPage.class))
        {
            jira.gotoHomePage();
        }

        JiraAuiDropdownMenu jiraAuiDropdownMenu = jira.getPageBinder().bind(JiraAuiDropdownMenu.class,
                By.id("browse_link"), By.id("browse_link-content"));

        jiraAuiDropdownMenu.open();

        // In project FULL, the Kanban work link, the Releases link and the board picker trigger
        // must all stay hidden.
        Sidebar sidebar = jira.goTo(ProjectDefaultPage.class, "FULL").as(Sidebar.class, "FULL");

        Poller.waitUntilFalse(sidebar.getKanbanWork().isVisible());
        Poller.waitUntilFalse(sidebar.getReleases().isVisible());
        Poller.waitUntilFalse(sidebar.isBoardPickerTriggerVisible());

        sidebar = jira.goTo(ProjectDefaultPage.class, "EMPTY").as(Sidebar.class, "FULL");
        // In project EMPTY, the Plan and Work links must also stay hidden, along with Releases and
        // the board picker trigger.
        Poller.waitUntilFalse(sidebar.getPlan().isVisible());
        Poller.waitUntilFalse(sidebar.getWork().isVisible());
        Poller.waitUntilFalse(sidebar.getReleases().isVisible());
        Poller.waitUntilFalse(sidebar.isBoardPickerTriggerVisible());
    }

    /**
     * Same starting steps as the invalid case, but checks a project created just for this
     * scenario.
     */
    private void testBusinessProjectCase()
    {
        if (!jira.isAt(DashboardPage.class))
        {
            jira.gotoHomePage();
        }

        JiraAuiDropdownMenu jiraAuiDropdownMenu = jira.getPageBinder().bind(JiraAuiDropdownMenu.class,
                By.id("browse_link"), By.id("browse_link-content"));

        jiraAuiDropdownMenu.open();

        // The project must be created before navigating, because the page for key BP does not
        // exist until then.
        setupBusinessProject();
        final Sidebar sidebar = jira.goTo(ProjectDefaultPage.class, BUSINESS_PROJECT_KEY).as(Sidebar.class, "SCRUM");
        
        // Every software link is checked here, both the Scrum links (Plan, Work) and the Kanban
        // work link, because the project has both board types.
        Poller.waitUntilFalse(sidebar.getPlan().isVisible());
        Poller.waitUntilFalse(sidebar.getWork().isVisible());
        Poller.waitUntilFalse(sidebar.getKanbanWork().isVisible());
        Poller.waitUntilFalse(sidebar.getReleases().isVisible());
        Poller.waitUntilFalse(sidebar.isBoardPickerTriggerVisible());
        tearDownBusinessProject();
    }

    private void testValidKanbanCase()
    {
        // The SCRUM project's default page should show Kanban links: Kanban work, Releases and the
        // board picker, with Plan and Work hidden.
        final Sidebar sidebar = navigator.gotoProjectDefaultPage("SCRUM").as(Sidebar.class, "SCRUM");
        Poller.waitUntilTrue(sidebar.getKanbanWork().isVisible());
        Poller.waitUntilTrue(sidebar.getReleases().isVisible());
        Poller.waitUntilTrue(sidebar.isBoardPickerVisible());
        Poller.waitUntilFalse(sidebar.getPlan().isVisible());
        Poller.waitUntilFalse(sidebar.getWork().isVisible());
        // Matchers.contains needs the full list in exactly this order with nothing extra, so
        // adding, removing or reordering any sidebar link fails this wait.
        Poller.waitUntil(
            sidebar.getSidebar().getAllSidebarLinks(),
            Matchers.contains(
                    SidebarMatchers.linkWithID("com.pyxis.greenhopper.jira:project-sidebar-work-kanban"),
                    SidebarMatchers.linkWithID("com.atlassian.jira.jira-projects-plugin:release-page"),
                    SidebarMatchers.linkWithID("com.atlassian.jira.jira-projects-plugin:report-page"),
                    SidebarMatchers.linkWithID("com.atlassian.jira.jira-projects-issue-navigator:sidebar-issue-navigator"),
                    SidebarMatchers.linkWithID("com.atlassian.jira.jira-projects-plugin:components-page")
            )
        );
    }

    private void testValidScrumCase()
    {
        // Opening the Scrum board itself should switch the sidebar to Plan and Work, with the
        // Kanban work link hidden.
        final Sidebar sidebar = navigator.gotoRapidBoard(DefaultDataSet.SCRUM_BOARD_ID).getSidebar("SCRUM");
        Poller.waitUntilTrue(sidebar.getPlan().isVisible());
        Poller.waitUntilTrue(sidebar.getWork().isVisible());
        Poller.waitUntilTrue(sidebar.isBoardPickerVisible());
        Poller.waitUntilFalse(sidebar.getKanbanWork().isVisible());
        // The expected list is the Kanban list with its first entry replaced by the Scrum plan and
        // work links, again compared in exact order.
        Poller.waitUntil(
            sidebar.getSidebar().getAllSidebarLinks(),
            Matchers.contains(
                SidebarMatchers.linkWithID("com.pyxis.greenhopper.jira:project-sidebar-plan-scrum"),
                SidebarMatchers.linkWithID("com.pyxis.greenhopper.jira:project-sidebar-work-scrum"),
                SidebarMatchers.linkWithID("com.atlassian.jira.jira-projects-plugin:release-page"),
                SidebarMatchers.linkWithID("com.atlassian.jira.jira-projects-plugin:report-page"),
                SidebarMatchers.linkWithID("com.atlassian.jira.jira-projects-issue-navigator:sidebar-issue-navigator"),
                SidebarMatchers.linkWithID("com.atlassian.jira.jira-projects-plugin:components-page")
            )
        );
    }

    /**
     * Creates project BP owned by the software user with the "business" type argument, adds one
     * version so there is release data, then creates a Kanban board and a Scrum board as the same
     * user with the given JQL filters.
     */
    private void setupBusinessProject() {
        ProjectControl projectControl = new ProjectControl(getEnvironmentData());
        Long businessProjectId = projectControl.addProjectAndGetId(BUSINESS_PROJECT_NAME, BUSINESS_PROJECT_KEY, Users.SOFTWARE.getUsername(), "business");
        createNewVersionForBusinessProject(businessProjectId);
        createKanbanBoardAsUserWithJql(Users.SOFTWARE.getUsername(), "Kanban Board", "key = BPGB");
        createScrumBoardAsUserWithJql(Users.SOFTWARE.getUsername(), "Scrum Board", "project = BPGB");
    }

    /**
     * Posts a version with a name and description and no release date; the client's response is
     * not checked.
     */
    private void createNewVersionForBusinessProject(Long projectId) {
        final VersionModel versionModel = new VersionModel();
        versionModel.projectId = projectId;
        versionModel.name = "version name";
        versionModel.description = "version description";
        versionModel.releaseDate = null;
        versionsClient.postVersion(versionModel);
    }

    private void tearDownBusinessProject() {
        // Removes the business project by its key.
        ProjectControl projectControl = new ProjectControl(getEnvironmentData());
        projectControl.deleteProject(BUSINESS_PROJECT_KEY);
    }
}
