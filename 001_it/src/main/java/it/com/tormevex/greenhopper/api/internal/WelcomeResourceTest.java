/*
 * Integration tests that create a project through the welcome REST client with a Kanban or Scrum
 * preset, with and without sample data, and then check the board that comes with it. Each test
 * builds a create-project request, sends it with putCreateProject and checks status, key and
 * returned preset through assertProject. It then uses the board id from that response to load the
 * board's edit model with a second client and compares its mapped columns one by one. Both clients
 * are built in prepare from the environment data and are shared by all tests in the class.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.util.collect.CollectionBuilder;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.collection.IsCollectionWithSize;
import org.hamcrest.collection.IsEmptyCollection;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore ("test-data.zip")
public class WelcomeResourceTest extends AbstractGreenHopperRestTest
{
    // Both clients are assigned in prepare, so they are null until the @Before step has run.
    private WelcomeClient welcomeClient;
    private RapidViewConfigClient rapidViewConfigClient;

    @Override
    @Before
    public void prepare()
    {
        // Calling super first keeps the base class's setup, which this override would otherwise
        // replace under JUnit's @Before handling.
        super.prepare();
        welcomeClient = new WelcomeClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
    }

    @Test
    public void testCreateKanbanProjectWithoutSampleDataWithSimplifiedWorkflow()
    {
        final WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder()
                .withProjectName("New Project")
                .withKey("NPR")
                .withLead("admin")
                .withPreset("kanban")
                .withSampleData(false)
                .build();

        final Response<CreatedProjectAndBoard> result = welcomeClient.putCreateProject(createProjectRequest);

        assertProject(result, "NPR", "kanban");

        // The Kanban board reports Backlog twice: first the backlog column that has no statuses,
        // checked at index 0, then an ordinary column mapped to the Backlog status.
        Assert.assertEquals("Column names should match", CollectionBuilder.newBuilder("Backlog", "Backlog", "Selected for Development", "In Progress", "Done").asList(), result.body.rapidView.columnNames);

        final RapidListConfig rapidListConfig = assertEditModel(result);

        final List<RapidListConfig.Column> columns = rapidListConfig.mappedColumns;
        Assert.assertEquals("Should be five columns", 5L, columns.size());

        // Index 0 must be the Kanban backlog column with no statuses; indexes 1 to 4 each map
        // exactly one status of the same name, with zero issues because no sample data was
        // requested.
        assertUnmappedKanbanBacklogColumn(columns.get(0), "Backlog");
        assertColumn(columns.get(1), "Backlog", 0);
        assertColumn(columns.get(2), "Selected for Development", 0);
        assertColumn(columns.get(3), "In Progress", 0);
        assertColumn(columns.get(4), "Done", 0);

        // An empty unmapped list means no status of the new board was left outside a column.
        Assert.assertTrue("Should not be any unmapped statuses", rapidListConfig.unmappedStatuses.isEmpty());
    }

    @Test
    public void testCreateScrumProjectWithoutSampleDataWithSimplifiedWorkflow()
    {
        final WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder()
                .withProjectName("New Project")
                .withKey("NPR")
                .withLead("admin")
                .withPreset("scrum")
                .withSampleData(false)
                .build();

        final Response<CreatedProjectAndBoard> result = welcomeClient.putCreateProject(createProjectRequest);

        assertProject(result, "NPR", "scrum");

        // Scrum gets three columns and no separate backlog column, unlike the Kanban cases.
        Assert.assertEquals("Column names should match", CollectionBuilder.newBuilder("To Do", "In Progress", "Done").asList(), result.body.rapidView.columnNames);

        final RapidListConfig rapidListConfig = assertEditModel(result);

        final List<RapidListConfig.Column> columns = rapidListConfig.mappedColumns;
        Assert.assertEquals("Should be three columns", 3L, columns.size());

        assertColumn(columns.get(0), "To Do", 0);
        assertColumn(columns.get(1), "In Progress", 0);
        assertColumn(columns.get(2), "Done", 0);

        Assert.assertTrue("Should not be any unmapped statuses", rapidListConfig.unmappedStatuses.isEmpty());
    }

    @Test
    public void testCreateKanbanProjectWithSampleDataWithSimplifiedWorkflow()
    {
        final WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder()
                .withProjectName("New Project")
                .withKey("NPR")
                .withLead("admin")
                .withPreset("kanban")
                .withSampleData(true)
                .build();

        final Response<CreatedProjectAndBoard> result = welcomeClient.putCreateProject(createProjectRequest);

        // With sample data the returned preset is sample_kanban, although the request still asked
        // for kanban.
        assertProject(result, "NPR", "sample_kanban");

        final RapidListConfig rapidListConfig = assertEditModel(result);

        final List<RapidListConfig.Column> columns = rapidListConfig.mappedColumns;

        Assert.assertEquals("Column names should match", CollectionBuilder.newBuilder("Backlog", "Backlog", "Selected for Development", "In Progress", "Done").asList(), result.body.rapidView.columnNames);

        MatcherAssert.assertThat("Should be five columns", columns, IsCollectionWithSize.<RapidListConfig.Column>hasSize(5));
        assertUnmappedKanbanBacklogColumn(columns.get(0), "Backlog");
        // Sample data puts 4, 1, 2 and 9 issues into the four status columns, 16 in total; the
        // backlog column at index 0 has no status and so no count to check.
        assertColumn(columns.get(1), "Backlog", 4);
        assertColumn(columns.get(2), "Selected for Development", 1);
        assertColumn(columns.get(3), "In Progress", 2);
        assertColumn(columns.get(4), "Done", 9);

        Assert.assertTrue("Should not be any unmapped statuses", rapidListConfig.unmappedStatuses.isEmpty());
    }


    // The status code is asserted before result.body is read, so the key and preset are compared
    // only on an accepted response.
    private void assertProject(Response<CreatedProjectAndBoard> result, String expectedProjectKey, String expectedPreset)
    {
        ResponseStatusCodeMatcher.assertOk(result);

        Assert.assertEquals("Key should match", expectedProjectKey, result.body.project.key);

        Assert.assertEquals("Preset should match", expectedPreset, result.body.preset);
    }

    // Uses the board id returned by the create call to load that board's edit model from the
    // configuration client, asserts that this second call succeeded, and returns only the column
    // configuration for the caller to inspect.
    private RapidListConfig assertEditModel(Response<CreatedProjectAndBoard> result)
    {
        final Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(result.body.rapidView.id);
        ResponseStatusCodeMatcher.assertOk(editModel);
        return editModel.body.rapidListConfig;
    }

    // Requires a one-to-one column: exactly one mapped status, named like the column, whose issue
    // count equals expectedIssueCount; the count is unboxed with longValue, so a missing count
    // throws instead of failing the assertion.
    private void assertColumn(RapidListConfig.Column column, String columnAndStatusName, long expectedIssueCount)
    {
        Assert.assertEquals("Column name should match", columnAndStatusName, column.name);

        Assert.assertEquals("Expect one status", 1L, column.mappedStatuses.size());

        Assert.assertEquals("Status name should match", columnAndStatusName, column.mappedStatuses.get(0).name);
        Assert.assertEquals("Number of issues should match", expectedIssueCount, column.mappedStatuses.get(0).issueCount.longValue());
    }

    // Checks the Kanban backlog column: flagged isKanPlanColumn, named as given, and with an empty
    // status list, which is why assertColumn, needing one status, cannot be used for it.
    private void assertUnmappedKanbanBacklogColumn(RapidListConfig.Column column, final String columnName)
    {
        MatcherAssert.assertThat("Expected column to be Kanban backlog column", column.isKanPlanColumn, Is.is(true));
        MatcherAssert.assertThat("Column name should match", column.name, Is.is(columnName));
        MatcherAssert.assertThat("Expect no status", column.mappedStatuses, IsEmptyCollection.<Status>empty());
    }
}
