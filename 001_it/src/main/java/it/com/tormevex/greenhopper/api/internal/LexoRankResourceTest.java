/*
 * Tests the LexoRank admin REST endpoints. One test checks that every result of the integrity
 * report passes, and two others suspend and resume rank balancing. prepare builds the client after
 * the superclass setup, and the annotation restores test-data.zip. Each balancing test checks only
 * the status returned by its own call.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient;
import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient.LexoRankIntegrityCheckReport;
import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient.LexoRankIntegrityCheckResult;
import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient.LexoRankIntegrityResult;
import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient.LexoRankStatusResponse;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

@Restore ("test-data.zip")
public class LexoRankResourceTest extends AbstractGreenHopperRestTest
{
    private LexoRankClient lexoRankClient;

    @Override
    public void prepare()
    {
        super.prepare();
        lexoRankClient = new LexoRankClient(getEnvironmentData());
    }

    @Test
    public void testIntegrityReport()
    {
        // every single integrity check of every report has to pass
        final LexoRankIntegrityResult integrityReports = assertOk(lexoRankClient.getIntegrityReport());

        // If there are no reports or no results, the loops make no assertions and the test passes.
        for (LexoRankIntegrityCheckReport report : integrityReports.reports)
        {
            for (LexoRankIntegrityCheckResult checkResult : report.results)
            {
                // The failure message includes the check's name, so a failing run shows which
                // integrity check broke.
                assertThat(checkResult.name + " failed.", checkResult.passed, is(true));
            }
        }
    }

    @Test
    public void suspendBalancing()
    {
        // The response returns the balancing status after the change, so the test reads back the
        // state it just set.
        final LexoRankStatusResponse lexoRankStatus = assertOk(lexoRankClient.setBalanceSuspended(true));
        assertThat(lexoRankStatus.lexoRankBalancingServiceStatus.balancingSuspended, is(true));
    }

    @Test
    public void resumeBalancing()
    {
        // Balancing is left running after this test, while the suspend test leaves it suspended.
        final LexoRankStatusResponse lexoRankStatus = assertOk(lexoRankClient.setBalanceSuspended(false));
        assertThat(lexoRankStatus.lexoRankBalancingServiceStatus.balancingSuspended, is(false));
    }
}
