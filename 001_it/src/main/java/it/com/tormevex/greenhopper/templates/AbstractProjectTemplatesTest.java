/*
 * Provides shared helpers for browser-driven tests that create projects from templates and then
 * check what the server set up for them. A subclass first creates a project, either through the
 * project wizard or through the create-board dialog on the Manage Boards page. It then passes the
 * board id and project key to one of three specification checks. Each check chains private
 * assertions that read state in three ways: REST clients for board configuration and permission
 * schemes, backdoor calls for screen fields and the default assignee, and visits to admin pages
 * for issue type schemes and screen schemes. Two nested Hamcrest matchers supply the
 * column-to-status and permission-grant rules.
 */
package it.com.tormevex.greenhopper.templates;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.jira.pageobjects.components.menu.ProjectsMenu;
import com.atlassian.jira.pageobjects.pages.admin.issuetype.ManageIssueTypeSchemePage;
import com.atlassian.jira.pageobjects.pages.admin.issuetype.ViewIssueTypesPage;
import com.atlassian.jira.pageobjects.pages.admin.issuetype.screen.schemes.ViewIssueTypeScreenSchemesPage;
import com.atlassian.jira.pageobjects.project.add.AddProjectWizardProjectDetails;
import com.atlassian.jira.pageobjects.project.add.AddProjectWizardProjectTypeSelection;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.testkit.beans.PermissionGrantBean;
import com.atlassian.jira.testkit.beans.PermissionSchemeBean;
import com.atlassian.jira.testkit.client.ProjectControl;
import com.atlassian.jira.testkit.client.restclient.PermissionSchemeRestClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.dialog.CreateBoardDialog;
import com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType;
import com.atlassian.webdriver.greenhopper.page.ManageRapidViewsPage;
import com.atlassian.webdriver.greenhopper.page.ProjectDefaultPage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.google.common.base.Preconditions.checkState;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * Base class for tests that try and verify provisioning of project templates from Renaissance
 */
public class AbstractProjectTemplatesTest extends AbstractGreenHopperWebTest
{
    /**
     * Name expected, ignoring case, for a kanplan column; SimplifiedColumnMatcher also requires
     * such a column to have no mapped statuses.
     */
    private static final String KANPLAN_BACKLOG_NAME = "Backlog";

    /**
     * Field names that must appear on screen "10000" for a Scrum project; the Kanban list is the
     * same without "Sprint", and any extra fields on the screen are allowed.
     */
    private static final String[] scrumCustomFields = { "Epic Name", "Epic Link", "Sprint" };
    private static final String[] kanbanCustomFields = { "Epic Name", "Epic Link" };

    /**
     * Creates a new project with the specified template.
     * This method is able to create projects from templates other than those supported by
     * {@link #createProjectThroughManageBoards(String, String, String, com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType.ProjectTemplate)}
     *
     * The second parameter is the project key.
     * The first parameter is the project name
     */
    protected Long createProjectWithBoard(String projectName, String projectKey, CreateProjectDialogProjectType.ProjectTemplate template)
    {
        // The template's module key picks the project type in the wizard, and acceptAndConfirm
        // moves on to the details step where the name and key are entered.
        ProjectsMenu projectsMenu = navigator.bind(ProjectsMenu.class);
        AddProjectWizardProjectTypeSelection projectTypes = projectsMenu.open().createProject();
        AddProjectWizardProjectDetails projectDetails = projectTypes.selectByModuleCompleteKey(template.getModuleKey()).acceptAndConfirm();
        projectDetails.setName(projectName).setKey(projectKey).submitSuccess();
        // After submitting, the browser is expected to land on a board, so the returned id is
        // parsed from that page's URL; a template that does not redirect to a board fails at this
        // bind.
        RapidBoardPage rapidBoard = navigator.bind(RapidBoardPage.class);
        return rapidBoard.getBoardIdFromUrl();
    }

    /**
     * Creates a new project through the project wizard without waiting for a board.
     *
     * @param template the type of project to create
     */
    protected void createProjectWithoutBoard(String projectName, String projectKey, CreateProjectDialogProjectType.ProjectTemplate template)
    {
        // Runs the same wizard steps as createProjectWithBoard but does not expect to land on a
        // board.
        ProjectsMenu projectsMenu = navigator.bind(ProjectsMenu.class);
        AddProjectWizardProjectTypeSelection projectTypes = projectsMenu.open().createProject();
        AddProjectWizardProjectDetails projectDetails = projectTypes.selectByModuleCompleteKey(template.getModuleKey()).acceptAndConfirm();
        projectDetails.setName(projectName).setKey(projectKey).submitSuccess();

        // Confirm the project was created
        navigator.bind(ProjectDefaultPage.class, projectKey);
    }

