/*
 * Verifies the outcome of creating a project from each of three templates (basic software
 * development, Kanban and Scrum), first on the regular test data and then on a blank data set.
 * Each test logs in and opens the board management page, then creates project TP through an
 * inherited helper. It hands the key to a matching specification check, together with the new
 * board's id for the two board templates. Basic software development is created without a board,
 * so its checks take only the key.
 */
package it.com.tormevex.greenhopper.templates;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.pageobjects.DelayedBinder;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.google.inject.Inject;

import org.junit.Test;

import static com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType.ProjectTemplate.BASIC_SOFTWARE_DEVELOPMENT;
import static com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType.ProjectTemplate.KANBAN;
import static com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType.ProjectTemplate.SCRUM;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

public class ProjectTemplatesRenaissanceTest extends AbstractProjectTemplatesTest {

    /**
     * Injected binder used only to check which page the browser lands on after the Kanban project
     * is created.
     */
    @Inject
    private PageBinder pageBinder;

    private final static String projectKey = "TP";
    private final static String projectName = "Test Project";

    /**
     * Every test restores its own data set first, which lets all six reuse the same key and name.
     */
    @Test
    @Restore("test-data.zip")
    public void testBasicSoftwareDevelopmentTemplate() {
        loginAndGoToManageRapidViews();
        createProjectWithoutBoard(projectName, projectKey, BASIC_SOFTWARE_DEVELOPMENT);
        assertProjectMatchesRenaissanceSoftwareDevelopmentSpecification(projectKey);
    }

    @Test
    @Restore("test-data.zip")
    public void testKanbanProjectTemplate() {
        loginAndGoToManageRapidViews();
        // Opens report mode on the data set's Scrum board before creating the project, so the
        // redirect check below shows that the browser moved from that page to Kanban work mode.
        goToReportMode(DefaultDataSet.SCRUM_BOARD_ID);
        final Long boardId = createProjectWithBoard(projectName, projectKey, KANBAN);
        // A delayed bind does not fail at once; canBind reports whether the work mode page can be
        // bound now, and the assertion requires that it can.
        final DelayedBinder<WorkMode> workModeDelayedBinder = pageBinder.delayedBind(WorkMode.class);
        assertThat("Should be redirected to kanban's work mode ", workModeDelayedBinder.canBind(), is(true));
        assertProjectMatchesRenaissanceKanbanSpecification(boardId, projectKey);
    }

    @Test
    @Restore("test-data.zip")
    public void testScrumProjectTemplate() {
        loginAndGoToManageRapidViews();
        final Long boardId = createProjectWithBoard(projectName, projectKey, SCRUM);
        assertProjectMatchesRenaissanceScrumSpecification(boardId, projectKey);
    }

    @Test
    @Restore("renaissance-empty-data.zip")
    public void testBasicSoftwareDevelopmentTemplateInBlankInstance() {
        loginAndGoToManageRapidViews();
        createProjectWithoutBoard(projectName, projectKey, BASIC_SOFTWARE_DEVELOPMENT);
        assertProjectMatchesRenaissanceSoftwareDevelopmentSpecification(projectKey);
    }

    @Test
    @Restore("renaissance-empty-data.zip")
    public void testKanbanProjectTemplateInBlankInstance() {
        // Unlike the Kanban test on regular data, this one skips the report-mode step and the
        // redirect check.
        loginAndGoToManageRapidViews();
        final Long boardId = createProjectWithBoard(projectName, projectKey, KANBAN);
        assertProjectMatchesRenaissanceKanbanSpecification(boardId, projectKey);
    }

    @Test
    @Restore("renaissance-empty-data.zip")
    public void testScrumProjectTemplateInBlankInstance() {
        loginAndGoToManageRapidViews();
        final Long boardId = createProjectWithBoard(projectName, projectKey, SCRUM);
        assertProjectMatchesRenaissanceScrumSpecification(boardId, projectKey);
    }
}
