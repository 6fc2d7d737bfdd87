/*
 * Runs the Manage Boards creation helpers for Kanban and Scrum, with and without sample data, and
 * checks each result against the matching specification from the base class. Each test restores an
 * instance dump first and uses its own project key, so the expected scheme and board names (e.g.
 * "SKP board") do not clash. Two tests cover other cases: how the default assignee changes when
 * unassigned issues are disallowed, and whether creation works on an empty instance.
 */
package it.com.tormevex.greenhopper.templates;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.ProjectControl;
import com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

public class CreateProjectThroughManageBoardsTest extends AbstractProjectTemplatesTest
{
    @Restore("test-data.zip")
    @Test
    public void testCreateNewKanbanProjectAndBoard()
    {
        String projectKey = "KP";
        RapidBoardPage boardPage = createProjectThroughManageBoards("Kanban Project", projectKey, "Kanban Board", CreateProjectDialogProjectType.ProjectTemplate.KANBAN);
        Long boardId = boardPage.getBoardIdFromUrl();
        assertProjectMatchesRenaissanceKanbanSpecification(boardId, projectKey);
    }

    @Restore("test-data.zip")
    @Test
    public void testCreateNewScrumProjectAndBoard()
    {
        String projectKey = "SP";
        RapidBoardPage boardPage = createProjectThroughManageBoards("Scrum Project", projectKey, "Scrum Board", CreateProjectDialogProjectType.ProjectTemplate.SCRUM);

        Long boardId = boardPage.getBoardIdFromUrl();
        assertProjectMatchesRenaissanceScrumSpecification(boardId, projectKey);
    }

    @Restore("test-data.zip")
    @Test
    public void testCreateSampleKanbanProjectAndBoard()
    {
        String projectKey = "SKP";
        // Sample projects must meet the same Kanban specification as plain ones; boardName is
        // passed but not used by the helper.
        RapidBoardPage boardPage = createSampleProjectThroughManageBoards("Sample Kanban Project", projectKey, "Kanban Board", CreateProjectDialogProjectType.ProjectTemplate.KANBAN);
        Long boardId = boardPage.getBoardIdFromUrl();
        assertProjectMatchesRenaissanceKanbanSpecification(boardId, projectKey);
    }

    @Restore("test-data.zip")
    @Test
    public void testCreateSampleScrumProjectAndBoard()
    {
        String projectKey = "SSP";
        RapidBoardPage boardPage = createSampleProjectThroughManageBoards("Sample Scrum Project", projectKey, "Scrum Board", CreateProjectDialogProjectType.ProjectTemplate.SCRUM);

        Long boardId = boardPage.getBoardIdFromUrl();
        assertProjectMatchesRenaissanceScrumSpecification(boardId, projectKey);
    }

    @Restore("test-data.zip")
    @Test
    public void testCreatedProjectUsesProjectLeadAsDefaultAssigneeIfUnassignedIssuesIsDisabled()
    {
        // Must run before creation so provisioning sees the setting; the full specification is not
        // used here because its unassigned-assignee check would then fail.
        backdoor().generalConfiguration().disallowUnassignedIssues();
        String projectKey = "UIP";
        createProjectThroughManageBoards("Scrum Project", projectKey, "Scrum Board", CreateProjectDialogProjectType.ProjectTemplate.SCRUM);

        // Read through the backdoor by key, since only the assignee setting is under test.
        ProjectControl.ProjectAssigneeType defaultAssignee = backdoor().project().getProjectDefaultAssignee(projectKey);
        assertThat("Expected the default assignee to be set to Project Lead if " +
                        "Unassigned issues are disabled.",
                defaultAssignee, is(ProjectControl.ProjectAssigneeType.PROJECT_LEAD));
    }

    /**
     * Restores renaissance-empty-data.zip instead of test-data.zip, then runs the same Scrum flow
     * and checks as testCreateNewScrumProjectAndBoard.
     */
    @Restore("renaissance-empty-data.zip")
    @Test
    public void testCreateThroughManageBoardsWorksInEmptyInstance()
    {
        String projectKey = "SP";
        RapidBoardPage boardPage = createProjectThroughManageBoards("Scrum Project", projectKey, "Scrum Board", CreateProjectDialogProjectType.ProjectTemplate.SCRUM);

        Long boardId = boardPage.getBoardIdFromUrl();
        assertProjectMatchesRenaissanceScrumSpecification(boardId, projectKey);
    }
}