    /**
     * Creates a new Kanban or Scrum project with a board using the Manage Boards screen, and returns the rapid board page
     *
     * @param projectName the project name
     * @param projectKey the project key
     * @param boardName the board name
     * @param projectType the type of project to create
     * @return the page of the created rapid board
     */
    protected RapidBoardPage createProjectThroughManageBoards(String projectName, String projectKey, String boardName, CreateProjectDialogProjectType.ProjectTemplate projectType)
    {
        // Guava's checkState throws IllegalStateException with this message when the basic
        // software development template is passed, before any navigation happens.
        checkState(projectType != CreateProjectDialogProjectType.ProjectTemplate.BASIC_SOFTWARE_DEVELOPMENT,
                "Template passed to this method should either be Scrum or Kanban");

        ManageRapidViewsPage page = navigator.gotoManageRapidViewsPage();
        CreateBoardDialog dialog = page.startCreateBoard();

        // The board type has to be chosen before the new project option and the naming step;
        // KANBAN and SCRUM are the only cases given a choice here.
        if (projectType == CreateProjectDialogProjectType.ProjectTemplate.KANBAN)
        {
            dialog.chooseKanban();
        }
        else if (projectType == CreateProjectDialogProjectType.ProjectTemplate.SCRUM)
        {
            dialog.chooseScrum();
        }

        // Chosen after the board type, so the dialog then asks for a project name and key;
        // boardName is not passed to the dialog.
        dialog.chooseNewProjectAndBoard();

        // enterProjectName returns the dialog, and complete() submits it and returns the board
        // page, from which callers read the board id.
        return dialog.enterProjectName(projectName, projectKey).complete();
    }

    /**
     * Creates a new Kanban or Scrum project with a board using the Manage Boards screen and a sample data, and returns the rapid board page
     *
     * @param projectName the project name
     * @param projectKey the project key
     * @param boardName the board name
     * @param projectType the type of project to create
     * @return the page of the created rapid board
     */
    protected RapidBoardPage createSampleProjectThroughManageBoards(String projectName, String projectKey, String boardName, CreateProjectDialogProjectType.ProjectTemplate projectType)
    {
        // Same guard as createProjectThroughManageBoards: only the basic software development
        // template is rejected, and nothing has been opened when it throws.
        checkState(projectType != CreateProjectDialogProjectType.ProjectTemplate.BASIC_SOFTWARE_DEVELOPMENT,
                "Template should either be Scrum or Kanban");

        ManageRapidViewsPage page = navigator.gotoManageRapidViewsPage();
        CreateBoardDialog dialog = page.startCreateBoard();

        if (projectType == CreateProjectDialogProjectType.ProjectTemplate.KANBAN)
        {
            // Unlike createProjectThroughManageBoards, the sample choices are followed directly by
            // naming, with no separate new-project step.
            dialog.chooseSampleKanban();
        }
        else if (projectType == CreateProjectDialogProjectType.ProjectTemplate.SCRUM)
        {
            dialog.chooseSampleScrum();
        }

        dialog.enterProjectName(projectName, projectKey);
        return dialog.complete();
    }

    /**
     * Logs in first, so later navigation and project creation run as an authenticated user.
     */
    protected void loginAndGoToManageRapidViews()
    {
        login();
        navigator.gotoManageRapidViewsPage();
    }

    /**
     * Kanban rules: for key "KP" the board must be named "KP board", and the issue type scheme
     * "KP: Kanban Issue Type Scheme" must default to Story. The board must use the simplified
     * workflow with one column per status, the Kanban screen scheme and Epic fields must exist,
     * the Default software scheme must be applied, and new issues must default to unassigned.
     */
    protected void assertProjectMatchesRenaissanceKanbanSpecification(Long boardId, String projectKey)
    {
        assertBoardWasCreatedWithDefaultName(boardId, projectKey);

        assertBoardIsUsingSimplifiedWorkflow(boardId);
        assertBoardColumnsMapExactlyToWorkflow(boardId);

        assertIssueTypeSchemeWasCreated(projectKey + ": Kanban Issue Type Scheme", "Story");
        assertIssueTypeScreenSchemeWasCreated(projectKey + ": Kanban Issue Type Screen Scheme");

        assertSoftwarePermissionSchemeWasAssociated(projectKey);
        assertCustomFieldsInScreen(CreateProjectDialogProjectType.ProjectTemplate.KANBAN);
        assertDefaultAssigneeIsUnassigned(projectKey);
    }

