/*
 * Integration tests for the board-list REST endpoints, run against server data restored from
 * test-data.zip. Before each test, prepare builds three clients from the environment data, and the
 * tests and helpers share them. testGetList and testGetListWithQuery check that boards come back
 * in case-insensitive name order and that a name query grows by one after a copy.
 * testGetProjectBoards creates saved filters through the backdoor and Kanban boards on them, then
 * checks which per-project lists include each board, including as the user "abcd".
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ManageRapidViewsClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEntries;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViews;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.RapidViewMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.ListIterator;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The exact counts and board ids asserted below, such as two boards for project EMPTY, depend on
 * the data this archive restores.
 */
@Restore ("test-data.zip")
public class RapidViewListResourceTest extends AbstractGreenHopperRestTest
{
    private ManageRapidViewsClient manageRapidViewsClient;
    private RapidBoardClient rapidBoardClient;
    private RapidViewClient rapidViewClient;

    @Override
    @Before
    public void prepare()
    {
        // Runs the inherited setup first, then builds a fresh set of clients for each test from
        // the environment data.
        super.prepare();
        manageRapidViewsClient = new ManageRapidViewsClient(getEnvironmentData());
        rapidBoardClient = new RapidBoardClient(getEnvironmentData());
        rapidViewClient = new RapidViewClient(getEnvironmentData());
    }

    @Test
    public void testGetList() throws Exception
    {
        RapidViews list = manageRapidViewsClient.getList().body;

        assertThat(list.views, notNullValue());

        com.atlassian.functest.greenhopper.rest.internal.model.board.RapidViews selectorData =
                rapidBoardClient.getSelectorData().body;

        // Both endpoints are expected to return the same set of boards for the same user, so only
        // their sizes are compared here.
        assertEquals("Did not get the same number of views from ManageRapidViewsClient and RapidBoardClient",
                selectorData.rapidViews.size(), list.views.size());

        // An empty selector list would make get(0) throw before any ordering check runs.
        RapidView previous = selectorData.rapidViews.get(0);

        // Starts at index 1 so each board is compared with the one before it.
        for (ListIterator<RapidView> rapidViewListIterator = selectorData.rapidViews.listIterator(1); rapidViewListIterator.hasNext(); )
        {
            RapidView next = rapidViewListIterator.next();
            // The comparison is on lower-cased names, so "alpha" then "Beta" passes, because
            // "beta" sorts after "alpha". The >= 0 also lets two boards share a name.
            assertTrue(next.name.toLowerCase().compareTo(previous.name.toLowerCase()) >= 0);
            previous = next;
        }
    }

    @Test
    public void testGetListWithQuery() throws Exception
    {
        RapidViews fullList = manageRapidViewsClient.getList().body;
        assertThat("Should have found some views", fullList.views, notNullValue());
        // Must be non-empty because the first view is read next and used as the query term.
        assertFalse("Should have found some views", fullList.views.isEmpty());

        //sanity check: check that it's sorted properly.
        RapidViews.RapidView firstView = fullList.views.get(0);
        // The first board's name becomes the search term, so the query is sure to match at least
        // that board.
        String firstViewName = firstView.name;
        RapidViews.RapidView previous = fullList.views.get(0);

        for (ListIterator<RapidViews.RapidView> rapidViewListIterator = fullList.views.listIterator(1); rapidViewListIterator.hasNext(); )
        {
            RapidViews.RapidView next = rapidViewListIterator.next();
            assertTrue(next.name.toLowerCase().compareTo(previous.name.toLowerCase()) >= 0);
            previous = next;
        }

        RapidViews queryList = manageRapidViewsClient.getListWithQuery(firstViewName).body;
        assertThat("Should have found at least one view with name'" + firstViewName + "'", queryList.views, notNullValue());

        int firstQueryResults = queryList.views.size();
        // More than one board may match, for example when other names contain this one, so only a
        // lower bound is checked.
        assertTrue("Should have found at least one view with name'" + firstViewName + "'", firstQueryResults >= 1);

        //make sure that there are at least 2 views with the same name
        Response<RapidView> copyResult = rapidViewClient.putCopyView(firstView.id);
        // The copy must succeed, or the count comparison below would fail for an unrelated reason.
        assertOk(copyResult);

        queryList = manageRapidViewsClient.getListWithQuery(firstViewName).body;
        assertThat("Should have found at least one view with name'" + firstViewName + "'", queryList.views, notNullValue());

        int secondQueryResults = queryList.views.size();
        // The copy is expected to match the same query, so the count grows by exactly one, for
        // example from 1 to 2.
        assertEquals("Did not find the right number of views", firstQueryResults + 1, secondQueryResults);
    }

