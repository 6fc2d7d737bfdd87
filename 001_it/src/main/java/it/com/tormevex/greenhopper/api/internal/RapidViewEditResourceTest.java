/*
 * Integration tests that drive board configuration over REST and read the result back to check
 * what was stored. They cover the edit model's permission flags after board admins are set by user
 * or group, and toggles for days-in-column and the epic panel. They also check how statuses are
 * mapped to columns on a new preset board, the column statistics field, and how the epic panel
 * flag behaves when a kanban board enters plan mode. Clients are rebuilt before each test. Several
 * tests call loginAs on the config client between a write and a read, so the read reflects that
 * user's rights.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.WorkflowClient;
import com.atlassian.functest.greenhopper.rest.internal.model.StatisticsField;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.StatusCategoryId;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.dataset.Jira504DataSet;
import com.atlassian.greenhopper.matchers.StatisticsFieldIdMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.NO_CONTENT;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Board ids come from the DefaultDataSet and Jira504DataSet constants, which refer to boards in
 * the backup named here.
 */
@Restore ("test-data-5.0.4.zip")
public class RapidViewEditResourceTest extends AbstractGreenHopperRestTest
{
    // Used for the edit model, board admins, list config and the show-days and epic-panel flags; a
    // loginAs on it decides which user its later requests run as.
    private RapidViewConfigClient rapidViewConfigClient;
    private RapidViewClient rapidViewClient;
    private WelcomeClient welcomeClient;
    private WorkflowClient workflowClient;
    // Unlike the other clients, this one is built from the base class's jira handle rather than
    // from environment data.
    private KanbanPlanModeResourceClient kanplanClient;

    @Before
    @Override
    public void prepare()
    {
        // The base setup runs first, and the clients below are then built from what it provides.
        super.prepare();
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        welcomeClient = new WelcomeClient(getEnvironmentData());
        workflowClient = new WorkflowClient(getEnvironmentData());
        kanplanClient = new KanbanPlanModeResourceClient(jira);
    }

    @Test
    public void testEditModelContainsPermissionsForAdmin() throws Exception
    {
        // No loginAs is called before this read, so it runs with the client's starting
        // credentials; the board owned by the test user must come back editable with no owner
        // warning.
        final Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(Jira504DataSet.RapidViews.OWNED_BY_TEST_USER.id);
        assertOk(configModel);
        assertThat(configModel.body.canEdit,is(true));
        assertThat(configModel.body.warnBeforeEditingOwner, is(false));
    }

    @Test
    public void testUpdateBoardAdminsPermissions() throws Exception
    {
        // The write runs as admin and the read as test, so the assertions show the test user's
        // view after being named board admin: editable, but still warned about editing another
        // owner's board.
        rapidViewConfigClient.loginAs("admin","admin");
        List<String> users = Lists.newArrayList("test");
        List<String> groups =  Lists.newArrayList();
        rapidViewConfigClient.putBoardAdmins(Jira504DataSet.RapidViews.SIMPLIFIED.id,users,groups);
        rapidViewConfigClient.loginAs("test","test");
        final Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(Jira504DataSet.RapidViews.SIMPLIFIED.id);
        assertOk(configModel);
        assertThat(configModel.body.canEdit,is(true));
        assertThat(configModel.body.warnBeforeEditingOwner, is(true));
    }

    @Test
    public void testUpdateBoardAdminsWithGroupPermissions() throws Exception
    {
        // No loginAs precedes this put, so the admin list is written with the client's starting
        // credentials; the test user gets edit rights only through membership of the jira-users
        // group.
        List<String> users = Lists.newArrayList();
        List<String> groups =  Lists.newArrayList("jira-users");
        rapidViewConfigClient.putBoardAdmins(Jira504DataSet.RapidViews.SIMPLIFIED.id,users,groups);
        rapidViewConfigClient.loginAs("test","test");
        final Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(Jira504DataSet.RapidViews.SIMPLIFIED.id);
        assertOk(configModel);
        assertThat(configModel.body.canEdit,is(true));
        assertThat(configModel.body.warnBeforeEditingOwner, is(true));
    }
    @Test
    public void testRevokeBoardAdminsPermission() throws Exception
    {
        // Use a group of which the test user is in the GH admins
        List<String> users = Lists.newArrayList();
        List<String> groups =  Lists.newArrayList("jira-users");
        rapidViewConfigClient.putBoardAdmins(Jira504DataSet.RapidViews.SIMPLIFIED.id,users,groups);
        // This second put is expected to replace the group list rather than add to it, since the
        // test user, who reads canEdit false below, had edit rights through jira-users.
        users = Lists.newArrayList();
        groups =  Lists.newArrayList("jira-administrators");
        rapidViewConfigClient.putBoardAdmins(Jira504DataSet.RapidViews.SIMPLIFIED.id,users,groups);
        rapidViewConfigClient.loginAs("test","test");
        final Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(Jira504DataSet.RapidViews.SIMPLIFIED.id);
        assertOk(configModel);
        assertThat(configModel.body.canEdit,is(false));
        assertThat(configModel.body.warnBeforeEditingOwner, is(true));
    }