    /**
     * Same checks as the Kanban version, except the scheme names contain "Scrum" and the screen
     * must also hold the "Sprint" field.
     */
    protected void assertProjectMatchesRenaissanceScrumSpecification(Long boardId, String projectKey)
    {
        assertBoardWasCreatedWithDefaultName(boardId, projectKey);

        assertBoardIsUsingSimplifiedWorkflow(boardId);
        assertBoardColumnsMapExactlyToWorkflow(boardId);

        assertIssueTypeSchemeWasCreated(projectKey + ": Scrum Issue Type Scheme", "Story");
        assertIssueTypeScreenSchemeWasCreated(projectKey + ": Scrum Issue Type Screen Scheme");

        assertSoftwarePermissionSchemeWasAssociated(projectKey);
        assertCustomFieldsInScreen(CreateProjectDialogProjectType.ProjectTemplate.SCRUM);
        assertDefaultAssigneeIsUnassigned(projectKey);
    }

    /**
     * Takes no board id, so no board checks run; the default issue type expected is Bug, and
     * screen custom fields are not checked.
     */
    protected void assertProjectMatchesRenaissanceSoftwareDevelopmentSpecification(String projectKey)
    {
        assertIssueTypeSchemeWasCreated(projectKey + ": Software Development Issue Type Scheme", "Bug");
        assertIssueTypeScreenSchemeWasCreated(projectKey + ": Software Development Issue Type Screen Scheme");
        assertSoftwarePermissionSchemeWasAssociated(projectKey);
        assertDefaultAssigneeIsUnassigned(projectKey);
    }

    /**
     * Reads the board's edit model over REST; the expected name is the key followed by " board",
     * e.g. "SP board".
     */
    private void assertBoardWasCreatedWithDefaultName(Long boardId, String projectKey)
    {
        RapidViewConfigClient rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(boardId);

        assertThat("Board should use the default name", editModel.body.name, is(projectKey + " board"));
    }

    private void assertBoardIsUsingSimplifiedWorkflow(Long boardId)
    {
        RapidViewConfigClient rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(boardId);

        assertThat("Board should be using simplified workflow", editModel.body.rapidListConfig.workflow.usingSimplifiedWorkflow, is(true));
    }

    /**
     * Looks up the scheme by name on the admin page; a null default issue type skips both the
     * default check and the uniqueness count.
     */
    private void assertIssueTypeSchemeWasCreated(String issueTypeSchemeName, String defaultIssueType)
    {
        ManageIssueTypeSchemePage issueTypeSchemes = jira.visit(ManageIssueTypeSchemePage.class);
        ManageIssueTypeSchemePage.IssueTypeSchemeRow scheme = issueTypeSchemes.getSchemeForName(issueTypeSchemeName);

        assertThat("Expected scheme to exist with name: " + issueTypeSchemeName, scheme, notNullValue());

        if (defaultIssueType != null)
        {
            assertThat("Expected default issue type in scheme to be: " + defaultIssueType, scheme.getDefaultIssueType(), is(defaultIssueType));

            ViewIssueTypesPage issueTypesPage = jira.visit(ViewIssueTypesPage.class);
            List<ViewIssueTypesPage.IssueType> issueTypes = issueTypesPage.getIssueTypes();

            // Counts issue types whose name equals the default exactly (case-sensitive) across all
            // types, so a duplicate created during setup, e.g. a second "Story", gives 2 and
            // fails.
            int count = 0;
            for (ViewIssueTypesPage.IssueType issueType : issueTypes)
            {
                if (defaultIssueType.equals(issueType.getName()))
                {
                    count++;
                }
            }

            assertThat("Only one [" + defaultIssueType + "] issue type should exist", count, is(1));
        }
    }

    private void assertIssueTypeScreenSchemeWasCreated(String issueTypeSchemeName)
    {
        ViewIssueTypeScreenSchemesPage schemesPage = jira.visit(ViewIssueTypeScreenSchemesPage.class);
        Iterable<ViewIssueTypeScreenSchemesPage.IssueTypeScreenSchemeItem> issueTypeScreenSchemes = schemesPage.getIssueTypeScreenSchemes();
        // hasItem compares by equals against an item built from the expected name and an empty
        // string as its second argument.
        ViewIssueTypeScreenSchemesPage.IssueTypeScreenSchemeItem expected = new ViewIssueTypeScreenSchemesPage.IssueTypeScreenSchemeItem(issueTypeSchemeName, "");
        assertThat("Expected Issue type screen scheme with name " + issueTypeSchemeName, issueTypeScreenSchemes, hasItem(expected));
    }

