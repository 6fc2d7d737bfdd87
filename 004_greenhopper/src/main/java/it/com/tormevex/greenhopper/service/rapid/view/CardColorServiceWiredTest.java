/*
 * Integration tests for card colors on a board, run inside Jira with services passed to the
 * constructor. Before each test, setup logs in the admin account, creates a globally shared saved
 * filter and builds a Scrum board on it. After each test, teardown deletes the board and then the
 * filter, the reverse of the order in which they were created. The tests add colors to that fresh
 * board and read them back, update one, replace the whole ordered list, and delete what they
 * added.
 */
package it.com.tormevex.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.CardColor;
import com.atlassian.greenhopper.model.rapid.CardColorStrategy;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.SavedFilterService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.rapid.view.color.CardColorService;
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

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AtlassianPluginsTestRunner.class)
public class CardColorServiceWiredTest {
    private RapidViewService rapidViewService;
    private UserManager userManager;
    private LoginService loginService;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private SavedFilterService savedFilterService;

    private CardColorService service;

    /**
     * These three hold per-test fixtures: setup assigns them and teardown uses them to remove what
     * was created.
     */
    private RapidView rapidView;
    private ApplicationUser user;
    private SearchRequest filter;

    public CardColorServiceWiredTest(UserManager userManager,
                                      LoginService loginService,
                                      JiraAuthenticationContext jiraAuthenticationContext,
                                      SavedFilterService savedFilterService,
                                      CardColorService service, RapidViewService rapidViewService) {
        this.userManager = userManager;
        this.loginService = loginService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.savedFilterService = savedFilterService;
        this.service = service;
        this.rapidViewService = rapidViewService;
    }

    @Before
    public void setup()
    {
        user = getLoggedInAdmin();

        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        // The board is created from the saved filter's id, so this query defines which issues the
        // board covers.
        Query query = queryBuilder.where().project("PROJECT").buildQuery();

        // The filter is shared globally. Its outcome value is used directly, without a validity
        // check.
        ServiceOutcome<SearchRequest> filterServiceOutcome = savedFilterService.createSavedFilter(user, "BOARD", query, SharedEntity.SharePermissions.GLOBAL);
        filter = filterServiceOutcome.getValue();

        ServiceOutcome<RapidView> rapidViewServiceOutcome = rapidViewService.create(user, "Rapid View 1", filter.getId(), RapidViewPreset.SCRUM);
        rapidView = rapidViewServiceOutcome.getValue();
    }


    @After
    public void teardown()
    {
        // The board is deleted before the filter it was created from.
        rapidViewService.delete(user, rapidView);
        savedFilterService.deleteSavedFilter(user, filter.getId());
    }

    @Test
    public void testCrudCardColor() {
        CardColor cardColor = CardColor.builder()
                .strategy(CardColorStrategy.ASSIGNEE)
                .color(Color.GREEN)
                .value("1234555")
                .build();

        // The returned value must match the input on strategy, color and value. Its id is then
        // used for lookups.
        ServiceOutcome<CardColor> created = service.add(user, rapidView, cardColor);
        assertTrue(created.isValid());
        assertEquals(CardColorStrategy.ASSIGNEE, created.getValue().getStrategy());
        assertEquals(Color.GREEN, created.getValue().getColor());
        assertEquals("1234555", created.getValue().getValue());

        // Reading back by the id from add checks the stored record rather than just the object
        // returned by add.
        ServiceOutcome<CardColor> storedCardColor = service.get(user, rapidView, created.getValue().getId());
        assertEquals(CardColorStrategy.ASSIGNEE, storedCardColor.getValue().getStrategy());
        assertEquals(Color.GREEN, storedCardColor.getValue().getColor());
        assertEquals("1234555", storedCardColor.getValue().getValue());

        ServiceOutcome<Void> outcome = service.delete(user, rapidView, storedCardColor.getValue().getId());

        assertTrue(outcome.isValid());

        // After the delete, a get on the same id must give an invalid outcome.
        storedCardColor = service.get(user, rapidView, storedCardColor.getValue().getId());
        assertFalse(storedCardColor.isValid());
    }

    @Test
    public void testUpdateCardColor() {
        CardColor cardColor = CardColor.builder()
                .strategy(CardColorStrategy.ASSIGNEE)
                .color(Color.GREEN)
                .value("1234555")
                .build();

        ServiceOutcome<CardColor> created = service.add(user, rapidView, cardColor);

        // The builder starts from the created color. The value is made unique with the current
        // time so that it differs from the original.
        CardColor newCardColor = CardColor.builder(created.getValue())
                .strategy(CardColorStrategy.ASSIGNEE)
                .color(Color.RED)
                .value("testValue-" + System.currentTimeMillis())
                .build();

        ServiceOutcome<CardColor> updated = service.update(user, rapidView, newCardColor);

        assertTrue(updated.isValid());
        assertEquals(newCardColor.getStrategy(), updated.getValue().getStrategy());
        assertEquals(newCardColor.getColor(), updated.getValue().getColor());
        assertEquals(newCardColor.getValue(), updated.getValue().getValue());

        // Cleanup only; this outcome is not checked.
        service.delete(user, rapidView, created.getValue().getId());
    }


    @Test
    public void testSetCardColors()
    {
        CardColor cardColor = CardColor.builder()
                .strategy(CardColorStrategy.ASSIGNEE)
                .color(Color.GREEN)
                .value("1234555")
                .build();

        service.add(user, rapidView, cardColor);
        CardColor cardColor2 = CardColor.builder()
                .strategy(CardColorStrategy.ASSIGNEE)
                .color(Color.BLUE)
                .value("6789999")
                .build();

        service.add(user, rapidView, cardColor2);

        ServiceOutcome<List<CardColor>> cardColorsOutcome = service.getAll(user, rapidView);
        assertTrue(cardColorsOutcome.isValid());

        List<CardColor> cardColors = cardColorsOutcome.getValue();
        // Exactly two colors are expected, which holds because setup creates a new board for each
        // test.
        assertTrue(cardColors.size() == 2);

        // Reverses the stored order: the old index 1 becomes index 0.
        List<CardColor> newList = Arrays.asList(cardColors.get(1), cardColors.get(0));

        // The returned list must follow the order given to set, which the swapped assertions below
        // check.
        ServiceOutcome<List<CardColor>> updated = service.set(user, rapidView, newList);
        assertEquals(2, updated.getValue().size());
        assertEquals(cardColors.get(0), updated.getValue().get(1));
        assertEquals(cardColors.get(1), updated.getValue().get(0));

        service.delete(user, rapidView, cardColors.get(0).getId());
        service.delete(user, rapidView, cardColors.get(1).getId());
    }

    /**
     * Same login steps as in the rank test: it looks up the admin account, authenticates it, sets
     * it in the context and authenticates again with the user read back from the context.
     */
    private ApplicationUser getLoggedInAdmin()
    {
        final ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        jiraAuthenticationContext.setLoggedInUser(user);
        loginService.authenticate(jiraAuthenticationContext.getUser(), "admin");
        return user;
    }
}