    @Test
    public void testUpdateShowDaysInColumnConfig() throws Exception
    {
        rapidViewConfigClient.loginAs("admin", "admin");
        RapidView existingRapidView = assertOk(rapidViewClient.getView(Jira504DataSet.RapidViews.SIMPLIFIED.id));
        // Writing the negation of the current value means the test checks a real change whatever
        // the board's starting state is.
        boolean updatedShowDaysInColumn = !existingRapidView.showDaysInColumn;
        Response<Void> response = rapidViewConfigClient.putShowDaysInColumnConfig(existingRapidView.id, updatedShowDaysInColumn);
        // A successful flag update answers with no body (204), not 200.
        assertThat(response, NO_CONTENT);

        RapidView updatedRapidView = assertOk(rapidViewClient.getView(Jira504DataSet.RapidViews.SIMPLIFIED.id));

        assertThat("The show days in column config has been toggled", updatedRapidView.showDaysInColumn, is(updatedShowDaysInColumn));
    }

    @Test
    public void testMappedStatusesAreAlwaysPartOfCurrentWorkflow()
    {
        //Make sure we start from a known configuration (i.e. issues use default workflow).
        WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder().withKey("TMS").withPreset("scrum").withProjectName("Test Mapped Statuses").withSampleData(false).withLead("admin").build();
        // The welcome response holds both the new board and project; the board id is used for the
        // workflow status call and the project id for the second view.
        CreatedProjectAndBoard response = assertOk(welcomeClient.putCreateProject(createProjectRequest));
        Long rapidViewId = response.rapidView.id;
        Long projectId = response.project.id;

        //Add a new status to the board's workflow.
        workflowClient.postCreateStatus(rapidViewId, "In QA");

        //Create a rapidview with the scrum preset.
        CreatePresetsRequest createPresetsRequest = new CreatePresetsRequest().name("Sample View").projectIds(new Long[]{projectId}).preset("scrum");
        // The second view is created only after the extra status exists, so its column mapping has
        // to account for that status.
        final Response<CreateResponse> result = rapidViewClient.postCreateViewPresets(createPresetsRequest);

        final Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(result.body.id);
        // The edit model of the new view is read without a loginAs, with the client's current
        // credentials.
        List<RapidListConfig.Column> mappedColumns = configModel.body.rapidListConfig.mappedColumns;

        //Make sure only default wokflow statuses have been added.
        assertThat(mappedColumns.size(), is(3));
        // Columns are read by position: index 0 is taken as the to-do column, 1 as in-progress and
        // 2 as done; each status in them must report isPresentInWorkflow true.
        RapidListConfig.Column toDoColumn = mappedColumns.get(0);
        for(Status status : toDoColumn.mappedStatuses)
        {
            assertThat(status.isPresentInWorkflow, is(true));
        }
        RapidListConfig.Column inProgressColumn = mappedColumns.get(1);
        for(Status status : inProgressColumn.mappedStatuses)
        {
            assertThat(status.isPresentInWorkflow, is(true));
        }
        RapidListConfig.Column doneColumn = mappedColumns.get(2);
        for(Status status : doneColumn.mappedStatuses)
        {
            assertThat(status.isPresentInWorkflow, is(true));
        }
    }

