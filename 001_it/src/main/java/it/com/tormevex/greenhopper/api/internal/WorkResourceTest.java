/*
 * Integration tests exercise the board work-data REST resource against a server restored from a
 * data archive. They cover per-issue time-in-column, column statistic totals, backlog filtering on
 * a converted kanban board, and the etag data that should change when issues or epics change. Each
 * test first changes board configuration or data through a config, welcome, features or utility
 * client, then reads work data through the work client and asserts on the response body. Four
 * clients are built in prepare from the environment data and the others are injected. Private
 * helpers tally parent versus sub-task issues, sum column statistics and check time-in-column on
 * issues.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.api.EpicClient;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicUpdateJson;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WorkClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.StatisticsField;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkData;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.SwimlaneStrategy;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.dataset.DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID;
import static com.atlassian.greenhopper.dataset.DefaultDataSet.Projects.FULL_PROJECT_ID;
import static com.atlassian.greenhopper.dataset.DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.NO_CONTENT;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The DefaultDataSet ids used below, such as the ALL view and issue 10004, are read against the
 * data this archive provides.
 */
@Restore ("test-data.zip")
public class WorkResourceTest extends AbstractGreenHopperRestTest
{

    // These four clients are not injected: prepare builds them from the environment data, so they
    // stay null until it has run.
    private WorkClient workClient;
    private RapidBoardClient rapidBoardClient;
    private RapidViewConfigClient rapidViewConfigClient;
    private EpicClient epicClient;

    // The injected clients need no setup in prepare, unlike the four fields above.
    @Inject
    private KanbanPlanModeResourceClient kanbanPlanModeResourceClient;

    @Inject
    private RapidViewClient rapidViewClient;

    @Inject
    private ClientUtils clientUtils;

    @Inject
    private WelcomeClient welcomeClient;

    @Inject
    private FeaturesClient featuresClient;

    @Override
    @Before
    public void prepare()
    {
        // The parent setup runs first so it is complete before the clients below are built from
        // its environment data.
        super.prepare();
        rapidBoardClient = new RapidBoardClient(getEnvironmentData());
        workClient = new WorkClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        epicClient = new EpicClient(getEnvironmentData());
    }

    @Test
    public void testGetWorkDataWithDaysInColumn()
    {

        // The board setting is written first and must answer No Content before any work data is
        // read, so the read reflects the new setting.
        Response<Void> configUpdateResponse = rapidViewConfigClient.putShowDaysInColumnConfig(DefaultDataSet.RapidViews.ALL.id, true);
        assertThat(configUpdateResponse, NO_CONTENT);

        Response<WorkData> allWorkDataResponse = workClient.getWorkData
                (DefaultDataSet.RapidViews.ALL.id);
        WorkData workData = allWorkDataResponse.body;

        // Without a quick filter id the request reports no active filters; verifyDaysInColumn then
        // repeats the request with the first quick filter and expects a non-empty list.
        List<WorkData.ActiveFilterData> activeFilters = workData.issuesData.activeFilters;
        assertTrue(activeFilters.isEmpty());
        verifyDaysInColumn(true);
    }

    @Test
    public void testGetWorkDataWithoutDaysInColumn()
    {

        Response<Void> configUpdateResponse = rapidViewConfigClient.putShowDaysInColumnConfig(DefaultDataSet.RapidViews.ALL.id, false);
        assertThat(configUpdateResponse, NO_CONTENT);

        Response<WorkData> allWorkDataResponse = workClient.getWorkData
                (DefaultDataSet.RapidViews.ALL.id);
        WorkData workData = allWorkDataResponse.body;
        // The helper is true only if every issue has a time-in-column value, and the test requires
        // false, so at least one issue must lack it; an empty issue list would make allMatch true
        // and fail this test.
        boolean timeInColumnEmpty = allIssuesHaveTimeInColumnValue(workData);
        assertThat(timeInColumnEmpty, is(false));
    }

