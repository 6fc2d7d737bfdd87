/*
 * Integration tests for the internal rank endpoint and the LexoRank integrity report. prepare
 * builds three clients from one environment data. RankClient posts rank requests, LexoRankClient
 * fetches the integrity report, and ClientUtils looks up the managed rank field id that the rank
 * requests target. The rank test moves two issues before a third issue, then after it. The
 * integrity test creates a new rank custom field, then requires every result in every report to
 * pass.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RankClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RankModel;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Arrays;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link com.atlassian.greenhopper.api.internal.RankInternalResource}
 */
@Restore("test-data.zip")
public class RankInternalResourceTest extends AbstractGreenHopperRestTest
{

    private RankClient rankClient;
    private LexoRankClient lexoRankClient;
    private ClientUtils clientUtils;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        final JIRAEnvironmentData environmentData = getEnvironmentData();
        rankClient = new RankClient(environmentData);
        lexoRankClient = new LexoRankClient(environmentData);
        clientUtils = new ClientUtils(environmentData);
    }

    @Test
    public void testRankBeforeHappyPath()
    {
        // arrange
        RankModel model = new RankModel();
        // The field id is looked up once and reused in both requests, so both move the issues
        // within the same rank field.
        Long managedRankFieldId = clientUtils.getManagedRankFieldId();
        model.customFieldId = managedRankFieldId;
        model.issueKeys = Arrays.asList("FULL-2", "FULL-3");
        // Ranks FULL-2 and FULL-3 ahead of FULL-1. Only rankBeforeKey is set, and a fresh model is
        // built below so this value does not carry into the rank-after request.
        model.rankBeforeKey = "FULL-1";
        // act
        Response<RankModel> result = rankClient.rank(model);
        // assert
        ResponseStatusCodeMatcher.assertOk(result);

        // arrange
        model = new RankModel();
        model.customFieldId = managedRankFieldId;
        model.issueKeys = Arrays.asList("FULL-2", "FULL-3");
        // The second request ranks the same two issues after FULL-1, starting from the order the
        // first request left, so both directions are checked in sequence.
        model.rankAfterKey = "FULL-1";
        // act
        result = rankClient.rank(model);
        // assert
        ResponseStatusCodeMatcher.assertOk(result);
    }

    @Test
    public void testCreateNewRankFieldAndCheckIntegrity()
    {
        // arrange
        backdoor().customFields().createCustomField("New Rank", "New Rank Field", "com.pyxis.greenhopper.jira:gh-lexo-rank", null);

        // act
        LexoRankClient.LexoRankIntegrityResult integrityReport = ResponseStatusCodeMatcher.assertOk(lexoRankClient.getIntegrityReport());

        // assert
        for (LexoRankClient.LexoRankIntegrityCheckReport report : integrityReport.reports)
        {
            for (LexoRankClient.LexoRankIntegrityCheckResult result : report.results)
            {
                // The result's description is passed as the assertion message, so a failure names
                // the check that did not pass.
                Assert.assertThat(result.description, result.passed, Matchers.is(true));
            }
        }
    }
}
