/*
 * Web tests for the recent boards dropdown and the link from a board back to all boards. Before
 * each test two kanban boards, "Board 1" and "Board 2", are created in the full project over REST,
 * and after each test they are deleted. prepare binds the manage boards page object. One test
 * checks that the dropdown appears only after a board is visited; the other opens a board and
 * follows its link to the list of all boards.
 */
package it.com.tormevex.greenhopper.rapid.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.page.ManageRapidViewsPage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

@Restore ("test-data.zip")
public class RecentBoardsMenuTest extends AbstractGreenHopperWebTest
{
    @Inject
    private static RapidViewClient rapidViewClient;

    private ManageRapidViewsPage page;
    // Static but rebuilt before every test, so it only ever holds the boards of the running test.
    private static List<CreateResponse> rapidBoards;

    @BeforeClass
    public static void ensureLoggedOut()
    {
        logOut();
    }

    @Override
    public void prepare()
    {
        super.prepare();
        if (!pageTypeDetector.isManageBoardsPage())
        {
            navigator.gotoManageRapidViewsPage();
        }
        page = navigator.bind(ManageRapidViewsPage.class);
    }

    @Before
    public void prepareBoards()
    {
        // A new list each time means tearDownBoards deletes only the boards made for this test.
        rapidBoards = Lists.newArrayListWithExpectedSize(2);
        for (int i = 1; i <= 2; i++)
        {
            CreatePresetsRequest request = new CreatePresetsRequest()
                    .name("Board " + i)
                    .preset("kanban")
                    .projectId(DefaultDataSet.Projects.FULL_PROJECT_ID.toString());
            Response<CreateResponse> response = rapidViewClient.postCreateViewPresets(request);
            // Fails setup on a non-OK response; the returned board is recorded so teardown can
            // delete it by id.
            CreateResponse rapidView = ResponseStatusCodeMatcher.assertOk(response);
            rapidBoards.add(rapidView);
        }
    }

    @After
    public void tearDownBoards()
    {
        for (CreateResponse board : rapidBoards)
        {
            rapidViewClient.deleteView(board.id);
        }
    }

    @Test
    public void testRecentBoardsInGreenhopperMenu()
    {
        // Requires that the current user has not visited any board yet when the test starts.
        Assert.assertFalse("Initially there shouldn't be any recent boards present", page.hasRecentBoardsDropdown());

        // visit an existing board so that recent boards will be non empty
        final int visitedBoardIndex = 0;
        navigator.gotoRapidBoard(rapidBoards.get(visitedBoardIndex).id);
        // Visiting a board adds it to the recent boards; returning to manage boards gives a new
        // page object in which the dropdown is checked.
        page = navigator.gotoManageRapidViewsPage();

        Assert.assertTrue("After visiting a board it should be visible under recent boards", page.hasRecentBoardsDropdown());
    }

    @Test
    public void testGotoViewAllBoards()
    {
        RapidBoardPage boardPage = navigator.gotoRapidBoard(rapidBoards.get(0).id);
        // The link on the board page returns a manage boards page object, and isAt waits up to the
        // default timeout for that page to load.
        page = boardPage.gotoViewAllBoards();
        Assert.assertTrue(page.isAt().byDefaultTimeout());
    }
}
