/*
 * Integration tests that check the order of issues on the scrum board after rank-before and
 * rank-after requests. Each test first takes a snapshot of the board's issue keys with
 * getIssueKeys. It then sends one ranking request through rank, rank2 or rankn, takes a second
 * snapshot and compares positions between the two. The clients and the rank field id are rebuilt
 * in setup before every test, and every ranking helper sends that field id. Because each assertion
 * compares against a snapshot taken earlier in the same test, no test depends on a fixed starting
 * order, only on the board holding enough issues for the indexes it uses.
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

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce ("active-sprint-data.zip")
public class RankCorrectnessTest extends AbstractGreenHopperRestTest
{
    private PlanningModeClient planningModeClient;
    private RankClient rankClient;
    private ClientUtils clientUtils;
    // Rank field id carried in every RankBefore and RankAfter body, so setup must run before any
    // ranking helper.
    private Long rankCustomFieldId;

    @Before
    public void setup()
    {
        JIRAEnvironmentData environmentData = getEnvironmentData();
        this.planningModeClient = new PlanningModeClient(environmentData);
        this.rankClient = new RankClient(environmentData);
        this.clientUtils = new ClientUtils(environmentData);
        // Asked from the server for each test rather than fixed in code, so requests target
        // whichever field the instance reports as its managed rank field.
        this.rankCustomFieldId = clientUtils.getManagedRankFieldId();
    }

    @Test
    public void testRankBefore()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        // Moving index 4 before index 2 turns a,b,c,d,e,... into a,b,e,c,d,..., so the old index 4
        // lands at 2 and the old index 2 moves down to 3.
        rank(origIssueKeys[4], RankOperation.BEFORE, origIssueKeys[2], true);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[4], newIssueKeys[2]);
        Assert.assertEquals(origIssueKeys[2], newIssueKeys[3]);

        // testing rankBefore of something ahead of it which is already the rank values will not change at all
        origIssueKeys = getIssueKeys("origIssueKeys");
        // The snapshot above is taken again because the first move reordered the board, so these
        // indexes refer to the new order.
        final int ISSUE_2 = 2;
        final int ISSUE_3 = 3;
        rank(origIssueKeys[ISSUE_2], RankOperation.BEFORE, origIssueKeys[ISSUE_3], false);
        newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[ISSUE_2], newIssueKeys[ISSUE_2]);
        Assert.assertEquals(origIssueKeys[ISSUE_3], newIssueKeys[ISSUE_3]);
    }

    @Test
    public void testRankBeforeFirst()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        // Moving index 4 before index 0 gives e,a,b,c,d,..., so the moved issue becomes first and
        // the old first issue shifts to index 1.
        rank(origIssueKeys[4], RankOperation.BEFORE, origIssueKeys[0], true);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[4], newIssueKeys[0]);
        Assert.assertEquals(origIssueKeys[0], newIssueKeys[1]);
    }

    @Test
    public void testRankAfter()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        // Moving index 2 after index 4 turns a,b,c,d,e,f into a,b,d,e,c,f: index 1 and index 5
        // keep their places, d shifts up to 2 and c lands at 4. At least six issues are needed.
        rank(origIssueKeys[2], RankOperation.AFTER, origIssueKeys[4], true);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[2], newIssueKeys[4]);
        Assert.assertEquals(origIssueKeys[1], newIssueKeys[1]);
        Assert.assertEquals(origIssueKeys[3], newIssueKeys[2]);
        Assert.assertEquals(origIssueKeys[5], newIssueKeys[5]);

        // testing rankAfter of something behind it which is already the rank values will not change at all
        origIssueKeys = getIssueKeys("origIssueKeys");
        // The snapshot is refreshed for the same reason as in testRankBefore, since the first move
        // changed the order.
        final int ISSUE_3 = 3;
        final int ISSUE_4 = 4;
        // Index 4 already sits after index 3, so the response must report no change and both keys
        // must keep their positions.
        rank(origIssueKeys[ISSUE_4], RankOperation.AFTER, origIssueKeys[ISSUE_3], false);
        newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[ISSUE_3], newIssueKeys[ISSUE_3]);
        Assert.assertEquals(origIssueKeys[ISSUE_4], newIssueKeys[ISSUE_4]);
    }

    @Test
    public void testRankAfterLast()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        int last = origIssueKeys.length - 1;
        // With seven issues a..g, moving index 4 after the last gives a,b,c,d,f,g,e: index 3 is
        // untouched, the old last issue shifts to last-1 and the moved issue becomes last.
        rank(origIssueKeys[4], RankOperation.AFTER, origIssueKeys[last], true);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[3], newIssueKeys[3]);
        Assert.assertEquals(origIssueKeys[last], newIssueKeys[last - 1]);
        Assert.assertEquals(origIssueKeys[4], newIssueKeys[last]);        
    }

    @Test
    public void testRankFirstAfterLast()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        int last = origIssueKeys.length - 1;
        int first = 0;
        // Every other issue shifts one place toward the front, so a,b,...,g becomes b,...,g,a.
        rank(origIssueKeys[first], RankOperation.AFTER, origIssueKeys[last], true);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[first + 1], newIssueKeys[first]);
        Assert.assertEquals(origIssueKeys[first], newIssueKeys[last]);
        Assert.assertEquals(origIssueKeys[last], newIssueKeys[last - 1]);
    }

    @Test
    public void testRankLastBeforeFirst()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        int last = origIssueKeys.length - 1;
        int first = 0;
        // Every other issue shifts one place back, so a,...,f,g becomes g,a,...,f and the old
        // last-1 issue ends up last.
        rank(origIssueKeys[last], RankOperation.BEFORE, origIssueKeys[first], true);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[first], newIssueKeys[first + 1]);
        Assert.assertEquals(origIssueKeys[last - 1], newIssueKeys[last]);
        Assert.assertEquals(origIssueKeys[last], newIssueKeys[first]);
    }

    @Test
    public void testRankFirstBeforeFirstResultingInNoChange()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        int issue0 = 0;
        // The same key is both the issue and the anchor, so the request must be accepted but
        // report wasChanged false and leave the order alone.
        rank(origIssueKeys[issue0], RankOperation.BEFORE, origIssueKeys[issue0], false);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[issue0], newIssueKeys[issue0]);
        Assert.assertEquals(origIssueKeys[issue0 + 1], newIssueKeys[issue0 + 1]);
    }

    @Test
    public void testRankLastAfterLastResultingInNoChange()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        int last = origIssueKeys.length - 1;
        // Ranks the last issue before itself; as with the first issue, the response must report no
        // change.
        rank(origIssueKeys[last], RankOperation.BEFORE, origIssueKeys[last], false);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[last], newIssueKeys[last]);
    }

    @Test
    public void testMultiRankBeforeFirst()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        int first = 0;
        int multi1  = 3;
        int multi2 = 5;
        // Both keys go before the first issue in the order they are passed: a,b,c,d,e,f,...
        // becomes d,f,a,b,c,e,...
        rank2(origIssueKeys[multi1], origIssueKeys[multi2], RankOperation.BEFORE, origIssueKeys[first]);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[multi1], newIssueKeys[first]);
        Assert.assertEquals(origIssueKeys[multi2], newIssueKeys[first+1]);
        Assert.assertEquals(origIssueKeys[first], newIssueKeys[first+2]);
    }

    @Test
    public void testMultiRankAfterLast()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        int last = origIssueKeys.length - 1;
        int multi1  = 3;
        int multi2 = 5;
        // With seven issues a..g, moving d and f after g gives a,b,c,e,g,d,f, so the old last
        // issue falls to last-2 and the pair takes the last two places in the order given.
        rank2(origIssueKeys[multi1], origIssueKeys[multi2], RankOperation.AFTER, origIssueKeys[last]);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[multi1], newIssueKeys[last-1]);
        Assert.assertEquals(origIssueKeys[multi2], newIssueKeys[last]);
        Assert.assertEquals(origIssueKeys[last], newIssueKeys[last-2]);
    }

    @Test
    public void testMultiFirstAndLastToMiddle()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        int multi1  = 0;
        int multi2 = origIssueKeys.length - 1;
        // Integer division: with seven issues middle is 3, and with eight it is 7/2 = 3.
        int middle = (multi1 + multi2) / 2;
        // With a..g, moving a and g after d gives b,c,d,a,g,e,f: d shifts up to middle-1 and the
        // pair lands at middle and middle+1.
        rank2(origIssueKeys[multi1], origIssueKeys[multi2], RankOperation.AFTER, origIssueKeys[middle]);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[multi1], newIssueKeys[middle]);
        Assert.assertEquals(origIssueKeys[multi2], newIssueKeys[middle+1]);
        Assert.assertEquals(origIssueKeys[middle], newIssueKeys[middle-1]);
    }

    @Test
    public void testMultiManyToMiddle()
    {
        String[] origIssueKeys = getIssueKeys("origIssueKeys");
        // Every index from 0 to 6 except the anchor 3, so at least seven issues are needed.
        int multi[]  = new int[] { 0,1,2,4,5,6 };
        int middle = 3;
        List<String> selectedKeys = new ArrayList<String>();
        for (int idx : multi)
        {
            selectedKeys.add(origIssueKeys[idx]);
        }
        // After the move, d leads and a,b,c,e,f,g follow in the listed order; any issue from index
        // 7 onward keeps its place.
        rankn(selectedKeys, RankOperation.AFTER, origIssueKeys[middle]);

        String[] newIssueKeys = getIssueKeys("newIssueKeys");
        Assert.assertEquals(newIssueKeys.length, origIssueKeys.length);
        Assert.assertEquals(origIssueKeys[middle], newIssueKeys[0]);
        Assert.assertEquals(origIssueKeys[multi[0]], newIssueKeys[1]);
        Assert.assertEquals(origIssueKeys[multi[1]], newIssueKeys[2]);
        Assert.assertEquals(origIssueKeys[multi[2]], newIssueKeys[3]);
        Assert.assertEquals(origIssueKeys[multi[3]], newIssueKeys[4]);
        Assert.assertEquals(origIssueKeys[multi[4]], newIssueKeys[5]);
        Assert.assertEquals(origIssueKeys[multi[5]], newIssueKeys[6]);
    }

    // Selects which request type the ranking helpers build and which client call they make.
    private static enum RankOperation { BEFORE, AFTER}

    // Sends a single-key RankBefore or RankAfter request and requires an OK status and exactly one
    // rankable change whose wasChanged equals changed, so callers must state in advance whether
    // the move alters the order.
    private void rank(String issueKey, RankOperation rankOperation, String issueToRankAroundKey, boolean changed)
    {
        Response<RankResponse> response;
        if (rankOperation == RankOperation.BEFORE)
        {
            RankBefore rankBefore = new RankBefore()
                .customFieldId(rankCustomFieldId)
                .issueKeys(new String[] { issueKey })
                .rankBeforeKey(issueToRankAroundKey);
            response = rankClient.putRankBefore(rankBefore);
        }
        else
        {
            RankAfter rankAfter = new RankAfter()
                .customFieldId(rankCustomFieldId)
                .issueKeys(new String[] { issueKey })
                .rankAfterKey(issueToRankAroundKey);
            response = rankClient.putRankAfter(rankAfter);
        }
        ResponseStatusCodeMatcher.assertOk(response);
        MatcherAssert.assertThat(response.body.rankableChanges.size(), Matchers.is(1));
        MatcherAssert.assertThat(response.body.rankableChanges.get(0).wasChanged, Matchers.is(changed));
    }

    // Same as rank with two keys in one request, but both changes must report wasChanged true, so
    // it suits only moves where both issues actually change position.
    private void rank2(String issueKey1, String issueKey2, RankOperation rankOperation, String issueToRankAroundKey)
    {
        Response<RankResponse> response;
        if (rankOperation == RankOperation.BEFORE)
        {
            RankBefore rankBefore = new RankBefore()
                .customFieldId(rankCustomFieldId)
                .issueKeys(new String[] { issueKey1, issueKey2 })
                .rankBeforeKey(issueToRankAroundKey);
            response = rankClient.putRankBefore(rankBefore);
        }
        else
        {
            RankAfter rankAfter = new RankAfter()
                .customFieldId(rankCustomFieldId)
                .issueKeys(new String[] { issueKey1, issueKey2 })
                .rankAfterKey(issueToRankAroundKey);
            response = rankClient.putRankAfter(rankAfter);
        }
        ResponseStatusCodeMatcher.assertOk(response);
        MatcherAssert.assertThat(response.body.rankableChanges.size(), Matchers.is(2));
        MatcherAssert.assertThat(response.body.rankableChanges.get(0).wasChanged, Matchers.is(true));
        MatcherAssert.assertThat(response.body.rankableChanges.get(1).wasChanged, Matchers.is(true));
    }

    // Accepts any number of keys but checks only the status code, so the tests that use it rely on
    // the order comparison alone to catch a wrong result.
    private void rankn(List<String> issueKeySet, RankOperation rankOperation, String issueToRankAroundKey)
    {
        Response<RankResponse> response;
        if (rankOperation == RankOperation.BEFORE)
        {
            RankBefore rankBefore = new RankBefore()
                    .customFieldId(rankCustomFieldId)
                    .issueKeys(issueKeySet.toArray(new String[issueKeySet.size()]))
                    .rankBeforeKey(issueToRankAroundKey);
            response = rankClient.putRankBefore(rankBefore);
        }
        else
        {
            RankAfter rankAfter = new RankAfter()
                    .customFieldId(rankCustomFieldId)
                    .issueKeys(issueKeySet.toArray(new String[issueKeySet.size()]))
                    .rankAfterKey(issueToRankAroundKey);
            response = rankClient.putRankAfter(rankAfter);
        }
        ResponseStatusCodeMatcher.assertOk(response);
    }

    // Reads planning data for the scrum board of the active-sprint data set and returns the keys
    // in response order, which the tests treat as rank order; name is only the label in the
    // printed log.
    private String[] getIssueKeys(String name)
    {
        Response<PlanningData> planningDataResponse = planningModeClient.getData
                (ActiveSprintDataSet.RapidViews.SCRUM.id);
        final Iterable<RapidBoardIssue> issues = planningDataResponse.body.issues;
        Iterable<String> issueKeys = Iterables.transform(issues, new Function<RapidBoardIssue, String>()
        {
            @Override
            public String apply(@Nullable RapidBoardIssue rapidBoardIssue)
            {
                return rapidBoardIssue.key;
            }
        });
        // Iterables.transform returns a lazy view, so copying it into a list reads each key once
        // and allows the two array conversions below.
        List<String> issueKeysArray = Lists.newArrayList(issueKeys);
        logIssueKeys(name, issueKeysArray.toArray(new String[issueKeysArray.size()]));
        return issueKeysArray.toArray(new String[issueKeysArray.size()]);
    }

    // Prints the label followed by the keys, each with a trailing space, in brackets; keys x and y
    // under origIssueKeys print origIssueKeys[x y ].
    private void logIssueKeys(String name, String[] keys)
    {
        StringBuffer sb = new StringBuffer(name + "[");
        for (String key : keys)
            sb.append(key + " ");
        sb.append("]");
        System.out.println(sb.toString());    }
}
