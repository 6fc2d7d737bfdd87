/*
 * Runs the AcceptanceTestHarness suite, cut down by OnlyClass to the tests of SprintResourceTest,
 * through StandInRuns.run. It then checks the HostStandIn.Request list that run returns:
 * empty-jira.zip was restored and a POST /rest/api/2/project was sent.
 */
package standin;

import it.com.tormevex.greenhopper.AcceptanceTestHarness;
import it.com.tormevex.greenhopper.api.rest.sprint.SprintResourceTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.Request;
import org.junit.runner.manipulation.Filter;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItem;

/** The REST API suite of the first commit, narrowed to one of its classes, reaches the stand-in with that class's requests. */
public class StandInSuiteTest
{
    @Test
    public void acceptanceTestHarnessRunsSprintResourceTestAgainstTheStandIn() throws Exception
    {
        final List<HostStandIn.Request> requests = StandInRuns.run(Request.aClass(AcceptanceTestHarness.class)
                .filterWith(new OnlyClass(SprintResourceTest.class)));

        StandInRuns.assertRestored(requests, "empty-jira.zip");
        assertThat(StandInRuns.calls(requests), hasItem("POST /rest/api/2/project"));
    }

    /** Keeps the suite's tests of one class. */
    private static final class OnlyClass extends Filter
    {
        private final Class<?> testClass;

        OnlyClass(Class<?> testClass)
        {
            this.testClass = testClass;
        }

        @Override
        public boolean shouldRun(Description description)
        {
            if (description.isTest())
            {
                return testClass.getName().equals(description.getClassName());
            }
            // A suite is kept when any test at any depth below it belongs to the class. JUnit asks
            // this of each child suite before it filters inside that suite, so suites holding none
            // of the class's tests are dropped whole.
            return description.getChildren().stream().anyMatch(this::shouldRun);
        }

        @Override
        public String describe()
        {
            return "only " + testClass.getName();
        }
    }
}