    @Test
    public void testStatusesAreMappedBasedOnTheirCategoriesAndStatusesWithoutCategoryAreMappedToToDo()
    {
        //Make sure we start from a known configuration (i.e. issues use default workflow).
        WelcomeClient.CreateProjectRequest createProjectRequest = welcomeClient.createProjectRequestBuilder().withKey("TMS").withPreset("scrum").withProjectName("Test Mapped Statuses").withSampleData(false).withLead("admin").build();
        // The same project key and settings are used as in the previous test, giving a known
        // default-workflow starting point.
        CreatedProjectAndBoard response = assertOk(welcomeClient.putCreateProject(createProjectRequest));
        Long rapidViewId = response.rapidView.id;
        Long projectId = response.project.id;

        //Add a new status to the board's workflow with the category IN_PROGRESS.
        workflowClient.postCreateStatus(rapidViewId, "In QA" , StatusCategoryId.IN_PROGRESS);

        //Add a status without a category.
        workflowClient.postCreateStatus(rapidViewId, "Testing");

        //Create a rapidview with the scrum preset.
        CreatePresetsRequest createPresetsRequest = new CreatePresetsRequest().name("Sample View").projectIds(new Long[]{projectId}).preset("scrum");
        // The view is built after both new statuses exist, so the preset decides their columns: by
        // category for In QA, and the to-do fallback for Testing.
        final Response<CreateResponse> result = rapidViewClient.postCreateViewPresets(createPresetsRequest);

        final Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(result.body.id);
        List<RapidListConfig.Column> mappedColumns = configModel.body.rapidListConfig.mappedColumns;

        //Make sure the two statuses added are in the board and make sure they are in the proper columns.
        assertThat(mappedColumns.size(), is(3));
        // Only membership is checked, with hasProperty on the status name; other statuses may
        // share the column.
        RapidListConfig.Column toDoColumn = mappedColumns.get(0);

        //Expect Testing to be in the To Do column because it has no category.
        assertThat(toDoColumn.mappedStatuses, hasItem(hasProperty("name", equalTo("Testing"))));
        RapidListConfig.Column inProgressColumn = mappedColumns.get(1);

        //Expect In QA to be in the In Progress column because it is part of that category.
        assertThat(inProgressColumn.mappedStatuses, hasItem(hasProperty("name", equalTo("In QA"))));
    }

    @Test
    public void testGetEditModel() throws Exception
    {
        // The edit model's id must echo the requested board id.
        final Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(DefaultDataSet.RapidViews.ALL.id);
        assertOk(configModel);
        assertEquals(DefaultDataSet.RapidViews.ALL.id, configModel.body.id);

        // An id the data set is expected not to contain, used to check that a missing board yields
        // 404 instead of an empty model.
        long erroneousViewId = 111111L;
        final  Response<RapidViewEditModel> anotherConfigModel = rapidViewConfigClient.getEditModel(erroneousViewId);
        assertNotFound(anotherConfigModel);
    }

    @Test
    public void testColumnConstraintEditModel()
    {
        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(DefaultDataSet.RapidViews.ALL.id);
        RapidListConfig rapidListConfig = editModel.body.rapidListConfig;

        // The three option ids are matched by id only, and hasItems allows further options to be
        // present.
        assertThat("Should have three options available", rapidListConfig.statisticsFields,
                hasItems(new StatisticsFieldIdMatcher("none_"), new StatisticsFieldIdMatcher("issueCount_"), new StatisticsFieldIdMatcher("issueCountExclSubs_")));

        // Only the id is filled in; the whole list config, now carrying this field, is sent back
        // in the put below.
        StatisticsField statisticsField = new StatisticsField();
        statisticsField.id = "issueCountExclSubs_";
        rapidListConfig.currentStatisticsField = statisticsField;

        // The put returns the saved config, which is checked first; the edit model is then fetched
        // again to prove the change persisted and was not only echoed.
        rapidListConfig = rapidViewConfigClient.putRapidListConfig(rapidListConfig);
        assertThat(rapidListConfig.currentStatisticsField, new StatisticsFieldIdMatcher("issueCountExclSubs_"));

        editModel = rapidViewConfigClient.getEditModel(DefaultDataSet.RapidViews.ALL.id);
        assertThat(editModel.body.rapidListConfig.currentStatisticsField, new StatisticsFieldIdMatcher("issueCountExclSubs_"));
    }

