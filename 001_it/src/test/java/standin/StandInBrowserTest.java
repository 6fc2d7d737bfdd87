/*
 * Runs chosen browser test classes or methods through StandInRuns and checks the host requests
 * they leave behind. Each test asserts on the data-set restore and on the "METHOD path" strings
 * that calls produces with the context path removed. Failures inside the run are only printed by
 * StandInRuns, so these tests check the requests, not the runs' results.
 */
package standin;

import com.atlassian.greenhopper.dataset.DefaultDataSet;

import it.com.tormevex.greenhopper.license.AgileTabAvailabilityForSoftwareTest;
import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;
import it.com.tormevex.greenhopper.rapid.board.report.ControlChartRefinementSmokeTest;
import it.com.tormevex.greenhopper.terminology.TerminologyWebTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.Request;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItem;

/** A browser test class of the first commit, run with JUnit in headless Chromium, reaches the stand-in with its own requests. */
public class StandInBrowserTest
{
    @Test
    public void controlChartTestRestoresItsDataSetLogsInAndOpensItsBoard() throws Exception
    {
        // Holds every request HostStandIn received during the run, in order.
        final List<HostStandIn.Request> requests = StandInRuns.run(Request.aClass(ControlChartRefinementSmokeTest.class));

        // assertRestored looks for the quoted data-set name in any restore body.
        StandInRuns.assertRestored(requests, "test-data.zip");
        final List<String> calls = StandInRuns.calls(requests);
        // calls strips the context path, so a login appears as "POST /login.jsp".
        assertThat(calls, hasItem("POST /login.jsp"));
        // Its first step opens the report mode of the board it works on.
        assertThat(calls, hasItem("GET /secure/RapidBoard.jspa?rapidView=" + DefaultDataSet.RapidViews.ASD.id));
    }

    @Test
    public void licenceTestStopsAtTheRefusedLicenceAndStillDeletesEveryUser() throws Exception
    {
        // Request.method runs only that one test of the class.
        final List<String> calls = StandInRuns.calls(StandInRuns.run(
                Request.method(AgileTabAvailabilityForSoftwareTest.class, "testAgileTabOnNavBarIsVisibleToSoftwareUser")));

        assertThat(calls, hasItem("POST /login.jsp"));
        assertThat(calls, hasItem("POST /rest/backdoor/1.0/license"));
        // None of the users is there; each delete is still sent.
        for (BaseJiraSoftwareLicenseTest.Users user : BaseJiraSoftwareLicenseTest.Users.values())
        {
            // One delete is expected for each Users constant, even though none of those users
            // exists on the host.
            assertThat(calls, hasItem("DELETE /rest/backdoor/1.0/users/" + user.getUsername()));
        }
    }

    @Test
    public void terminologyGadgetTestLogsInAndCreatesItsDashboard() throws Exception
    {
        final List<HostStandIn.Request> requests = StandInRuns.run(
                Request.method(TerminologyWebTest.class, "testUserSeesTerminologyChangeOnSprintHealthCheckGadget"));

        // This method restores a different data set from the control chart test.
        StandInRuns.assertRestored(requests, "active-sprint-data.zip");
        final List<String> calls = StandInRuns.calls(requests);
        assertThat(calls, hasItem("POST /login.jsp"));
        // A POST to the backdoor dashboards endpoint marks the dashboard being created.
        assertThat(calls, hasItem("POST /rest/backdoor/1.0/dashboards"));
    }
}
