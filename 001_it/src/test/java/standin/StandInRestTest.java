package standin;

import it.com.tormevex.greenhopper.api.rest.sprint.SprintResourceTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.Request;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItem;

/** A REST test class of the first commit, run with JUnit, reaches the stand-in with its own requests. */
public class StandInRestTest
{
    @Test
    public void sprintResourceTestRestoresItsDataSetAndSendsItsFirstCall() throws Exception
    {
        final List<HostStandIn.Request> requests = StandInRuns.run(Request.aClass(SprintResourceTest.class));

        // The class's restore must name empty-jira.zip.
        StandInRuns.assertRestored(requests, "empty-jira.zip");
        // Its set-up first creates the project "PR" through the host's core REST API.
        assertThat(StandInRuns.calls(requests), hasItem("POST /rest/api/2/project"));
    }
}