    @Test
    public void testGetProjectBoards()
    {
        // In the restored data, project EMPTY lists exactly two boards: TEST and ASD.
        RapidViewEntries projectRapidViews = assertOk(manageRapidViewsClient.getListByProject("EMPTY"));

        assertThat(projectRapidViews.views.size(), is(2));
        assertProjectBoardsContainBoard("EMPTY", DefaultDataSet.RapidViews.TEST.id);
        assertProjectBoardsContainBoard("EMPTY", DefaultDataSet.RapidViews.ASD.id);

        // Each board below is created by admin from a filter with the given JQL, and then its
        // listing is checked per project.
        Long specificBoardId = createBoardAsUserWithJql("admin", "Project = FULL");

        assertProjectBoardsContainBoard("FULL", specificBoardId);

        Long multiProjectWithInClauseBoardId = createBoardAsUserWithJql("admin", "Project IN (FULL, SCRUM)");

        assertProjectBoardsContainBoard("FULL", multiProjectWithInClauseBoardId);
        assertProjectBoardsContainBoard("SCRUM", multiProjectWithInClauseBoardId);

        Long multiProjectWithOrClauseBoardId = createBoardAsUserWithJql("admin", "Project = FULL or project = SCRUM");

        assertProjectBoardsContainBoard("FULL", multiProjectWithOrClauseBoardId);
        assertProjectBoardsContainBoard("SCRUM", multiProjectWithOrClauseBoardId);

        // The test expects a board whose filter joins two projects with AND to be listed under
        // neither project.
        Long multiProjectWithAndClauseBoardId = createBoardAsUserWithJql("admin", "Project = FULL and Project = SCRUM");

        assertProjectBoardsDoesntContainBoard("FULL", multiProjectWithAndClauseBoardId);
        assertProjectBoardsDoesntContainBoard("SCRUM", multiProjectWithAndClauseBoardId);

        // The test expects a board whose filter has no project clause to appear in no project's
        // list.
        Long bugBoardId = createBoardAsUserWithJql("admin", "issuetype = Bug");

        assertProjectBoardsDoesntContainBoard("FULL", bugBoardId);
        assertProjectBoardsDoesntContainBoard("SCRUM", bugBoardId);
        assertProjectBoardsDoesntContainBoard("EMPTY", bugBoardId);

        // Adding an issue type to a single-project clause still ties the board to FULL only.
        Long singleProjectAndBugIssueTypeBoardId = createBoardAsUserWithJql("admin", "project = FULL AND issuetype = Bug");

        assertProjectBoardsContainBoard("FULL", singleProjectAndBugIssueTypeBoardId);
        assertProjectBoardsDoesntContainBoard("SCRUM", singleProjectAndBugIssueTypeBoardId);
        assertProjectBoardsDoesntContainBoard("EMPTY", singleProjectAndBugIssueTypeBoardId);

        //check that a user without access to a board won't see it appear in a /project/$FULL search.
        projectRapidViews = assertOk(manageRapidViewsClient.loginAs("abcd").getListByProject("FULL"));

        // The user "abcd" must not see the admin-created boards in FULL's list.
        assertThat(projectRapidViews.views, not(hasItem(new RapidViewMatcher(specificBoardId))));
        assertThat(projectRapidViews.views, not(hasItem(new RapidViewMatcher(multiProjectWithInClauseBoardId))));
        // contains requires the list to be exactly the TEST board and nothing more, which is
        // stricter than hasItem.
        assertThat(projectRapidViews.views, contains(new RapidViewMatcher(DefaultDataSet.RapidViews.TEST.id)));

    }

    // The JQL also serves as the filter name and, with a prefix, as the board name.
    private Long createBoardAsUserWithJql(String username, String jql)
    {
        Long filterId = createFilter(username, jql, jql);
        return createBoard(filterId, "board with jql " + jql);
    }

    private Long createFilter(String username, String jql, String name)
    {
        String filterId = backdoor().searchRequests().createFilter(username, jql, name, name);
        // The backdoor returns the id as text; a non-numeric value would make Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(filterId);
    }

    private Long createBoard(Long filterId, String name)
    {
        // assertOk fails the test on a bad status and otherwise returns the response body, whose
        // id is the new board's id.
        return assertOk(rapidViewClient.postCreateViewAdvanced(
                new CreateAdvancedRequest().filterId(filterId).name(name).methodology("KANBAN"))
        ).id;
    }

    private void assertProjectBoardsContainBoard(String projectKey, Long boardId)
    {
        // Fetches a fresh list on every call, so boards created earlier in the test are included.
        RapidViewEntries projectRapidViews = assertOk(manageRapidViewsClient.getListByProject(projectKey));
        assertThat(projectRapidViews.views, hasItem(new RapidViewMatcher(boardId)));
    }

    private void assertProjectBoardsDoesntContainBoard(String projectKey, Long boardId)
    {
        // Same fresh fetch as the helper above, but it asserts that no entry matches the board id.
        RapidViewEntries projectRapidViews = assertOk(manageRapidViewsClient.getListByProject(projectKey));
        assertThat(projectRapidViews.views, not(hasItem(new RapidViewMatcher(boardId))));
    }
}
