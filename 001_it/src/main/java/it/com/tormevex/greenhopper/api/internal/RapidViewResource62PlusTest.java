/*
 * Integration tests that create boards from saved JQL filters through REST clients and check how
 * each project status is placed into board columns. prepare builds the three clients before each
 * test, and each test posts a board, reads back its edit model and compares the columns with
 * statuses fetched per project. The shared assertion helpers expect either a four-column layout
 * with an empty leading backlog column or a three-column layout, depending on board type and the
 * KANPLAN dark feature. Tests that switch that site-wide flag off turn it back on in a finally
 * block, because the other kanban tests expect it enabled.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Status;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.google.common.collect.Sets;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Every test runs against the restored data set, which supplies the SCRUM, FULL and EMPTY projects
 * and the Story issue type used below.
 */
@Restore ("test-data.zip")
public class RapidViewResource62PlusTest extends AbstractGreenHopperRestTest
{
    // The three category ids are compared with statusCategory().id() of each status to decide
    // which column a status is expected in.
    private static final Long TO_DO_STATUS_CATEGORY_ID = 2L;
    private static final Long IN_PROGRESS_STATUS_CATEGORY_ID = 4L;
    private static final Long DONE_STATUS_CATEGORY_ID = 3L;
    private RapidViewClient rapidViewClient;
    private RapidViewConfigClient rapidViewConfigClient;
    private ProjectControl projectControl;

