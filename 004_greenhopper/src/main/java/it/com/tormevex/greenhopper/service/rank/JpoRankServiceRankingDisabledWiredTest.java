/*
 * Puts the plugin's JPO rank service into its ranking-disabled state and checks which operations
 * it then refuses. Setup first switches off LexoRank balancing by handing the balancing service a
 * reindex-started event. It then creates rank items and keeps inserting new ones right after the
 * first until the service answers with the disabled message. The tests reuse those items:
 * rankBefore, rankAfter, rankFirst and rankLast must fail with exactly that message, sort must
 * succeed, and deletions must not fail for that reason. Teardown deletes every item still recorded
 * and restores balancing with a reindex-completed event.
 */
package it.com.tormevex.greenhopper.service.rank;

import com.atlassian.greenhopper.model.validation.ErrorCollection;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.lexorank.balance.LexoRankBalancingService;
import com.atlassian.greenhopper.service.rank.BatchRankChange;
import com.atlassian.greenhopper.service.rank.JpoRankService;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.jira.issue.index.ReindexAllStartedEvent;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.ServiceCallback;
import it.com.tormevex.greenhopper.UnsafeBundleServiceAccessor;
import it.com.tormevex.greenhopper.WiredTestUtils;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith (AtlassianPluginsTestRunner.class)
public class JpoRankServiceRankingDisabledWiredTest {
    // Passed as the domain argument of every rank call through getRankField.
    public static final int RANK_FIELD_ID = -1234;

    // Compared with each error's message key, so the service must report this exact text as the
    // key for these checks to match.
    private final String RANK_DISABLED_MESSAGE = "Ranking operations are disabled. Please try again later";
    // Handed, with the bean name, to UnsafeBundleServiceAccessor in disableBalancing and
    // enableBalancing.
    private final String PLUGIN_KEY = "com.pyxis.greenhopper.jira";

    // Cap on the items disableRanking makes; reaching it without seeing the disabled message fails
    // setup.
    private static final int MAX_ITEMS_TO_CREATE = 2000;

    // Ids of every rank item made in setup and not yet deleted; enableRanking deletes whatever is
    // left here, so tests that delete items must remove them from this list too.
    private final List<Long> createdRankItems = Lists.newArrayList();

    private BundleContext bundleContext;
    private JpoRankService rankService;
    private UserManager userManager;
    private LoginService loginService;
    private JiraAuthenticationContext authenticationContext;

    public JpoRankServiceRankingDisabledWiredTest(BundleContext bundleContext, UserManager userManager, LoginService loginService, JiraAuthenticationContext authenticationContext) {
        this.bundleContext = bundleContext;
        this.userManager = userManager;
        this.loginService = loginService;
        this.authenticationContext = authenticationContext;

        this.rankService = new RankServiceAccessor(bundleContext);
    }

    @BeforeClass
    public void beforeClass() throws Exception {
        disableRanking();
    }

    @AfterClass
    public void afterClass() throws Exception {
        enableRanking();
    }

    @Test
    public void testRankBeforeFails() throws Exception {
        // Needs at least eleven items: setup stops as soon as ranking is disabled, so that must
        // not happen before ten rankAfter calls have been made after the first item.
        List<Long> rankItems = createdRankItems.subList(0, 10);
        Long rankItem = createdRankItems.get(10);

        ServiceOutcome outcome = rankService.rankBefore(rankItems, rankItem, getRankField(), getLoggedInAdmin());
        assertFailedDueToDisabledRanking(outcome);
    }

    @Test
    public void testRankAfterFails() throws Exception {
        List<Long> rankItems = createdRankItems.subList(0, 10);
        Long rankItem = createdRankItems.get(10);

        ServiceOutcome outcome = rankService.rankAfter(rankItems, rankItem, getRankField(), getLoggedInAdmin());
        assertFailedDueToDisabledRanking(outcome);
    }

    @Test
    public void testRankFirstFails() throws Exception {
        List<Long> rankItems = createdRankItems.subList(0, 10);

        ServiceOutcome outcome = rankService.rankFirst(rankItems, getRankField(), getLoggedInAdmin());
        assertFailedDueToDisabledRanking(outcome);
    }

    @Test
    public void testRankLastFails() throws Exception {
        List<Long> rankItems = createdRankItems.subList(0, 10);

        ServiceOutcome outcome = rankService.rankLast(rankItems, getRankField(), getLoggedInAdmin());
        assertFailedDueToDisabledRanking(outcome);
    }

    @Test
    public void testSortSucceeds() throws Exception {
        List<Long> rankItems = createdRankItems.subList(0, 10);

        // sort takes no user and is expected to stay available while ranking is disabled.
        ServiceOutcome outcome = rankService.sort(rankItems, getRankField());
        Assert.assertTrue(outcome.isValid());
    }

    @Test
    public void testDeleteRankItemsSucceeds() throws Exception {
        List<Long> rankItemsToDelete = createdRankItems.subList(0, 10);

        // Only the disabled error is ruled out; the delete may still fail for other reasons.
        ServiceOutcome outcome = rankService.deleteIds(rankItemsToDelete, getLoggedInAdmin());
        assertDoesNotFailDueToDisabledRanking(outcome);

        // If it successfully deletes the rank items, we no longer need to attempt to delete it to remove items on tearDown
        createdRankItems.removeAll(rankItemsToDelete);
    }

