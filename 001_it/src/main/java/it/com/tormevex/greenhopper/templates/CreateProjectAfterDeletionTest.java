/*
 * Checks that a project key can be reused once its project is deleted. A Kanban project named
 * "Test Project" with key TP is created through the wizard and deleted through the backdoor, then
 * a second project with the same name and key is created and its board opened. The instance is
 * restored from test-data.zip first, so the key is free at the start.
 */
package it.com.tormevex.greenhopper.templates;

import com.atlassian.functest.greenhopper.RetryFlakeyTest;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.webdriver.greenhopper.dialog.createproject.CreateProjectDialogProjectType;

import org.junit.Test;

@Restore("test-data.zip")
public class CreateProjectAfterDeletionTest extends AbstractProjectTemplatesTest
{
    private static final String projectKey = "TP";
    private static final String projectName = "Test Project";

    @RetryFlakeyTest
    @Test
    public void testBoardAndProjectCanBeCreatedAfterDeletingProjectWithSameKey()
    {
        loginAndGoToManageRapidViews();
        createProjectWithBoard("Test Project", "TP", CreateProjectDialogProjectType.ProjectTemplate.KANBAN);
        // Deleting through the backdoor leaves the browser session as it was, so the next wizard
        // run starts from the current page.
        backdoor().project().deleteProject("TP");

        assertCreatingASecondProjectCreatesABoard();
    }

    private void assertCreatingASecondProjectCreatesABoard()
    {
        // Fails at the board bind if re-creation does not redirect to a board; opening the board
        // by id then checks that the new board exists.
        Long boardId = createProjectWithBoard("Test Project", "TP", CreateProjectDialogProjectType.ProjectTemplate.KANBAN);
        navigator.gotoRapidBoard(boardId);
    }
}