    // Runs the base setup first, so getEnvironmentData() is ready before the clients are built
    // from it.
    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        projectControl = new ProjectControl(getEnvironmentData());
    }

    // With KANPLAN enabled, a kanban board over one project gets a backlog column plus one column
    // per status category.
    @Test
    public void testCreateAdvancedWithSingleProjectExpectAllStatusesMappedToColumns()
    {
        CreateResponse createdRapidView = createSingleProjectKanbanBoard();

        RapidViewEditModel rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));
        Set<Status> projectStatuses = getProjectStatuses("SCRUM");
        assertProjectWithBacklog(rapidViewEditModel, projectStatuses);
    }

    @Test
    public void testCreateAdvancedWithMultiProjectsExpectAllStatusesMappedToColumns()
    {
        // Combines all three projects in one filter, so the expected statuses are the union of
        // each project's statuses.
        Long filterId = createFilter("project = SCRUM OR project = FULL OR project = EMPTY");
        CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest().name("Test Board").filterId(filterId).methodology("kanban");

        CreateResponse createdRapidView = assertOk(rapidViewClient.postCreateViewAdvanced(createAdvancedRequest));
        RapidViewEditModel rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));
        Set<Status> projectStatuses = getProjectStatuses("SCRUM", "FULL", "EMPTY");
        assertProjectWithBacklog(rapidViewEditModel, projectStatuses);
    }

    // Toggles the flag on an existing board to show that the backlog column is decided each time
    // the edit model is read, not fixed when the board is created.
    @Test
    public void kanPlanBacklogVisiblityWithDarkFeature()
    {
        try
        {
            backdoor().darkFeatures().disableForSite((SoftwareFeatureFlags.KANPLAN));
            CreateResponse createdRapidView = createSingleProjectKanbanBoard();

            RapidViewEditModel rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));
            Set<Status> projectStatuses = getProjectStatuses("SCRUM");
            assertProjectWithoutBacklog(rapidViewEditModel, projectStatuses);

            backdoor().darkFeatures().enableForSite((SoftwareFeatureFlags.KANPLAN));
            assertProjectWithBacklog(assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id)), projectStatuses);
            backdoor().darkFeatures().disableForSite((SoftwareFeatureFlags.KANPLAN));
            assertProjectWithoutBacklog(assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id)), projectStatuses);
        }
        finally
        {
            // Re-enables the flag even when an assertion fails, so later tests that expect a
            // backlog column are not affected.
            backdoor().darkFeatures().enableForSite((SoftwareFeatureFlags.KANPLAN));
        }
    }

    @Test
    public void statusesFromKanPlanShouldBeUnmappedWhenDarkFeatureIsEnabled()
    {
        try
        {
            CreateResponse createdRapidView = createSingleProjectKanbanBoard();
            Set<Status> projectStatuses = getProjectStatuses("SCRUM");

            RapidViewEditModel rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));
            assertProjectWithBacklog(rapidViewEditModel, projectStatuses);
            // Takes the first status out of the to-do column (index 1) and puts it into the
            // backlog column (index 0), then saves the changed list config.
            com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status toDoStatus = rapidViewEditModel.rapidListConfig.mappedColumns.get(1).mappedStatuses.remove(0);
            rapidViewEditModel.rapidListConfig.mappedColumns.get(0).mappedStatuses.add(toDoStatus);
            rapidViewConfigClient.putRapidListConfig(rapidViewEditModel.rapidListConfig);

            rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));

            // Expects the backlog column to hold exactly the statuses whose name matches the moved
            // one.
            assertThatRapidViewColumnContainsAllStatuses(rapidViewEditModel, 0, filterStatusesByName(projectStatuses, toDoStatus.getName()));

            // Once the flag is off the backlog column is gone, so the status moved into it must
            // come back as unmapped.
            backdoor().darkFeatures().disableForSite((SoftwareFeatureFlags.KANPLAN));

            rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));
            List<RapidListConfig.Column> columns = rapidViewEditModel.rapidListConfig.mappedColumns;
            // Three columns means the backlog was dropped, and the remaining columns shift down by
            // one index.
            assertThat(columns, hasSize(3));

            assertThatListContainsAllStatuses(rapidViewEditModel.rapidListConfig.unmappedStatuses, filterStatusesByName(projectStatuses, toDoStatus.getName()));

            // Index 0 is now the to-do column, so adding the unmapped statuses there and clearing
            // the unmapped list restores the plain three-column layout.
            rapidViewEditModel.rapidListConfig.mappedColumns.get(0).mappedStatuses.addAll(rapidViewEditModel.rapidListConfig.unmappedStatuses);
            rapidViewEditModel.rapidListConfig.unmappedStatuses = new LinkedList<>();
            rapidViewConfigClient.putRapidListConfig(rapidViewEditModel.rapidListConfig);

            rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));
            assertProjectWithoutBacklog(rapidViewEditModel, projectStatuses);
        }
        finally
        {
            backdoor().darkFeatures().enableForSite((SoftwareFeatureFlags.KANPLAN));
        }
    }

    // A scrum board over an issue-type filter has no backlog column, and only the statuses of
    // Story issue types in the three projects are expected.
    @Test
    public void testCreateAdvancedWithImplicitProjectsExpectAllStatusesMappedToColumns()
    {
        Long filterId = createFilter("issuetype = Story");
        CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest().name("Test Board").filterId(filterId).methodology("scrum");

        CreateResponse createdRapidView = assertOk(rapidViewClient.postCreateViewAdvanced(createAdvancedRequest));
        RapidViewEditModel rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));
        Set<Status> projectStatuses = getIssueTypeStatuses("Story", "SCRUM", "FULL", "EMPTY");
        assertProjectWithoutBacklog(rapidViewEditModel, projectStatuses);
    }

    // The filter names a status, not a project, yet the expected set still covers every status of
    // all three projects.
    @Test
    public void testCreateAdvancedWithExplicitStatusExpectAllStatusesMappedToColumns()
    {
        Long filterId = createFilter("status = Open");
        CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest().name("Test Board").filterId(filterId).methodology("scrum");

        CreateResponse createdRapidView = assertOk(rapidViewClient.postCreateViewAdvanced(createAdvancedRequest));
        RapidViewEditModel rapidViewEditModel = assertOk(rapidViewConfigClient.getEditModel(createdRapidView.id));
        Set<Status> projectStatuses = getProjectStatuses("SCRUM", "FULL", "EMPTY");
        assertProjectWithoutBacklog(rapidViewEditModel, projectStatuses);
    }

    // Expects no unmapped statuses and exactly four columns: an empty backlog column flagged
    // isKanPlanColumn, then to-do, in-progress and done columns, each holding exactly the project
    // statuses of its category.
    private void assertProjectWithBacklog(RapidViewEditModel rapidViewEditModel, Set<Status> projectStatuses)
    {
        assertThat(rapidViewEditModel.rapidListConfig.unmappedStatuses.size(), is(0));

        List<RapidListConfig.Column> mappedColumns = rapidViewEditModel.rapidListConfig.mappedColumns;
        assertThat(mappedColumns.size(), is(4));

        RapidListConfig.Column backlog = mappedColumns.get(0);
        assertTrue(backlog.isKanPlanColumn);
        assertThat(backlog.mappedStatuses, is(empty()));

        RapidListConfig.Column todoColumn = mappedColumns.get(1);
        assertFalse(todoColumn.isKanPlanColumn);
        assertThatColumnContainsAllStatuses(todoColumn, filterStatusesByCategory(projectStatuses, TO_DO_STATUS_CATEGORY_ID));

        RapidListConfig.Column inProgressColumn = mappedColumns.get(2);
        assertFalse(inProgressColumn.isKanPlanColumn);
        assertThatColumnContainsAllStatuses(inProgressColumn, filterStatusesByCategory(projectStatuses, IN_PROGRESS_STATUS_CATEGORY_ID));

        RapidListConfig.Column doneColumn = mappedColumns.get(3);
        assertFalse(doneColumn.isKanPlanColumn);
        assertThatColumnContainsAllStatuses(doneColumn, filterStatusesByCategory(projectStatuses, DONE_STATUS_CATEGORY_ID));
    }

    // Same checks as the backlog variant, but with three columns starting at index 0 and none
    // flagged as a backlog column.
    private void assertProjectWithoutBacklog(RapidViewEditModel rapidViewEditModel, Set<Status> projectStatuses)
    {
        assertThat(rapidViewEditModel.rapidListConfig.unmappedStatuses.size(), is(0));

        List<RapidListConfig.Column> mappedColumns = rapidViewEditModel.rapidListConfig.mappedColumns;
        assertThat(mappedColumns.size(), is(3));

        RapidListConfig.Column todoColumn = mappedColumns.get(0);
        assertFalse(todoColumn.isKanPlanColumn);
        assertThatColumnContainsAllStatuses(todoColumn, filterStatusesByCategory(projectStatuses, TO_DO_STATUS_CATEGORY_ID));

        RapidListConfig.Column inProgressColumn = mappedColumns.get(1);
        assertFalse(inProgressColumn.isKanPlanColumn);
        assertThatColumnContainsAllStatuses(inProgressColumn, filterStatusesByCategory(projectStatuses, IN_PROGRESS_STATUS_CATEGORY_ID));

        RapidListConfig.Column doneColumn = mappedColumns.get(2);
        assertFalse(doneColumn.isKanPlanColumn);
        assertThatColumnContainsAllStatuses(doneColumn, filterStatusesByCategory(projectStatuses, DONE_STATUS_CATEGORY_ID));
    }

    // Handles an empty expected list by requiring an empty column, for example when no project
    // status has the given name.
    private void assertThatRapidViewColumnContainsAllStatuses(RapidViewEditModel rapidViewEditModel, int columnPosition, List<Status> statuses)
    {
        List<RapidListConfig.Column> mappedColumns = rapidViewEditModel.rapidListConfig.mappedColumns;
        // Checks the column count first, so a missing column fails as an assertion rather than an
        // index error; position 0 needs at least one column.
        assertThat(mappedColumns.size(), is(greaterThanOrEqualTo(columnPosition + 1)));

        RapidListConfig.Column column = mappedColumns.get(columnPosition);
        if (statuses.isEmpty())
        {
            assertThat(column.mappedStatuses, is(empty()));
        }
        else
        {
            assertThatColumnContainsAllStatuses(column, statuses);
        }
    }

    // Compares by count and by id membership; together these mean every expected status is
    // present, and no extra status is, when the expected ids are distinct.
    private void assertThatColumnContainsAllStatuses(RapidListConfig.Column column, List<Status> statuses)
    {
        assertThatListContainsAllStatuses(column.mappedStatuses, statuses);
        assertThat("Expected the same amount of statuses in the column", column.mappedStatuses.size(), is(statuses.size()));
        for (Status status : statuses)
        {
            assertThat(column.mappedStatuses, hasItem(new ColumnMappedStatusMatcher(status)));
        }
    }

    // Used for both column contents and the unmapped list; each expected status must match some
    // element by id through ColumnMappedStatusMatcher.
    private void assertThatListContainsAllStatuses(List<com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status> mappedStatuses, List<Status> statuses)
    {
        assertThat("Expected the same amount of statuses in the column", mappedStatuses.size(), is(statuses.size()));
        for (Status status : statuses)
        {
            assertThat(mappedStatuses, hasItem(new ColumnMappedStatusMatcher(status)));
        }
    }

    // Shared kanban board over a SCRUM-only filter, used by the flag tests and the single-project
    // test.
    private CreateResponse createSingleProjectKanbanBoard()
    {
        Long filterId = createFilter("project = SCRUM");
        CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest().name("Test Board").filterId(filterId).methodology("kanban");

        return assertOk(rapidViewClient.postCreateViewAdvanced(createAdvancedRequest));
    }

    // The backdoor returns the new filter id as a string owned by the admin user, and it is parsed
    // to a Long; a non-numeric value would throw NumberFormatException.
    private Long createFilter(String jql)
    {
        String filterId = backdoor().searchRequests().createFilter("admin", jql, "test filter with jql : " + jql, "");
        return Long.parseLong(filterId);
    }

    // Returns the statuses in one category as a list; for example, with the done category id only
    // statuses whose category id is that value are kept.
    private List<Status> filterStatusesByCategory(Set<Status> statuses, Long statusCategoryId)
    {
        return statuses.stream().filter(status -> status.statusCategory().id().equals(statusCategoryId)).collect(Collectors.toList());
    }

    // May return several statuses if more than one shares the name, or none if none does.
    private List<Status> filterStatusesByName(Set<Status> statuses, final String name)
    {
        return statuses.stream().filter(status -> status.name().equals(name)).collect(Collectors.toList());
    }

    // Collects the statuses of every issue type in each named project into one set, so a status
    // met again is merged according to the set's equality.
    private Set<Status> getProjectStatuses(String... projectKeys)
    {
        Set<Status> projectStatuses = Sets.newHashSet();
        for (String projectKey : projectKeys)
        {
            List<ProjectControl.IssueTypeWithStatuses> projectIssueTypesWithStatuses = projectControl.getProjectStatuses(projectKey);
            for (ProjectControl.IssueTypeWithStatuses issueTypeWithStatuses : projectIssueTypesWithStatuses)
            {
                projectStatuses.addAll(issueTypeWithStatuses.getStatuses());
            }
        }

        return projectStatuses;
    }

    // Like getProjectStatuses, but only issue types whose name equals issueTypeName contribute,
    // matched exactly and with case sensitivity.
    private Set<Status> getIssueTypeStatuses(String issueTypeName, String... projectKeys)
    {
        Set<Status> statuses = Sets.newHashSet();

        for (String projectKey : projectKeys)
        {
            List<ProjectControl.IssueTypeWithStatuses> projectIssueTypesWithStatuses = projectControl.getProjectStatuses(projectKey);
            for (ProjectControl.IssueTypeWithStatuses issueTypeWithStatuses : projectIssueTypesWithStatuses)
            {
                if (issueTypeWithStatuses.name.equals(issueTypeName))
                {
                    statuses.addAll(issueTypeWithStatuses.getStatuses());
                }
            }
        }

        return statuses;
    }

    // Bridges two status types: a status from the board config model matches when its id field
    // equals the id of the expected status from the test kit.
    private class ColumnMappedStatusMatcher extends TypeSafeMatcher<com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status>
    {
        private Status expectedJiraStatus;

        private ColumnMappedStatusMatcher(Status expectedJiraStatus)
        {
            this.expectedJiraStatus = expectedJiraStatus;
        }

        @Override
        protected boolean matchesSafely(final com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status status)
        {
            // Only the id is compared; names and categories are ignored.
            return expectedJiraStatus.id().equals(status.id);
        }

        @Override
        public void describeTo(final Description description)
        {

        }
    }

}
