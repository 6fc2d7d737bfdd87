/*
 * Integration tests for the workflow REST resources, run against the data set named in @Restore.
 * Each test drives the server through REST clients built in prepare from the environment data. One
 * test creates a scrum project and adds a status through its board. Two tests convert an existing
 * project to the simplified workflow, and the one with issues polls the returned long-running
 * task. Both conversion tests end in verifySimplifiedWorkflow, which creates a new board on the
 * project and reads its edit model to check the simplified-workflow flag.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.JiraTaskClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.WorkflowClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.ConvertWorkflow;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.functest.greenhopper.rest.internal.model.workflow.JiraTaskStatus;
import com.atlassian.greenhopper.dataset.Jira504DataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

@Restore ("test-data-5.0.4.zip")
public class WorkflowResourceTest extends AbstractGreenHopperRestTest
{
    // Clients are rebuilt in prepare before every test, so each test gets new instances bound to
    // the same environment data.
    private WelcomeClient welcomeClient;
    private WorkflowClient workflowClient;
    private JiraTaskClient jiraTaskClient;
    private RapidViewClient rapidViewClient;
    private RapidViewConfigClient rapidViewConfigClient;

    @Override
    @Before
    public void prepare()
    {
        // Superclass setup runs before the clients are built from its environment data.
        super.prepare();
        welcomeClient = new WelcomeClient(getEnvironmentData());
        workflowClient = new WorkflowClient(getEnvironmentData());
        jiraTaskClient = new JiraTaskClient(getEnvironmentData());
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
    }

    @Test
    public void testCreatingAWorkflowStatusShowsItPresentInWorkflow() throws Exception
    {
        // Sample data is off, so the new project starts without issues; the scrum preset also
        // gives it a board, whose id is read from the response below.
        final WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder()
                .withKey("WRTCAW")
                .withPreset("scrum")
                .withProjectName("Workflow Resource Test Create A Workflow")
                .withSampleData(false)
                .withLead("admin")
                .build();

        // assertOk fails the test on a non-OK status and otherwise yields the typed body.
        final CreatedProjectAndBoard response = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(createProjectRequest));

        final Long rapidViewId = response.rapidView.id;
        // The status is created by board id; the test checks only the flag in the returned model
        // and does not read the workflow itself.
        final Status status = workflowClient.postCreateStatus(rapidViewId, "In QA");
        assertThat(status.isPresentInWorkflow, is(true));

    }

    @Test
    public void testSimplifiedWorkflowMigrationWithIssues() throws Exception
    {
        final String projectKey = Jira504DataSet.Projects.FULL.key;
        log("Attempting to convert workflow for project '%s' to simplified workflow...", projectKey);
        // A project with issues gets a migration task id back. numIssuesToMigrate is unboxed to an
        // int below, so it is checked for null first to avoid a NullPointerException.
        ConvertWorkflow convertWorkflow = workflowClient.postConvertWorkflow(projectKey);
        assertThat(convertWorkflow.numIssuesToMigrate, notNullValue());
        int numIssuesToMigrate = convertWorkflow.numIssuesToMigrate;
        assertThat("Project FULL should have issues to migrate", numIssuesToMigrate, greaterThan(0));

        assertThat(convertWorkflow.taskId, Matchers.notNullValue());

        log("Got a long running task ID '%d' for migration", convertWorkflow.taskId);

        // A one-second pause gives the task time to run before the first poll.
        Thread.sleep(1000L);

        // retryCount is declared outside the loop because its final value marks a timeout: a break
        // on poll k (0 to 4) leaves it at k, while five unfinished polls leave it at 5. Each
        // unfinished poll sleeps 3 s, including the last one, so the test gives up after about 1 s
        // + 5 × 3 s = 16 s.
        int retryCount;
        JiraTaskStatus taskStatus = null;
        for (retryCount = 0; retryCount < 5; retryCount++)
        {
            taskStatus = jiraTaskClient.getTaskStatus(convertWorkflow.taskId);
            if (taskStatus.finished)
            {
                log("Task '%d' has finished", convertWorkflow.taskId);
                break;
            }
            else
            {
                log("Task '%d' not yet finished after polling %d times...", convertWorkflow.taskId, retryCount);
                // Wait a reasonable period of time before polling again
                Thread.sleep(3000L);
            }
        }

        // A value of 5 means no poll saw the task finished.
        if (retryCount == 5)
        {
            fail("Task did not complete in 15 seconds... something is wrong");
        }
        else if (taskStatus != null)
        {
            // This branch is only reached after a break, so finished is already true here. The
            // error collection is put into the message so that a failure shows the task's errors.
            assertThat("Should have received no errors from the task: " + taskStatus.errorCollection.toString(), taskStatus.errorCollection.hasAnyErrors(), is(false));
            assertThat("Task should have finished", taskStatus.finished, is(true));
            assertThat("Task should have been successful", taskStatus.successful, is(true));

            // Conversion is confirmed through a new board on the project rather than through the
            // task result.
            verifySimplifiedWorkflow(Jira504DataSet.Projects.FULL.id);
        }
    }

    @Test
    public void testSimplifiedWorkflowMigrationWithNoIssues() throws Exception
    {
        final String projectKey = Jira504DataSet.Projects.EMPTY.key;
        log("Attempting to convert workflow for project '%s' to simplified workflow...", projectKey);
        ConvertWorkflow convertWorkflow = workflowClient.postConvertWorkflow(projectKey);
        assertThat(convertWorkflow.numIssuesToMigrate, notNullValue());

        int numIssuesToMigrate = convertWorkflow.numIssuesToMigrate;
        assertThat("Project EMPTY should have no issues to migrate", numIssuesToMigrate, is(0));

        // With nothing to migrate no task id is returned, so the test verifies the workflow
        // straight away without polling.
        assertThat(convertWorkflow.taskId, Matchers.nullValue());

        verifySimplifiedWorkflow(Jira504DataSet.Projects.EMPTY.id);
    }

    private void verifySimplifiedWorkflow(final Long projectId)
    {
        // A new board is created for the project on each call, and its id is used to fetch the
        // edit model.
        Long rapidViewId = createBoard(projectId);

        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(rapidViewId);
        assertOk(editModel);
        assertThat("Should be using simplified workflow after conversion", editModel.body.rapidListConfig.workflow.usingSimplifiedWorkflow, is(true));
    }

    private Long createBoard(long projectId)
    {
        // The current time in milliseconds makes each board name differ from earlier ones; the
        // board covers only the given project and uses the scrum preset.
        final CreatePresetsRequest createPresetsRequest = new CreatePresetsRequest().name("Board " + System.currentTimeMillis())
                .projectIds(new Long[]{projectId}).preset("scrum");
        final Response<CreateResponse> result = rapidViewClient.postCreateViewPresets(createPresetsRequest);
        return result.body.id;
    }
}
