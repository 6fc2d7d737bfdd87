/*
 * Creates software projects through the backdoor and adds versions and scrum or kanban boards to
 * them through REST clients. Each created project is recorded so that cleanup() can later delete
 * its board and the project. The board methods fill in rapidView and preset on the
 * CreatedProjectAndBoard they are given and return that same object. cleanup() therefore sees a
 * board only when it was made on a project this helper created. Versions are not recorded.
 */
package it.com.tormevex.greenhopper.sidebar;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.testkit.client.restclient.Version;
import com.atlassian.jira.testkit.client.restclient.VersionClient;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;

/**
 * Creates the projects, versions and boards of the sidebar acceptance tests, and deletes them all
 * at the end.
 */
public class SidebarAcceptanceTestHelper
{
    private static final String SOFTWARE_PROJECT_TYPE = "software";

    private final Backdoor backdoor;
    private final JIRAEnvironmentData environmentData;
    private final RapidViewClient rapidViewClient;
    /**
     * Projects in creation order; the board methods change these objects in place rather than
     * adding new ones.
     */
    private final List<CreatedProjectAndBoard> created = new ArrayList<>();
    private int projectCount;

    @Inject
    public SidebarAcceptanceTestHelper(Backdoor backdoor, JIRAEnvironmentData environmentData, RapidViewClient rapidViewClient)
    {
        this.backdoor = backdoor;
        this.environmentData = environmentData;
        this.rapidViewClient = rapidViewClient;
    }

    /** A software project with no board, keyed by the prefix and a running number. */
    public CreatedProjectAndBoard createProjectWithoutBoardForRenaissanceDisabled(String keyPrefix)
    {
        // The key is the prefix, then the running count, then the clock's milliseconds modulo 1000
        // with no zero padding. For example, prefix "SB", third project, a clock reading ending in
        // 123 gives "SB3123".
        final String key = keyPrefix + (++projectCount) + (System.currentTimeMillis() % 1000);
        final CreatedProjectAndBoard projectAndBoard = new CreatedProjectAndBoard();
        projectAndBoard.project = new CreatedProjectAndBoard.ProjectTemplate();
        projectAndBoard.project.key = key;
        projectAndBoard.project.name = "Sidebar project " + key;
        // The id stored here is what createBoard later sends as the board's project id.
        projectAndBoard.project.id = backdoor.project().addProject(projectAndBoard.project.name, key,
                environmentData.getAdminUsername(), SOFTWARE_PROJECT_TYPE);
        created.add(projectAndBoard);
        return projectAndBoard;
    }

    public Version createProjectVersion(String name, CreatedProjectAndBoard projectAndBoard)
    {
        // Made for the project's key and not recorded, so cleanup() leaves it alone.
        return new VersionClient(environmentData).create(new Version().name(name).project(projectAndBoard.project.key));
    }

    public CreatedProjectAndBoard createScrumBoardForProject(CreatedProjectAndBoard projectAndBoard)
    {
        return createBoard(projectAndBoard, "scrum");
    }

    public CreatedProjectAndBoard createKanbanBoardForProject(CreatedProjectAndBoard projectAndBoard)
    {
        return createBoard(projectAndBoard, "kanban");
    }

    /** Deletes every board and project this helper made. */
    public void cleanup()
    {
        for (CreatedProjectAndBoard projectAndBoard : created)
        {
            // A recorded project has rapidView only after a board method ran on it; its board is
            // deleted before the project.
            if (projectAndBoard.rapidView != null)
            {
                rapidViewClient.deleteView(projectAndBoard.rapidView.id);
            }
            backdoor.project().deleteProject(projectAndBoard.project.key);
        }
        // Clearing stops a second cleanup() from deleting the same projects again.
        created.clear();
    }

    private CreatedProjectAndBoard createBoard(CreatedProjectAndBoard projectAndBoard, String preset)
    {
        // assertOk yields the created board from the response. The board is named after the
        // project key, e.g. "SB3123 board".
        final CreateResponse board = assertOk(rapidViewClient.postCreateViewPresets(new CreatePresetsRequest()
                .name(projectAndBoard.project.key + " board")
                .projectId(String.valueOf(projectAndBoard.project.id))
                .preset(preset)));
        projectAndBoard.rapidView = new CreatedProjectAndBoard.RapidViewTemplate();
        projectAndBoard.rapidView.id = board.id;
        projectAndBoard.rapidView.name = board.name;
        projectAndBoard.preset = preset;
        return projectAndBoard;
    }
}
