/*
 * Integration tests call the work client's transitions lookup against a server restored from a
 * transitions data archive. One test reads the workflow mapping and transitions for a single
 * project and checks them entry by entry. The other sends one project id more than the assumed
 * limit and expects a bad request. prepare builds the work client before each test, and a factory
 * method builds the expected transition entries passed to the matcher.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.WorkClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkTransitionsResponse;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.dataset.WorkflowTransitionsDataSet.PROJECT_ID;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isWorkTransitionEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@Restore ("transitions.zip")
public class WorkResourceTransitionsTest extends AbstractGreenHopperRestTest
{

    // The project limit this test assumes the server enforces; the error test sends 101 ids, one
    // more than this.
    private static final int DEFAULT_MAX_NUMBER_OF_PROJECTS = 100;

    private WorkClient workClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        workClient = new WorkClient(getEnvironmentData());
    }

    @Test
    public void testGetTransitionsForProjects() throws Exception
    {
        Response<WorkTransitionsResponse> response = workClient.getTransitions(getProjectIds());
        assertOk(response);

        WorkTransitionsResponse transitionsResponse = response.body;
        // The response maps each project id to a map of issue type id to workflow name, and each
        // workflow name to its transitions; here all five issue types must map to the same
        // workflow.
        Map<String, String> projectAndIssueTypeToWorkflow = transitionsResponse.projectAndIssueTypeToWorkflow.get(PROJECT_ID);
        List<WorkTransitionsResponse.WorkTransitionEntry> transitions = transitionsResponse.workflowToTransitions.get("Complex workflow");

        assertTrue(projectAndIssueTypeToWorkflow.size() == 5);
        assertEquals(projectAndIssueTypeToWorkflow.get("10000"), "Complex workflow");
        assertEquals(projectAndIssueTypeToWorkflow.get("10101"), "Complex workflow");
        assertEquals(projectAndIssueTypeToWorkflow.get("10001"), "Complex workflow");
        assertEquals(projectAndIssueTypeToWorkflow.get("10100"), "Complex workflow");
        assertEquals(projectAndIssueTypeToWorkflow.get("10102"), "Complex workflow");

        assertTrue(transitions.size() == 3);
        // Expected order: Create has no source status (null) and is the initial transition, Start
        // goes from status 1 to 3, and Finished goes from 3 to 6 with conditions and a screen.
        assertThat(transitions.get(0), isWorkTransitionEntry(workTransitionEntryFactory(1, null, 1L, "Create", false, false, true, true)));
        assertThat(transitions.get(1), isWorkTransitionEntry(workTransitionEntryFactory(11, 1L, 3L, "Start", false, false, false, false)));
        assertThat(transitions.get(2), isWorkTransitionEntry(workTransitionEntryFactory(21, 3L, 6L, "Finished", true, true, false, false)));

        assertTrue(true);
    }
    
    @Test
    public void testReturnsErrorWhenToManyProjects() throws Exception
    {
        List<Long> projectIds = new ArrayList<Long>();
        // The increment comes before each add, so the ids run from 10001 to 10101, 101 in all.
        long id = 10000L;
        for(int i = 0; i < (DEFAULT_MAX_NUMBER_OF_PROJECTS + 1); i++)
        {
            id++;
            projectIds.add(id);
        }

        Response<WorkTransitionsResponse> response = workClient.getTransitions(projectIds);
        assertBadRequest(response);
    }

    private WorkTransitionsResponse.WorkTransitionEntry workTransitionEntryFactory(
            int transitionId, 
            Long fromStatusId,
            Long toStatusId, 
            String name, 
            boolean hasCondition, 
            boolean hasScreen, 
            boolean hasValidators, 
            boolean isInitial)
    {
        // isGlobal is always false, so these expected entries cannot describe a global transition;
        // hasCondition is stored in hasConditions and the other arguments go to their like-named
        // fields.
        WorkTransitionsResponse.WorkTransitionEntry entry = new WorkTransitionsResponse.WorkTransitionEntry();
        entry.transitionId = transitionId;
        entry.fromStatusId = fromStatusId;
        entry.toStatusId = toStatusId;
        entry.name = name;
        entry.hasConditions = hasCondition;
        entry.hasScreen = hasScreen;
        entry.hasValidators = hasValidators;
        entry.isInitial = isInitial;
        entry.isGlobal = false;

        return entry;
    }

    private List<Long> getProjectIds()
    {
        // Returns a fixed-size list holding only PROJECT_ID, the one project the restored data is
        // checked against.
        return Arrays.asList(PROJECT_ID);
    }

}
