/*
 * Repeatedly moves a randomly chosen issue on the SCRUM board to sit just after the board's first
 * issue, so that many rank changes pile up against the same spot. Each pass reads the board order
 * through the planning-mode client, sends one rank-after request through the rank client, then
 * reads the order again and checks the result. The managed rank field id is fetched in setup and
 * is needed by every rank request.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.rest.api.RankAfter;
import com.atlassian.functest.greenhopper.rest.api.RankBefore;
import com.atlassian.functest.greenhopper.rest.api.RankClient;
import com.atlassian.functest.greenhopper.rest.api.rank.RankResponse;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Manually run test that repeatedly re-ranks issues on the board to trigger a rank rebalance.
 */
@RestoreOnce ("active-sprint-data.zip")
@Ignore
public class RankRebalanceTestUnautomated extends AbstractGreenHopperRestTest {

    private PlanningModeClient planningModeClient;
    private RankClient rankClient;
    private ClientUtils clientUtils;
    // Id of the managed rank field, filled in by setup and sent with every request built by rank.
    private Long rankCustomFieldId;

    @Before
    public void setup() {
        final JIRAEnvironmentData environmentData = getEnvironmentData();
        planningModeClient = new PlanningModeClient(environmentData);
        rankClient = new RankClient(environmentData);
        clientUtils = new ClientUtils(environmentData);
        // Looked up before any test runs, so rank always has a field id to send.
        rankCustomFieldId = clientUtils.getManagedRankFieldId();
    }

    @Test
    public void testTriggerRebalance() {
        final Random rand = new Random();

        // The order is read again on every pass because the previous pass changed it.
        for (int i = 0; i < 10000; i++) {
            final String[] origIssueKeys = getIssueKeys();

            final int issue1 = 0;
            // Picks an index from 1 to length - 1, never 0, so an issue is never ranked after
            // itself; with 5 issues nextInt(4) yields 0 to 3, giving 2 to 5 minus one, i.e. 1 to
            // 4. The board needs at least two issues, since nextInt(0) throws.
            final int issuen = 1 + rand.nextInt(origIssueKeys.length - 1);
            rank(origIssueKeys[issuen], RankOperation.AFTER, origIssueKeys[issue1]);

            final String[] newIssueKeys = getIssueKeys();
            // After the move the board should still hold the same issues, the first issue should
            // be unchanged, and the moved issue should sit directly behind it.
            Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
            Assert.assertEquals(origIssueKeys[issue1], newIssueKeys[issue1]);
            Assert.assertEquals(origIssueKeys[issuen], newIssueKeys[issue1 + 1]);
        }
    }

    // Returns the keys of the board's issues in the order the planning data lists them.
    private String[] getIssueKeys() {
        final Response<PlanningData> planningDataResponse = planningModeClient.getData(ActiveSprintDataSet.RapidViews.SCRUM.id);

        final Iterable<RapidBoardIssue> issues = planningDataResponse.body.issues;
        final Iterable<String> issueKeys = Iterables.transform(issues, new Function<RapidBoardIssue, String>() {
            @Override
            public String apply(@Nullable final RapidBoardIssue rapidBoardIssue) {
                return rapidBoardIssue.key;
            }
        });

        final List<String> issueKeysArray = Lists.newArrayList(issueKeys);
        // The list is copied into an array of exactly its size.
        return issueKeysArray.toArray(new String[issueKeysArray.size()]);
    }

    private static enum RankOperation {
        BEFORE,
        AFTER
    }

    // Sends a single-issue rank request before or after the given issue, using the managed rank
    // field, and fails the test unless the response is OK.
    private void rank(final String issueKey, final RankOperation rankOperation, final String issueToRankAroundKey) {
        Response<RankResponse> response;

        if (rankOperation == RankOperation.BEFORE) {
            final RankBefore rankBefore =
                    new RankBefore().customFieldId(rankCustomFieldId).issueKeys(new String[] { issueKey }).rankBeforeKey(
                            issueToRankAroundKey);
            response = rankClient.putRankBefore(rankBefore);
        } else {
            final RankAfter rankAfter =
                    new RankAfter().customFieldId(rankCustomFieldId).issueKeys(new String[] { issueKey }).rankAfterKey(
                            issueToRankAroundKey);
            response = rankClient.putRankAfter(rankAfter);
        }

        ResponseStatusCodeMatcher.assertOk(response);
    }
}