    private void assertBoardColumnsMapExactlyToWorkflow(Long boardId)
    {
        RapidViewConfigClient rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(boardId);
        // assertOk fails the test unless the REST response is OK, then yields the body whose
        // column configuration is checked.
        final RapidListConfig rapidListConfig = assertOk(editModel).rapidListConfig;

        // Every workflow status must be placed in some column; any leftover status fails here
        // before the per-column check.
        assertThat("Workflow should not have any unmapped statuses", rapidListConfig.unmappedStatuses, empty());
        assertThat("Column names must match status", rapidListConfig.mappedColumns, everyItem(new SimplifiedColumnMatcher()));
    }

    private void assertSoftwarePermissionSchemeWasAssociated(String projectKey)
    {
        PermissionSchemeRestClient permissionClient = new PermissionSchemeRestClient(getEnvironmentData());
        PermissionSchemeBean scheme = permissionClient.getAssignedScheme(projectKey).body;
        // The assigned-scheme call is used only for its id; fetching again with permissions
        // expanded fills in the grant list that hasPermission inspects.
        scheme = permissionClient.getScheme(scheme.getId(), PermissionSchemeRestClient.Expand.permissions).body;

        assertThat("Expected project to be associated with the Default software scheme", scheme.getName(), is("Default software scheme"));
        assertThat("Expected permission scheme to have the View Dev Tools permission", scheme.getPermissions(), hasPermission(ProjectPermissions.VIEW_DEV_TOOLS));
    }

    private void assertCustomFieldsInScreen(CreateProjectDialogProjectType.ProjectTemplate projectType)
    {
        // hasItems ignores the order and any other fields on the screen
        List<String> fieldsInScreen = backdoor().screens().getScreen("10000").getFields();
        // Any template other than SCRUM, including basic software development, is checked against
        // the Kanban field list.
        if (projectType == CreateProjectDialogProjectType.ProjectTemplate.SCRUM)
        {
        assertThat("Expected the screen to have the correct custom fields:", fieldsInScreen, hasItems(scrumCustomFields));
        }
        else
        {
        assertThat("Expected the screen to have the correct custom fields:", fieldsInScreen, hasItems(kanbanCustomFields));
        }
    }

    private void assertDefaultAssigneeIsUnassigned(String projectKey)
    {
        ProjectControl.ProjectAssigneeType defaultAssignee = backdoor().project().getProjectDefaultAssignee(projectKey);
        // Holds only while unassigned issues are allowed; when they are disabled the manage-boards
        // test expects PROJECT_LEAD instead.
        assertThat("Expected the default assignee to be set to Unassigned", defaultAssignee, is(ProjectControl.ProjectAssigneeType.UNASSIGNED));
    }

    private PermissionMatcher hasPermission(ProjectPermissionKey permissionsKey)
    {
        return new PermissionMatcher(permissionsKey);
    }

    /**
     * A kanplan column passes only with zero statuses and the name Backlog, ignoring case. Any
     * other column passes only with exactly one status whose name matches, ignoring case: "In
     * Progress" with status "IN PROGRESS" passes, while a column with two statuses or none fails.
     */
    private static class SimplifiedColumnMatcher extends TypeSafeMatcher<RapidListConfig.Column>
    {
        @Override
        protected boolean matchesSafely(RapidListConfig.Column column)
        {
            if (column.isKanPlanColumn)
            {
                return column.mappedStatuses.size() == 0 && column.name.equalsIgnoreCase(KANPLAN_BACKLOG_NAME);
            }
            else
            {
                return column.mappedStatuses.size() == 1 && column.name.equalsIgnoreCase(column.mappedStatuses.get(0).getName());
            }
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("column name matches mapped status name");
        }
    }

    /**
     * Passes when at least one grant's permission string equals the key's permissionKey(); an
     * empty grant list fails.
     */
    private static class PermissionMatcher extends TypeSafeMatcher<List<PermissionGrantBean>>
    {
        private final ProjectPermissionKey permissionsKey;

        public PermissionMatcher(ProjectPermissionKey permissionsKey)
        {
            this.permissionsKey = permissionsKey;
        }

        @Override
        public void describeTo(Description description)
        {
            // Wording appears in the assertion failure message after "Expected:".
            description.appendText(" permission = '" + permissionsKey.permissionKey() + "'");
        }

        @Override
        protected boolean matchesSafely(List<PermissionGrantBean> item)
        {
            // Scans the grants in order and returns at the first match, so duplicate grants do not
            // matter.
            for (PermissionGrantBean permissionGrantBean : item)
            {
                if (permissionGrantBean.getPermission().equals(permissionsKey.permissionKey()))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
