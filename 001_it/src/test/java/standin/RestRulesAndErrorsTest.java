/*
 * Checks two things through JUnit runs and HostStandIn. The first counts the restore requests a
 * class sends under @Restore and under @RestoreOnce. The second sends one REST call that the host
 * refuses, then inspects the returned error and how ResponseStatusCodeMatcher treats it.
 */
package standin;

import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;

import it.com.tormevex.greenhopper.api.rest.epic.EpicPropertiesResourceTest;
import it.com.tormevex.greenhopper.api.rest.sprint.SprintResourceTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.Request;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

/** The REST bases' restore rules and the clients' error path, through first-commit classes and the stand-in. */
public class RestRulesAndErrorsTest
{
    @Test
    public void restoreRunsBeforeEachTestAndRestoreOnceOncePerClass() throws Exception
    {
        // @Restore on a class of five tests, then @RestoreOnce on a class of two.
        assertThat(StandInRuns.restores(StandInRuns.run(Request.aClass(SprintResourceTest.class))), hasSize(5));
        // restores keeps only the bodies of POSTs to the restore endpoint. A once-per-class
        // restore gives a single body for two tests.
        final List<String> once = StandInRuns.restores(StandInRuns.run(Request.aClass(EpicPropertiesResourceTest.class)));
        assertThat(once, hasSize(1));
        // The quotes make the check match the whole JSON string "test-data.zip", not a longer name
        // that contains it.
        assertThat(once.get(0), containsString("\"test-data.zip\""));
    }

    @Test
    public void aRefusedCallIsReturnedWithTheHostsErrorsAndFailsAssertOk() throws Exception
    {
        // Started here because this test calls the client directly, not through StandInRuns.run.
        final HostStandIn standIn = new HostStandIn(StandInRuns.BASE_URL).start();
        try
        {
            final Response<?> response = new SprintClient(new TestKitLocalEnvironmentData()).getSprint(7);

            assertThat(response.statusCode, is(404));
            // The error message must name the method and the full path, context path included.
            assertThat(response.entity.errorMessages, contains(containsString("GET " + StandInRuns.BASE_URL.getPath() + "/rest/agile/1.0/sprint/7")));
            ResponseStatusCodeMatcher.assertNotFound(response);
            // assertOk must reject the 404, and its message must carry the status code.
            final AssertionError error = assertThrows(AssertionError.class, () -> ResponseStatusCodeMatcher.assertOk(response));
            assertThat(error.getMessage(), containsString("404"));
        }
        finally
        {
            standIn.stop();
        }
    }
}