    @Test
    public void updateShowEpicAsPanelShouldWork() {
        // arrange
        final Long rapidViewId = Jira504DataSet.RapidViews.ALL.id;
        // The current value is read first and its negation written, as in the days-in-column test,
        // so the outcome does not depend on the data set's starting value.
        final RapidView existingRapidView = assertOk(rapidViewClient.getView(rapidViewId));
        final boolean updatedShowEpicAsPanel = !existingRapidView.showEpicAsPanel;

        // act
        final Response<Void> response = rapidViewConfigClient.putShowEpicAsPanel(rapidViewId, updatedShowEpicAsPanel);

        // assert
        assertThat(response, NO_CONTENT);
        // The view is read back through the view client rather than the config client, so the
        // check covers the board model the view endpoint serves.
        final RapidView updatedRapidView = assertOk(rapidViewClient.getView(rapidViewId));
        assertThat("showEpicAsPanel should be updated", updatedRapidView.showEpicAsPanel, is(updatedShowEpicAsPanel));
    }

    @Test
    public void testDefaultShowEpicAsPanelSetting() {
        // create kban board with default config
        final long boardId = rapidViewClient.createKanbanBoardWithFilter("", "admin");
        // With no configuration changes made, the new kanban board must report the epic panel as
        // shown.
        final RapidView board = assertOk(rapidViewClient.getView(boardId));
        assertTrue(board.isShowEpicAsPanel());
    }

    @Test
    public void testEpicPanelAfterAutoConvertingToKanplan() {
        // The board filter covers the FULL project, which gives the board statuses to map into
        // columns.
        final long boardId = rapidViewClient.createKanbanBoardWithFilter("project = FULL", "admin");
        // disable epic panel
        rapidViewConfigClient.putShowEpicAsPanel(boardId, false);
        // auto convert to kanplan ...
        kanplanClient.autoConvertKanPlan(boardId);
        // epic panel setting should be forced back to true, although user has disabled it in the config
        assertTrue(rapidViewClient.getView(boardId).body.isShowEpicAsPanel());
    }

    @Test
    public void testEpicPanelWhenEnablingKanplanManually() {
        final long boardId = rapidViewClient.createKanbanBoardWithFilter("project = FULL", "admin");
        // disable epic panel
        rapidViewConfigClient.putShowEpicAsPanel(boardId, false);
        // map the first mapped status to kanplan column
        final RapidListConfig rapidListConfig = rapidViewConfigClient.getEditModel(boardId).body.rapidListConfig;
        // Takes the first status across all mapped columns in column order; orElse gives null if
        // no column has a status.
        final Status status = rapidListConfig.mappedColumns.stream().flatMap(c -> c.mappedStatuses.stream()).findFirst().orElse(null);
        // epic panel should have been disabled
        assertFalse(rapidViewClient.getView(boardId).body.isShowEpicAsPanel());
        // enabling kanplan mode
        kanplanClient.moveStatusToKanPlanColumn(boardId, status);
        // epic panel setting has become true
        assertTrue(rapidViewClient.getView(boardId).body.isShowEpicAsPanel());
    }

    @Test
    public void testKeepEpicPanelOffWhenDisabled() {
        // The board is first converted so a plan-mode column exists before the epic panel is
        // disabled.
        final long boardId = rapidViewClient.createKanbanBoardWithFilter("project = FULL", "admin");
        // enable kanplan mode
        kanplanClient.autoConvertKanPlan(boardId);
        // get the first status from non-kanplan columns
        final RapidListConfig rapidListConfig = rapidViewConfigClient.getEditModel(boardId).body.rapidListConfig;
        // The status is taken only from columns that are not the plan-mode column, so the move
        // below is a real change of column.
        final Status sourceStatus = rapidListConfig.mappedColumns.stream().filter(c -> !c.isKanPlanColumn).flatMap(c -> c.mappedStatuses.stream()).findFirst().orElse(null);
        // disable epic panel
        rapidViewConfigClient.putShowEpicAsPanel(boardId, false);
        // moving status to kanplan column
        kanplanClient.moveStatusToKanPlanColumn(boardId, sourceStatus);
        // epic panel setting remains disabled
        assertFalse("Epics panel should remain disabled", rapidViewClient.getView(boardId).body.isShowEpicAsPanel());
    }
}