    @Test
    public void testGetWorkDataWithDaysInColumnFeatureOverridedByGlobalFeatureConfig()
    {
        Response<Void> configUpdateResponse = rapidViewConfigClient.putShowDaysInColumnConfig(DefaultDataSet.RapidViews.ALL.id, true);
        assertThat(configUpdateResponse, NO_CONTENT);

        Response<WorkData> allWorkDataResponse = workClient.getWorkData
                (DefaultDataSet.RapidViews.ALL.id);
        WorkData workData = allWorkDataResponse.body;

        List<WorkData.ActiveFilterData> activeFilters = workData.issuesData.activeFilters;
        assertTrue(activeFilters.isEmpty());
        verifyDaysInColumn(true);

        // Turning the global feature toggle off must hide time-in-column even though the board
        // setting is still on, so the second check expects false.
        featuresClient.postDaysInColumnToggle(false);
        verifyDaysInColumn(false);
    }

    @Test
    public void testGetIssueWithDaysInColumn()
    {
        Response<Void> configUpdateResponse = rapidViewConfigClient.putShowDaysInColumnConfig(DefaultDataSet.RapidViews.ALL.id, true);
        assertThat(configUpdateResponse, NO_CONTENT);

        // Reads the single issue 10004 on the ALL board; with the setting on, its timeInColumn
        // must be present.
        Response<RapidBoardIssue> issueResponse = workClient.getIssue
                (DefaultDataSet.RapidViews.ALL.id, 10004L);
        RapidBoardIssue issue = issueResponse.body;
        assertThat(issue.id, is(10004L));
        assertThat(issue.timeInColumn, notNullValue());

    }

    @Test
    public void testGetIssueWithoutDaysInColumn()
    {
        Response<Void> configUpdateResponse = rapidViewConfigClient.putShowDaysInColumnConfig(DefaultDataSet.RapidViews.ALL.id, false);
        assertThat(configUpdateResponse, NO_CONTENT);

        Response<RapidBoardIssue> issueResponse = workClient.getIssue(DefaultDataSet.RapidViews.ALL.id, 10004L);
        RapidBoardIssue issue = issueResponse.body;
        assertThat(issue.id, is(10004L));
        // With the setting off this single issue must carry no timeInColumn, which is stricter
        // than the work-data test, where one issue lacking it is enough.
        assertThat(issue.timeInColumn, nullValue());
    }

    @Test
    public void testColumnConstraints()
    {
        backdoor().issues().touch("FULL-10");

        StatisticsField statisticsField = new StatisticsField();
        // With the issueCount_ statistic, the test requires the column values to count every
        // issue, parents and sub-tasks alike.
        statisticsField.id = "issueCount_";

        rapidViewConfigClient.putColumnStatistic(DefaultDataSet.RapidViews.ALL.id, statisticsField);

        WorkData workData = workClient.getWorkData(DefaultDataSet.RapidViews.ALL.id).body;

        // first is the number of issues with no parent, second the number with a parent key or
        // parent id.
        Pair<Integer, Integer> tallies = calculateIssueTallies(workData.issuesData.issues);

        int parentCount = tallies.first();
        int subTaskCount = tallies.second();

        // Both counts must be positive, otherwise the two statistics could not be told apart: with
        // zero sub-tasks, issueCount_ and issueCountExclSubs_ would give the same total.
        assertThat("This board should have at least one parent issue on it", parentCount, greaterThan(0));
        assertThat("This board should have at least one sub-task on it", subTaskCount, greaterThan(0));

        Double columnsTotal = calculateColumnConstraintTotal(workData.columnsData.columns);

        // Example: 7 parents and 3 sub-tasks mean the column values must add up to 10.0, compared
        // as a Double because the column values are summed as Doubles.
        assertThat(columnsTotal, equalTo(new Double(parentCount + subTaskCount)));

        statisticsField = new StatisticsField();
        // Switching to issueCountExclSubs_ and reading work data again must drop sub-tasks: with 7
        // parents and 3 sub-tasks the total must now be 7.0.
        statisticsField.id = "issueCountExclSubs_";

        rapidViewConfigClient.putColumnStatistic(DefaultDataSet.RapidViews.ALL.id, statisticsField);

        workData = workClient.getWorkData(DefaultDataSet.RapidViews.ALL.id).body;

        tallies = calculateIssueTallies(workData.issuesData.issues);

        parentCount = tallies.first();
        subTaskCount = tallies.second();

        assertThat("This board should have at least one parent issue on it", parentCount, greaterThan(0));
        assertThat("This board should have at least one sub-task on it", subTaskCount, greaterThan(0));

        columnsTotal = calculateColumnConstraintTotal(workData.columnsData.columns);

        assertThat(columnsTotal, equalTo(new Double(parentCount)));

        statisticsField = new StatisticsField();
        // With none_ the total must be 0.0; calculateColumnConstraintTotal skips null values, so
        // columns that return no statistic value at all also sum to 0.0.
        statisticsField.id = "none_";

        rapidViewConfigClient.putColumnStatistic(DefaultDataSet.RapidViews.ALL.id, statisticsField);

        workData = workClient.getWorkData(DefaultDataSet.RapidViews.ALL.id).body;

        columnsTotal = calculateColumnConstraintTotal(workData.columnsData.columns);

        assertThat(columnsTotal, equalTo(0.0));
    }

