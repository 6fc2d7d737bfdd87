/*
 * Checks that the mobile board service lists a user's recently viewed agile boards, newest first,
 * by building real data through the injected services. Before each test the admin user is logged
 * in and kept in a field. The test then creates a saved filter and two scrum boards, records both
 * in board history, and asserts the order the board service returns. After each test the admin
 * logs in again and every rapid view and saved filter returned for that user is deleted.
 */
package it.com.tormevex.greenhopper.mobile.boards;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.RapidViewHistoryService;
import com.atlassian.greenhopper.service.rapid.SavedFilterService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.web.rapid.view.RapidViewPreset;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.mobile.api.boards.BoardService;
import com.atlassian.jira.mobile.api.boards.model.Board;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.query.Query;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith (AtlassianPluginsTestRunner.class)
public class AgileMobileBoardServiceWiredTest
{
    private final BoardService boardService;
    private final LoginService loginService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final RapidViewService rapidViewService;
    private final SavedFilterService savedFilterService;
    private final RapidViewHistoryService rapidViewHistoryService;

    // Reassigned by both setUp and tearDown, so each test body and its cleanup run with a freshly
    // logged-in admin.
    private ApplicationUser user;

    // The runner supplies every service argument at test time, so the class has no other setup
    // code.
    public AgileMobileBoardServiceWiredTest(final BoardService boardService,
                                            final LoginService loginService, final JiraAuthenticationContext jiraAuthenticationContext,
                                            final UserManager userManager, final RapidViewService rapidViewService,
                                            final SavedFilterService savedFilterService,
                                            final RapidViewHistoryService rapidViewHistoryService)
    {
        this.boardService = boardService;
        this.userManager = userManager;
        this.loginService = loginService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.rapidViewService = rapidViewService;
        this.savedFilterService = savedFilterService;
        this.rapidViewHistoryService = rapidViewHistoryService;
    }

    @Before
    public void setUp()
    {
        user = login();
    }

    @After
    public void tearDown()
    {
        // Logging in again means cleanup runs as the admin even if the test changed the logged-in
        // user.
        user = login();

        // Boards are deleted before the saved filters, the reverse of the order the test creates
        // them in, since each board is built from a filter's id.
        rapidViewService.getRapidViews(user).get().forEach(rapidView -> rapidViewService.delete(user, rapidView));
        savedFilterService.getSavedFiltersForUser(user).get().forEach(filter -> savedFilterService.deleteSavedFilter(user, filter.getId()));
    }

    @Test
    public void testRecentBoards()
    {
        final Query query = JqlQueryBuilder.newBuilder().where().project("PROJECT").buildQuery();

        // A globally shared filter on project "PROJECT" gives both boards the same query.
        final SearchRequest filter = savedFilterService.createSavedFilter(
                user, "BOARD", query, SharedEntity.SharePermissions.GLOBAL).getValue();

        final RapidView rapidView1 = createRapidView(user, "Rapid View 1", filter);
        final RapidView rapidView2 = createRapidView(user, "Rapid View 2", filter);

        // History is written board 1 then board 2, so board 2 is the most recent entry.
        rapidViewHistoryService.storeRapidView(user, rapidView1);
        rapidViewHistoryService.storeRapidView(user, rapidView2);

        // A limit of 10 is above the two boards stored, so both should come back and the limit
        // itself is not exercised.
        final List<Board> recentBoards = boardService.getRecentBoards(user, 10);

        Assert.assertEquals(2L, recentBoards.size());
        // The expected order is the reverse of storage order: the last stored board comes first.
        Assert.assertEquals(rapidView2.getName(), recentBoards.get(0).getName());
        Assert.assertEquals(rapidView1.getName(), recentBoards.get(1).getName());
    }

    private ApplicationUser login()
    {
        // Fetches "admin", authenticates it, makes it the context's logged-in user, then
        // authenticates the context's user, in that order.
        final ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        jiraAuthenticationContext.setLoggedInUser(user);
        loginService.authenticate(jiraAuthenticationContext.getUser(), "admin");

        return user;
    }

    private RapidView createRapidView(final ApplicationUser user, final String name,
                                      final SearchRequest filter)
    {
        // Every board is created with the scrum preset and the given filter's id, and the
        // outcome's value is returned as is.
        final ServiceOutcome<RapidView> rapidViewServiceOutcome =
                rapidViewService.create(user, name, filter.getId(), RapidViewPreset.SCRUM);
        return rapidViewServiceOutcome.getValue();
    }

}
