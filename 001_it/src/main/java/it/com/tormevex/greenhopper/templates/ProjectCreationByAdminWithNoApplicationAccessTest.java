/*
 * Checks that a member of the administrators group who has no application access can still create
 * Kanban and Scrum projects through the project wizard, and that each creation also produces a
 * board. A one-time class setup builds that user through the backdoor. Each test then logs in as
 * that user and drives the create-project UI with a template. It verifies the result twice: the
 * project through the view-projects page and the board through the boards REST client. Both tests
 * depend on the user and group state left by that single setup.
 */
package it.com.tormevex.greenhopper.templates;

import com.atlassian.functest.greenhopper.UserController;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.AllRapidViewsModel;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.functest.framework.backdoor.ApplicationRoleControl;
import com.atlassian.jira.pageobjects.components.menu.ProjectsMenu;
import com.atlassian.jira.pageobjects.project.ViewProjectsPage;
import com.atlassian.jira.pageobjects.project.add.AddProjectWizardProjectDetails;
import com.atlassian.jira.pageobjects.project.add.AddProjectWizardProjectTypeSelection;
import com.atlassian.jira.testkit.client.UsersAndGroupsControl;
import com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType.ProjectTemplate.KANBAN;
import static com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType.ProjectTemplate.SCRUM;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.beans.HasPropertyWithValue.hasProperty;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.junit.Assert.assertThat;

/**
 * Both tests run against this one data set, so they use different project names and keys, KP and
 * SP, to avoid creating the same project twice.
 */
@RestoreOnce("test-data.zip")
public class ProjectCreationByAdminWithNoApplicationAccessTest extends AbstractGreenHopperWebTest {

    private static final String ADMIN_WITH_NO_APP_ACCESS = "admin-with-no-app-access";
    private static final String JIRA_ADMINISTRATORS_GROUP = "jira-administrators";
    private static final String JIRA_SOFTWARE_USERS_GROUP = "jira-software-users";
    private static final String JIRA_USERS_GROUP = "jira-users";
    private static final String KANBAN_PROJECT_NAME = "Kanban project";
    private static final String KANBAN_PROJECT_KEY = "KP";
    private static final String SCRUM_PROJECT_NAME = "Scrum project";
    private static final String SCRUM_PROJECT_KEY = "SP";

    /**
     * Filled by injection and used only to list every board when checking that the template
     * created one.
     */
    @Inject
    private RapidViewClient rapidViewClient;

    @BeforeClass
    public static void createAdminWithNoApplicationAccess() {
        UsersAndGroupsControl usersAndGroupsControl = backdoor().usersAndGroups();
        usersAndGroupsControl.addUser(ADMIN_WITH_NO_APP_ACCESS);
        usersAndGroupsControl.addUserToGroup(ADMIN_WITH_NO_APP_ACCESS, JIRA_ADMINISTRATORS_GROUP);

        if (usersAndGroupsControl.isUserInGroup(ADMIN_WITH_NO_APP_ACCESS, JIRA_SOFTWARE_USERS_GROUP)) {
            usersAndGroupsControl.removeUserFromGroup(ADMIN_WITH_NO_APP_ACCESS, JIRA_SOFTWARE_USERS_GROUP);
        }

        if (usersAndGroupsControl.isUserInGroup(ADMIN_WITH_NO_APP_ACCESS, JIRA_USERS_GROUP)) {
            usersAndGroupsControl.removeUserFromGroup(ADMIN_WITH_NO_APP_ACCESS, JIRA_USERS_GROUP);
        }

        final ApplicationRoleControl applicationRoleControl = new ApplicationRoleControl(getEnvironmentData());
        final UserController userController = new UserController(getEnvironmentData());
        // Iterates the keys of the roles map the instance reports rather than a fixed list, so new
        // roles are covered too; with an empty map nothing is removed.
        for (String application : applicationRoleControl.getRolesMap().keySet()) {
            userController.removeApplicationAccessFromGroup(JIRA_ADMINISTRATORS_GROUP, application);
        }
    }

    @Test
    public void shouldBeAbleToCreateKanbanProject() {
        login(ADMIN_WITH_NO_APP_ACCESS);

        createProjectFromTemplate(KANBAN, KANBAN_PROJECT_NAME, KANBAN_PROJECT_KEY);

        assertProjectWasCreated(KANBAN_PROJECT_KEY);
        // The board is expected to be named after the project key; for example, key KP gives the
        // board name "KP board".
        assertBoardWasCreated(KANBAN_PROJECT_KEY + " board");
    }

    @Test
    public void shouldBeAbleToCreateScrumProject() {
        login(ADMIN_WITH_NO_APP_ACCESS);

        createProjectFromTemplate(SCRUM, SCRUM_PROJECT_NAME, SCRUM_PROJECT_KEY);

        assertProjectWasCreated(SCRUM_PROJECT_KEY);
        assertBoardWasCreated(SCRUM_PROJECT_KEY + " board");
    }

    /**
     * Starts from the admin home page so the projects menu is present to bind. The wizard then
     * picks the template by its module key, confirms the choice, fills in the name and key, and
     * submits, with submitSuccess expecting the creation to go through.
     */
    private void createProjectFromTemplate(final CreateProjectDialogProjectType.ProjectTemplate projectTemplate, final String projectName, final String projectKey) {
        jira.goToAdminHomePage();
        final ProjectsMenu projectsMenu = navigator.bind(ProjectsMenu.class);
        final AddProjectWizardProjectTypeSelection projectTypes = projectsMenu.open().createProject();
        final AddProjectWizardProjectDetails projectDetails = projectTypes.selectByModuleCompleteKey(projectTemplate.getModuleKey()).acceptAndConfirm();
        projectDetails.setName(projectName)
                .setKey(projectKey)
                .submitSuccess();
    }

    private void assertProjectWasCreated(final String projectKey) {
        final ViewProjectsPage viewProjectsPage = jira.goTo(ViewProjectsPage.class);

        // A project missing from the listing yields null here, which fails the assertion.
        assertThat(viewProjectsPage.findProject(projectKey), notNullValue());
    }

    private void assertBoardWasCreated(final String boardName) {
        // Fetches every board over REST and passes if any one of them has exactly this name;
        // boards with other names are ignored.
        final AllRapidViewsModel allRapidViewsModel = rapidViewClient.getAllViews().body;
        assertThat(allRapidViewsModel.views, hasItem(hasProperty("name", equalTo(boardName))));
    }

}