    @Test
    public void enabledKanPlanBoardShouldNotReturnIssuesInBacklogColumn() {
        // A new kanban board on the FULL project is converted to plan mode, and the test then
        // treats the first mapped column of its edit model as the backlog.
        Long boardId = clientUtils.createKanbanBoard("Test Board", FULL_PROJECT_ID);
        kanbanPlanModeResourceClient.autoConvertKanPlan(boardId);

        Response<RapidViewEditModel> response = rapidViewConfigClient.getEditModel(boardId);
        RapidViewEditModel rapidViewEditModel = response.body;

        List<RapidListConfig.Column> columns = rapidViewEditModel.rapidListConfig.mappedColumns;
        RapidListConfig.Column backlogColumn = columns.get(0);
        List<Status> backlogStatuses = backlogColumn.mappedStatuses;

        Response<WorkData> allWorkDataResponse = workClient.getWorkData(boardId);
        WorkData workData = allWorkDataResponse.body;
        List<RapidBoardIssue> rapidBoardIssues = workData.issuesData.issues;
        // noneMatch is true when no issue's status is among the first column's statuses, so the
        // assertion requires that no backlog issue is returned; an empty issue list also passes.
        boolean anyIssueInBacklog = rapidBoardIssues.stream().noneMatch(issue -> backlogStatuses.contains(issue.status));

        assertThat(anyIssueInBacklog, is(true));
        // The board is deleted only after the assertion passes, so a failed run leaves it behind.
        rapidViewClient.deleteView(boardId);

    }

    @Test
    public void shouldReturnZeroIssueCountAndLastUpdatedIfThereIsNoActiveSprintInBoard()
    {
        // assertOk checks the create response and yields its body, whose rapidView id is the new
        // board; with sample data off, the board's etag data must report an issue count of 0 and a
        // lastUpdated of 0.
        CreatedProjectAndBoard emptyProjectAndBoard = assertOk(welcomeClient.putCreateProject(
                welcomeClient.createProjectRequestBuilder()
                        .withProjectName("Empty Project")
                        .withKey("EP")
                        .withLead("admin")
                        .withPreset("scrum")
                        .withSampleData(FALSE)
                        .build()));

        Response<WorkData> workDataResponse = workClient.getWorkData(emptyProjectAndBoard.rapidView.id);
        WorkData workData = workDataResponse.body;
        assertThat(workData.etagData.issueCount, is (0));
        assertThat(workData.etagData.lastUpdated, is (0L));
    }

