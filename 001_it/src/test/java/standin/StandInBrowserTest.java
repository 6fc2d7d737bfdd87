package standin;

import com.atlassian.greenhopper.dataset.DefaultDataSet;

import it.com.tormevex.greenhopper.rapid.board.report.ControlChartRefinementSmokeTest;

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
        final List<HostStandIn.Request> requests = StandInRuns.run(Request.aClass(ControlChartRefinementSmokeTest.class));

        StandInRuns.assertRestored(requests, "test-data.zip");
        final List<String> calls = StandInRuns.calls(requests);
        assertThat(calls, hasItem("POST /login.jsp"));
        // Its first step opens the report mode of the board it works on.
        assertThat(calls, hasItem("GET /secure/RapidBoard.jspa?rapidView=" + DefaultDataSet.RapidViews.ASD.id));
    }
}
