/*
 * Integration test, run by the Atlassian plugin test runner with services injected through the
 * constructor, that checks which board admins BoardAdminManager.updateBoardAdmin keeps. Before
 * each test it logs in the admin user, saves a globally shared filter on project PROJECT and
 * creates a Scrum board from it. After each test it deletes both, so each test works on a fresh
 * board. The fields user, filter and rapidView carry these objects from setup into the tests and
 * teardown.
 */
package it.com.tormevex.greenhopper.manager.rapidview;

import com.atlassian.greenhopper.manager.rapidview.BoardAdminManager;
import com.atlassian.greenhopper.model.rapid.BoardAdmin;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.SavedFilterService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.web.rapid.view.RapidViewPreset;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AtlassianPluginsTestRunner.class)
public class BoardAdminManagerWiredTest {

    private BoardAdminManager boardAdminManager;

    private static final String ADMIN = "admin";
    private static final String NOT_EXISTING_USER = "notExistingUser";
    private static final String NOT_EXISTING_Group = "notExistingGroup";
    private RapidViewService rapidViewService;
    private UserManager userManager;
    private LoginService loginService;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private SavedFilterService savedFilterService;
    private ApplicationUser user;
    private RapidView rapidView;
    private SearchRequest filter;

    public BoardAdminManagerWiredTest(BoardAdminManager boardAdminManager, RapidViewService rapidViewService,
                                    UserManager userManager, LoginService loginService,
                                    JiraAuthenticationContext jiraAuthenticationContext, SavedFilterService savedFilterService) {

        this.boardAdminManager = boardAdminManager;
        this.rapidViewService = rapidViewService;
        this.userManager = userManager;
        this.loginService = loginService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.savedFilterService = savedFilterService;
    }

    /**
     * Order matters here: the filter call needs the logged-in user, and the board is created from
     * the saved filter's id.
     */
    @Before
    public void setup() {
        user = getLoggedInAdmin();
        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        Query query = queryBuilder.where().project("PROJECT").buildQuery();

        filter = savedFilterService.createSavedFilter(user, "BOARD", query, SharedEntity.SharePermissions.GLOBAL).getValue();
        ServiceOutcome<RapidView> rapidViewServiceOutcome = rapidViewService.create(user, "Rapid View 1", filter.getId(), RapidViewPreset.SCRUM);
        rapidView = rapidViewServiceOutcome.getValue();
    }

    @After
    public void teardown() {
        // The board is removed before the filter it was created from, and teardown relies on setup
        // having set user, rapidView and filter.
        rapidViewService.delete(user, rapidView);
        savedFilterService.deleteSavedFilter(user, filter.getId());
    }

    @Test
    public void testUpdateBoardAdmin() throws Exception {
        List<BoardAdmin> admins = new ArrayList<BoardAdmin>();
        admins.add(createBoardAdmin(ADMIN, BoardAdmin.Type.USER));
        // The returned outcome holds the stored admin list, which the test expects to be exactly
        // the one user entry ADMIN.
        ServiceOutcome<List<BoardAdmin>> list = boardAdminManager.updateBoardAdmin(rapidView, admins);
        Assert.assertEquals(list.getValue().size(), 1L);
        Assert.assertEquals(list.getValue().get(0).getKey(), ADMIN);
    }

    @Test
    public void removeInvalidAdminShouldRemoveNonExistingUserAndGroup() throws Exception {
        List<BoardAdmin> boardAdmins = new ArrayList<BoardAdmin>();
        boardAdmins.add(createBoardAdmin(ADMIN, BoardAdmin.Type.USER));
        boardAdmins.add(createBoardAdmin(NOT_EXISTING_USER, BoardAdmin.Type.USER));
        boardAdmins.add(createBoardAdmin(NOT_EXISTING_Group, BoardAdmin.Type.GROUP));

        // Of the three entries only ADMIN names an existing user, so the test expects the unknown
        // user and the unknown group to be dropped and one entry returned.
        ServiceOutcome<List<BoardAdmin>> listServiceOutcome = boardAdminManager.updateBoardAdmin(rapidView, boardAdmins);
        List<BoardAdmin> result = listServiceOutcome.getValue();
        Assert.assertEquals(result.size(), 1L);
        Assert.assertEquals(result.get(0).getKey(), ADMIN);
    }

    /**
     * Builds an admin entry holding only a key and a type, USER or GROUP in these tests.
     */
    private BoardAdmin createBoardAdmin(String key, BoardAdmin.Type type) {
        return BoardAdmin.builder().key(key).type(type).build();
    }

    /**
     * Fetches the user named admin, authenticates it, makes it the current user of the
     * authentication context, then authenticates the context's user again. The returned user is
     * the one setup passes to the filter and board services and teardown uses to delete them.
     */
    private ApplicationUser getLoggedInAdmin() {
        ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        jiraAuthenticationContext.setLoggedInUser(user);
        loginService.authenticate(jiraAuthenticationContext.getUser(), "admin");
        return user;
    }
}