    @Test
    public void shouldReturnSameEtagDataIfThereIsNoChangeHappenedToAnyIssueInActiveSprint()
    {
        CreatedProjectAndBoard createdProjectAndBoard = assertOk(welcomeClient.putCreateProject(
                welcomeClient.createProjectRequestBuilder()
                        .withProjectName("No Change Project")
                        .withKey("NCP")
                        .withLead("admin")
                        .withPreset("scrum")
                        .withSampleData(TRUE)
                        .build()));

        // Two reads with nothing changed between them must give equal etag data, as judged by the
        // etag type's equals.
        WorkData allWorkData = workClient.getWorkData(createdProjectAndBoard.rapidView.id)
                .body;
        WorkData secondWorkData = workClient.getWorkData(createdProjectAndBoard.rapidView.id)
                .body;

        assertThat("Same work data should be returned", secondWorkData.etagData, is(allWorkData.etagData));
    }

    @Test
    public void shouldReturnDifferentEtagDataIfThereIsChangeHappenedToAnyIssueInSingleActiveSprint()
    {
        CreatedProjectAndBoard createdProjectAndBoard = assertOk(welcomeClient.putCreateProject(
                welcomeClient.createProjectRequestBuilder()
                        .withProjectName("Has Change Project")
                        .withKey("HCP")
                        .withLead("admin")
                        .withPreset("scrum")
                        .withSampleData(TRUE)
                        .build()));

        WorkData originalWorkData = workClient.getWorkData(createdProjectAndBoard.rapidView.id)
                .body;

        // Setting story points on HCP-10 to 3 edits an issue without adding one, so the test
        // expects lastUpdated to move while issueCount stays the same.
        clientUtils.setStatisticValue("HCP-10", STORY_POINTS_CUSTOM_FIELD_ID_STRING, "3");

        WorkData updatedWorkData = workClient.getWorkData(createdProjectAndBoard.rapidView.id)
                .body;
        assertThat(updatedWorkData.etagData, not(originalWorkData.etagData));
        assertThat (updatedWorkData.etagData.lastUpdated, not(originalWorkData.etagData.lastUpdated));
        assertThat (updatedWorkData.etagData.issueCount, is(originalWorkData.etagData.issueCount));
    }

    @Test
    public void shouldReturnDifferentEtagDataIfThereIsChangeHappenedToAnyIssueInMultipleActiveSprints()
    {
        CreatedProjectAndBoard createdProjectAndBoard = assertOk(welcomeClient.putCreateProject(
                welcomeClient.createProjectRequestBuilder()
                        .withProjectName("Has Two Active Sprints")
                        .withKey("HTAP")
                        .withLead("admin")
                        .withPreset("scrum")
                        .withSampleData(TRUE)
                        .build()));

        WorkData originalWorkData = workClient.getWorkData(createdProjectAndBoard.rapidView.id)
                .body;

        // A second sprint is started holding HTAP-1 and HTAP-2 before the story-point change on
        // HTAP-1, and the test then expects both a new lastUpdated and a larger issueCount.
        clientUtils.createAndStartSprint("Sprint 2", createdProjectAndBoard.rapidView.id, new String[]{"HTAP-1", "HTAP-2"});
        clientUtils.setStatisticValue("HTAP-1", STORY_POINTS_CUSTOM_FIELD_ID_STRING, "3");

        WorkData updatedWorkData = workClient.getWorkData(createdProjectAndBoard.rapidView.id)
                .body;
        assertThat(updatedWorkData.etagData, not(originalWorkData.etagData));
        assertThat (updatedWorkData.etagData.lastUpdated, not(originalWorkData.etagData.lastUpdated));
        assertThat (updatedWorkData.etagData.issueCount, greaterThan(originalWorkData.etagData.issueCount));
    }

