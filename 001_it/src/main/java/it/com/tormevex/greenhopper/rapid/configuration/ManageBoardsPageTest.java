/*
 * Integration web tests for the board management page. Before the class runs, 50 kanban boards
 * named "Board 1" to "Board 50" are created in the full project over REST and kept in a static
 * list; after all tests they are deleted the same way. Each test starts from a
 * ManageRapidViewsPage bound in prepare. The tests drive the create-board dialog, the recent
 * boards view, the text and type filters and pagination. assertBoardCreated checks a dialog-made
 * board over REST and then deletes it.
 */
package it.com.tormevex.greenhopper.rapid.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.AllRapidViewsModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.RapidViewListRowMatcher;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.CreateUser;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.component.rapid.management.RapidViewListRow;
import com.atlassian.webdriver.greenhopper.dialog.CreateBoardDialog;
import com.atlassian.webdriver.greenhopper.page.ManageRapidViewsPage;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.collection.IsIterableContainingInOrder;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class ManageBoardsPageTest extends AbstractGreenHopperWebTest
{
    // Static because the static class-level setup and teardown use it; the config client is only
    // used from instance code.
    @Inject
    private static RapidViewClient rapidViewClient;
    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    private ManageRapidViewsPage page;
    // Filled once for the class and read by several tests, which visit the board at index 0 and
    // look for names made from TEST_BOARD_NAME_PREFIX.
    private static List<CreateResponse> rapidBoards;

    // Fifty is exactly two pages of 25, which the last-page count in testBoardsShouldBePaginated
    // depends on.
    private static final int NUMBER_OF_BOARDS_CREATED = 50;
    private static final int BOARDS_PER_PAGE = 25;
    private static final String TEST_BOARD_NAME_PREFIX = "Board ";
    private static final String RECENT_BOARDS_USER = "recentboards";

    @BeforeClass
    public static void ensureLoggedOut()
    {
        logOut();
    }

    // Navigates only when the browser is not already on manage boards, but always binds a new page
    // object so each test starts with its own.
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

    @BeforeClass
    public static void prepareBoards()
    {
        rapidBoards = Lists.newArrayListWithExpectedSize(NUMBER_OF_BOARDS_CREATED);
        for (int i = 1; i <= NUMBER_OF_BOARDS_CREATED; i++)
        {
            // Gives names "Board 1" to "Board 50"; the pagination test expects "Board 3" at the
            // top of page 2.
            String boardName = TEST_BOARD_NAME_PREFIX + i;
            CreatePresetsRequest request = new CreatePresetsRequest()
                    .name(boardName)
                    .preset("kanban")
                    .projectId(DefaultDataSet.Projects.FULL_PROJECT_ID.toString());
            Response<CreateResponse> response = rapidViewClient.postCreateViewPresets(request);
            // assertOk checks the response status and returns the created board, so only boards
            // that the server accepted are recorded for teardown.
            CreateResponse rapidView = ResponseStatusCodeMatcher.assertOk(response);
            rapidBoards.add(rapidView);
        }
    }

    @AfterClass
    public static void tearDownBoards()
    {
        // Deletes only the boards recorded in setup; boards made through the dialog are removed by
        // assertBoardCreated.
        for (CreateResponse board : rapidBoards)
        {
            rapidViewClient.deleteView(board.id);
        }
    }

    @Test
    public void testCreateNewKanbanProjectAndBoard()
    {
        CreateBoardDialog dialog = page.startCreateBoard();

        dialog.chooseKanban();
        dialog.chooseNewProjectAndBoard();
        dialog.enterProjectName("Kanban Project", "KP");
        dialog.complete();

        // The dialog names the board "<key> board" and its filter "Filter for <key> board", so key
        // KP gives "KP board" and "Filter for KP board".
        assertBoardCreated("KP board", "Filter for KP board");
    }

    @Test
    public void testCreateNewScrumProjectAndBoard()
    {
        CreateBoardDialog dialog = page.startCreateBoard();

        dialog.chooseScrum();
        dialog.chooseNewProjectAndBoard();
        dialog.enterProjectName("Scrum Project", "SP");
        dialog.complete();

        assertBoardCreated("SP board", "Filter for SP board");
    }

    @Test
    @CreateUser(username = RECENT_BOARDS_USER, password = RECENT_BOARDS_USER, admin = true)
    public void testRecentBoardsShouldBeDisplayed()
    {
        // The visit history is kept per user, and the other tests of this class open boards as the
        // administrator, so this test starts as a user of its own that has opened no board yet.
        login(RECENT_BOARDS_USER);
        // Navigation returns a new page object, which replaces the one bound in prepare under the
        // earlier session.
        page = navigator.gotoManageRapidViewsPage();
        Assert.assertThat(page.hasRecentRapidViews(), CoreMatchers.is(false));

        // visit an existing board so that recent boards will be non empty
        final int visitedBoardIndex = 0;
        navigator.gotoRapidBoard(rapidBoards.get(visitedBoardIndex).id);
        page = navigator.gotoManageRapidViewsPage();

        Assert.assertThat(page.hasRecentRapidViews(), CoreMatchers.is(true));
        page.showRecentRapidViews();
        List<RapidViewListRow> rows = page.getRapidViewList().getRows();

        // contains with one matcher passes only when the list has exactly one row, so the recent
        // list must hold just "Board 1".
        Assert.assertThat(rows, IsIterableContainingInOrder.contains((Matcher) new RapidViewListRowMatcher(rapidBoards.get(visitedBoardIndex).name)));
    }

    @Test
    public void testManageBoardShouldDisplayAllBoardsByDefault()
    {
        final int visitedBoardIndex = 0;
        // Visiting a board creates recent boards, yet the page must still open on the all-boards
        // view.
        navigator.gotoRapidBoard(rapidBoards.get(visitedBoardIndex).id);
        page = navigator.gotoManageRapidViewsPage();

        Assert.assertThat(page.hasRecentRapidViews(), CoreMatchers.is(true));
        Assert.assertThat(page.isShowingAllBoards(), CoreMatchers.is(true));
    }

    @Test
    public void testBoardsShouldBeFilteredWhenChangingCriteria()
    {
        // Switches to all boards only when recent boards are shown, so the filters below work on
        // the full list.
        if (page.hasRecentRapidViews())
        {
            page.showAllRapidViews();
        }

        page.filterByText("asd");
        List<RapidViewListRow> rows = page.getRapidViewList().getRows();
        Assert.assertThat(rows, IsIterableContainingInOrder.contains((Matcher) new RapidViewListRowMatcher(DefaultDataSet.RapidViews.ASD.name)));

        page.filterByText("test");
        rows = page.getRapidViewList().getRows();
        Assert.assertThat(rows, IsIterableContainingInOrder.contains((Matcher) new RapidViewListRowMatcher(DefaultDataSet.RapidViews.TEST.name)));

        page.clearTextFilter();
        // With the text filter cleared and only scrum selected, ASD must be the only scrum board.
        page.toggleTypeFilter("scrum");
        rows = page.getRapidViewList().getRows();
        Assert.assertThat(rows, IsIterableContainingInOrder.contains((Matcher) new RapidViewListRowMatcher(DefaultDataSet.RapidViews.ASD.name)));

        // Adding kanban brings in the 50 created boards, so the list fills exactly one page of 25.
        page.toggleTypeFilter("kanban");
        rows = page.getRapidViewList().getRows();
        Assert.assertThat(rows, Matchers.<RapidViewListRow>hasSize(BOARDS_PER_PAGE));

        // Toggling kanban off leaves only scrum, and the ALL board's name then matches nothing, so
        // the type and text filters combine.
        page.toggleTypeFilter("kanban");
        page.filterByText(DefaultDataSet.RapidViews.ALL.name);
        Assert.assertThat(page.getRapidViewList().isEmpty(), CoreMatchers.is(true));
    }

    @Test
    public void testBoardsShouldBePaginated()
    {
        if (page.hasRecentRapidViews())
        {
            page.showAllRapidViews();
        }

        Assert.assertThat(page.hasPagination(), CoreMatchers.is(true));
        List<RapidViewListRow> rows = page.getRapidViewList().getRows();
        Assert.assertThat(rows, Matchers.<RapidViewListRow>hasSize(BOARDS_PER_PAGE));

        // ALL must sort first on page 1.
        Assert.assertThat(rows.get(0), (Matcher) new RapidViewListRowMatcher(DefaultDataSet.RapidViews.ALL.name));

        page.goToPage(2);
        rows = page.getRapidViewList().getRows();
        Assert.assertThat(rows, Matchers.<RapidViewListRow>hasSize(BOARDS_PER_PAGE));
        Assert.assertThat(rows.get(0), (Matcher) new RapidViewListRowMatcher(TEST_BOARD_NAME_PREFIX + 3));

        // Because 50 boards fill two pages exactly, the last page holds as many rows as the data
        // set has boards; with 3 data set boards, 50 + 3 - 50 = 3.
        int boardsOnLastPage = NUMBER_OF_BOARDS_CREATED + DefaultDataSet.RAPID_VIEW_IDS.length - BOARDS_PER_PAGE*2;
        page.goToPage(3);
        rows = page.getRapidViewList().getRows();
        Assert.assertThat(rows, Matchers.<RapidViewListRow>hasSize(boardsOnLastPage));
    }

    // Finds the first board with exactly this name in the REST list of all views, fails if there
    // is none, then checks that the admin can edit it without an owner warning and that its saved
    // filter has the expected name.
    private void assertBoardCreated(String newViewName, String filterName)
    {
        RapidView newView = null;
        try
        {
            Response<AllRapidViewsModel> allViewResult = rapidViewClient.getAllViews();
            Assert.assertThat(allViewResult.body, CoreMatchers.notNullValue());

            final List<RapidView> allViews = allViewResult.body.views;
            for (RapidView view : allViews)
            {
                if (view.name.equals(newViewName))
                {
                    newView = view;
                    break;
                }
            }

            // Assert.fail throws, so newView is not null past this point.
            if (newView == null)
            {
                Assert.fail(String.format("Could not find newly created view '%s' in list of all views", newViewName));
            }

            Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(newView.id);
            Assert.assertEquals("Admin should be able to edit", true, editModel.body.canEdit);
            Assert.assertEquals("Admin should not need a warning", false, editModel.body.warnBeforeEditingOwner);

            Assert.assertEquals("Wrong saved filter", filterName, editModel.body.filterConfig.name);
        }
        finally
        {
            // newView stays null when the lookup failed; otherwise the board is deleted even if an
            // assertion failed, keeping the board count that pagination depends on.
            if (newView != null)
            {
                rapidViewClient.deleteView(newView.id);
            }
        }

    }
}
