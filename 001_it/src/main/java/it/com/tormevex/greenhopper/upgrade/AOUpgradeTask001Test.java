/*
 * Checks that, starting from an older data set, the rank data ends up passing every integrity
 * check. The test first polls an application property until it shows a data version of at least 1.
 * It then fetches the rank integrity report over REST and asserts that each result of each report
 * passed, naming the failing check in the message.
 */
package it.com.tormevex.greenhopper.upgrade;

import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient;
import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient.LexoRankIntegrityCheckReport;
import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient.LexoRankIntegrityCheckResult;
import com.atlassian.functest.greenhopper.rest.internal.client.LexoRankClient.LexoRankIntegrityResult;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Optional;

import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

@Restore ("test-data-7.0.0.zip")
public class AOUpgradeTask001Test extends AbstractGreenHopperRestTest {
    private static final int REQUIRED_DATA_VERSION = 1;
    private static final int SLEEP_TIME = 1000;
    private static final int SLEEP_RETRIES = 10;

    private LexoRankClient lexoRankClient;

    @Override
    public void prepare() {
        super.prepare();

        lexoRankClient = new LexoRankClient(getEnvironmentData());
    }

    @Test
    public void shouldPassAllIntegrityChecks() {
        // Waiting first gives the upgrade time to finish before the report is read.
        waitForUpgradeTask();
        final LexoRankIntegrityResult integrityReports = assertOk(lexoRankClient.getIntegrityReport());
        for (LexoRankIntegrityCheckReport report : integrityReports.reports) {
            for (LexoRankIntegrityCheckResult checkResult : report.results) {
                assertThat(checkResult.name + " failed.", checkResult.passed, is(true));
            }
        }
    }

    // Polls up to 10 times with a 1000 ms sleep between reads, so about 10 seconds at most. A
    // missing property becomes an empty Optional and polling continues, while a non-integer value
    // makes parseInt throw. If the version never reaches 1, the loop just ends and the integrity
    // checks run anyway.
    private void waitForUpgradeTask() {
        int count = 0;
        while(count < SLEEP_RETRIES) {
            final Optional<Integer> dataVersion = Optional.ofNullable(
                    jira.backdoor().applicationProperties().getString("AO_60DB71_#")).map(Integer::parseInt);
            if (dataVersion.isPresent() && dataVersion.get() >= REQUIRED_DATA_VERSION) {
                return;
            }

            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            count++;
        }
    }
}