    @Test
    public void shouldTakeEpicChangesIntoAccountWhenCalculatingEtagIfSwimlaneStrategyIsEpic() throws Exception {
        //given
        CreatedProjectAndBoard createdProjectAndBoard = assertOk(welcomeClient.putCreateProject(
                welcomeClient.createProjectRequestBuilder()
                        .withProjectName("Epic Swimlane")
                        .withKey("ES")
                        .withLead("admin")
                        .withPreset("scrum")
                        .withSampleData(TRUE)
                        .build()));
        String newEpicName = "New Epic";
        String newestEpicName = "Newest Epic";
        // The swimlane strategy is set to epics before two epics are created and ES-10 and ES-9
        // are linked one to each, so the board groups issues by epic when it is first read.
        rapidViewConfigClient.putSwimlaneStrategy(createdProjectAndBoard.rapidView.id, SwimlaneStrategy.EPICS.getValue());
        IssueCreateResponse newEpic = clientUtils.createEpic(createdProjectAndBoard.project.key, newEpicName, EPIC_LABEL_CUSTOM_FIELD_ID, newEpicName);
        clientUtils.addIssueToEpic("ES-10", 10420L, newEpic.key);
        IssueCreateResponse newerEpic = clientUtils.createEpic(createdProjectAndBoard.project.key, "Newer Epic", EPIC_LABEL_CUSTOM_FIELD_ID, "Newer Epic");
        clientUtils.addIssueToEpic("ES-9", 10420L, newerEpic.key);
        //when epic changes are not done
        WorkData originalWorkData = workClient.getWorkData(createdProjectAndBoard.rapidView.id)
                .body;
        // The one-second pause separates the first read from the epic update, giving the
        // lastUpdated compared below time to move past its first value.
        Thread.sleep(1000);
        //then work-data etag data should change after epic change
        assertOk(epicClient.updateEpicPartially(newEpic.key, new EpicUpdateJson(newestEpicName, null, null, null)));
        WorkData updatedWorkData = workClient.getWorkData(createdProjectAndBoard.rapidView.id)
                .body;
        assertThat(updatedWorkData.etagData, not(originalWorkData.etagData));
        assertThat (updatedWorkData.etagData.lastUpdated, not(originalWorkData.etagData.lastUpdated));
        assertThat (updatedWorkData.etagData.issueCount, is(originalWorkData.etagData.issueCount));
    }

    // An issue counts as a parent only when both parentKey and parentId are null; either one being
    // set makes it a sub-task. An empty list gives (0, 0).
    private Pair<Integer, Integer> calculateIssueTallies(List<RapidBoardIssue> issues)
    {
        int parentCount = 0;
        int subTaskCount = 0;

        for (RapidBoardIssue issue : issues)
        {
            if (issue.parentKey == null && issue.parentId == null)
                parentCount++;
            else
                subTaskCount++;
        }

        return Pair.of(parentCount, subTaskCount);
    }

    // Adds statisticsFieldValue over all columns and skips nulls; an empty or all-null list gives
    // 0.0, and each addition unboxes and reboxes the Double.
    private Double calculateColumnConstraintTotal(List<WorkData.ColumnsData.ColumnEntry> columns)
    {
        Double columnsTotal = 0.0;

        for (WorkData.ColumnsData.ColumnEntry column : columns)
        {
            if (null != column.statisticsFieldValue)
                columnsTotal += column.statisticsFieldValue;
        }

        return columnsTotal;
    }

    private boolean allIssuesHaveTimeInColumnValue(WorkData workData)
    {
        // allMatch is true for an empty issue list, so a board with no issues also yields true.
        return workData.issuesData.issues.stream().allMatch(input -> input.timeInColumn != null);
    }

    private void verifyDaysInColumn(boolean expected)
    {
        // The board config supplies the quick filters, and the first one's id is sent with the
        // request, so the board needs at least one quick filter or get(0) throws.
        Response<RapidConfig> rapidConfigResponse = rapidBoardClient.getConfig(DefaultDataSet.RapidViews.ALL.id);
        RapidConfig config = rapidConfigResponse.body;

        Response<WorkData> singleWorkDataResponse = workClient.getWorkData(DefaultDataSet.RapidViews
                .ALL.id, config.currentViewConfig.quickFilters.get(0).id);
        WorkData workData = singleWorkDataResponse.body;

        List<WorkData.ActiveFilterData> activeFilters = workData.issuesData.activeFilters;
        // The filtered request must report that filter as active before time-in-column is checked
        // against the expected value.
        assertFalse(activeFilters.isEmpty());
        assertThat(allIssuesHaveTimeInColumnValue(workData), is(expected));
    }

}
