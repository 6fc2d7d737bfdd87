package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import javax.inject.Inject;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;

/**
 * Base of the scrum work mode acceptance tests: one scrum project ("SCM") with the preset's sample
 * data (an active sprint whose issues start in To Do) and its board, made once per class and
 * deleted after it. Each test starts on the board's work mode.
 */
public abstract class AbstractScrumWorkModeODAcceptanceTest extends AbstractAcceptanceTest
{
    @Inject
    private static WelcomeClient welcomeClient;

    @Inject
    private static RapidViewClient rapidViewClient;

    @Inject
    protected GlobalMessageHandler globalMessageHandler;

    protected RapidBoardPage board;

    private static CreatedProjectAndBoard createdProjectAndBoard;

    @BeforeClass
    public static void setupScrumProject()
    {
        // The key is fixed. A project "SCM" left from an earlier run, or made by another class on
        // the same instance, makes this creation fail.
        final WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("SCM")
                .withProjectName("Scrum Project")
                .withPreset("scrum")
                .withLead("admin")
                .withSampleData(true)
                .build();
        // When the creation is not OK, setup fails and createdProjectAndBoard stays null.
        createdProjectAndBoard = assertOk(welcomeClient.putCreateProject(request));
    }

    @AfterClass
    public static void deleteScrumProject()
    {
        // Null when setup failed. Cleanup is then skipped rather than throwing over the original
        // failure.
        if (createdProjectAndBoard != null)
        {
            // The board goes first, then its project.
            rapidViewClient.deleteView(createdProjectAndBoard.rapidView.id);
            backdoor.project().deleteProject(createdProjectAndBoard.project.key);
        }
    }

    @Override
    public void prepare()
    {
        super.prepare();
        // Depends on setupScrumProject having succeeded, since it reads the created board's name
        // and id.
        prepareWorkMode(createdProjectAndBoard.rapidView.name, createdProjectAndBoard.rapidView.id);
        // Bound only after work mode is prepared, so it binds to the page that is shown.
        board = navigator.bind(RapidBoardPage.class);
    }
}