    @Test
    public void testDeleteRankItemsWithIdsBetweenSucceeds() throws Exception {
        // Sort ascending so the first and tenth ids bound the items to delete
        Collections.sort(createdRankItems);

        List<Long> rankItemsToDelete = createdRankItems.subList(0, 10);
        Long idToDeleteFrom = rankItemsToDelete.get(0);
        Long idToDeleteTo = rankItemsToDelete.get(9);

        ServiceOutcome outcome = rankService.deleteIdsBetween(idToDeleteFrom, idToDeleteTo, getLoggedInAdmin());
        assertDoesNotFailDueToDisabledRanking(outcome);

        // If it successfully deletes the rank items, we no longer need to attempt to delete it to remove items on tearDown
        createdRankItems.removeAll(rankItemsToDelete);
    }

    // Requires an invalid outcome carrying exactly one error, and that error's key must be the
    // disabled message; any extra error fails the check.
    private void assertFailedDueToDisabledRanking(ServiceOutcome outcome) {
        Assert.assertTrue(outcome.isInvalid());
        Assert.assertEquals(1, outcome.getErrors().getErrors().size());
        Assert.assertEquals(RANK_DISABLED_MESSAGE, outcome.getErrors().getErrors().get(0).getMessageKey());
    }
    // A valid outcome passes at once; an invalid one passes as long as none of its errors carries
    // the disabled message.
    private void assertDoesNotFailDueToDisabledRanking(ServiceOutcome outcome) {
        if(!outcome.isInvalid())
            return;
        for(ErrorCollection.ErrorItem error : outcome.getErrors().getErrors()) {
            Assert.assertNotEquals(RANK_DISABLED_MESSAGE, error.getMessageKey());
        }
    }

    // Ranks one new item first, then ranks each further new id directly after that same first
    // item, so every insert lands in the same spot. It returns on the first outcome that is
    // invalid with a single disabled error; if that happens on the twentieth loop pass,
    // createdRankItems holds 21 ids.
    private void disableRanking() throws Exception {
        disableBalancing();
        ApplicationUser user = getLoggedInAdmin();

        Long firstRankItem = generateNewId();
        // Recorded before the call so teardown deletes it even though the rankFirst outcome is not
        // checked.
        createdRankItems.add(firstRankItem);

        long defaultRankField = getRankField();

        rankService.rankFirst(Lists.newArrayList(firstRankItem), defaultRankField, user);

        for(int i = 0; i < MAX_ITEMS_TO_CREATE - 1; i ++) {
            Long newRankItem = generateNewId();
            // Added before the rank call, so the item on which ranking becomes disabled is also
            // deleted in teardown.
            createdRankItems.add(newRankItem);

            ServiceOutcome<BatchRankChange> outcome = rankService.rankAfter(Lists.newArrayList(newRankItem), firstRankItem, defaultRankField, user);

            if (outcome.isInvalid() && outcome.getErrors().getErrors().size() == 1 && outcome.getErrors().getErrors().get(0).getMessageKey().equals(RANK_DISABLED_MESSAGE))
                return;
        }
        Assert.fail("Could not disable ranking");
    }

    private Long generateNewId() {
        return WiredTestUtils.getNewNegativeId();
    }
    private void enableRanking() throws Exception {
        // Deletes in one call everything still recorded; the list is cleared whatever the outcome,
        // and balancing is restored only after the delete.
        ServiceOutcome<Void> outcome = rankService.deleteIds(createdRankItems, getLoggedInAdmin());
        if(outcome.isInvalid()) {
        }
        createdRankItems.clear();
        enableBalancing();
    }

    private void disableBalancing() throws Exception {
        new UnsafeBundleServiceAccessor<LexoRankBalancingService>(bundleContext, PLUGIN_KEY, "lexoRankBalancingService").perform(new ServiceCallback<LexoRankBalancingService, Void>() {
            @Override
            public Void perform(LexoRankBalancingService lexoRankBalancingService) throws Exception {
                // Only the handler is invoked with a new event; this code starts no reindex.
                ReindexAllStartedEvent event = new ReindexAllStartedEvent(false, false);
                lexoRankBalancingService.onJiraReindexStart(event);
                return null;
            }
        });
    }
    private void enableBalancing() throws Exception {
        new UnsafeBundleServiceAccessor<LexoRankBalancingService>(bundleContext, PLUGIN_KEY, "lexoRankBalancingService").perform(new ServiceCallback<LexoRankBalancingService, Void>() {
            @Override
            public Void perform(LexoRankBalancingService lexoRankBalancingService) throws Exception {
                // Counterpart of disableBalancing, calling the completion handler directly with a
                // new event.
                ReindexAllCompletedEvent event = new ReindexAllCompletedEvent(0, false, false);
                lexoRankBalancingService.onJiraReindexComplete(event);
                return null;
            }
        });
    }

    // Looks up the user named admin, authenticates it with the password admin, makes it the
    // logged-in user of the authentication context and authenticates that context user again
    // before returning the looked-up user.
    private ApplicationUser getLoggedInAdmin() {

        final ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");

        authenticationContext.setLoggedInUser(user);
        loginService.authenticate(authenticationContext.getUser(), "admin");

        return user;
    }

    private long getRankField() {
        return RANK_FIELD_ID;
    }
}
