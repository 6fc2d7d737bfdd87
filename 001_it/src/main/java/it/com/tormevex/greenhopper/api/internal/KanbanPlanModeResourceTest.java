/*
 * Integration tests for the Kanban plan mode (KanPlan) REST resource. Each test creates or reuses
 * a Kanban board, then calls auto-convert, disband-backlog-column or transition-and-rank through
 * the REST clients. It then reads the board's edit model back to check the column layout and the
 * statuses mapped to it. The before and after methods create and delete one shared empty-project
 * board. Two tests switch the site-wide KANPLAN feature flag off and turn it back on in a finally
 * block, because the other tests need it on.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.IssueTransitionAndRankServiceData.TransitionAndRankRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.board.IssueTransitionAndRankServiceData.TransitionAndRankResult;
import com.atlassian.functest.greenhopper.rest.internal.model.board.KanbanPlanModeResourceData;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig.Column;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Errors;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.dataset.DefaultDataSet.Projects.EMPTY_PROJECT_ID;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RestoreOnce ("test-data.zip")
public class KanbanPlanModeResourceTest extends AbstractGreenHopperRestTest
{
    // Checked with contains, so the server's new issue order must hold exactly these keys in
    // exactly this sequence: a missing key, an extra key or a swapped pair fails the
    // transition-and-rank test.
    private static final String[] EXPECTED_ISSUES_ORDER =
            {"FULL-1", "FULL-2", "FULL-3", "FULL-4", "FULL-5", "FULL-6", "FULL-7", "FULL-8", "FULL-14",
                    "FULL-9", "FULL-11", "FULL-12", "FULL-13", "SCRUM-1", "SCRUM-2", "SCRUM-3"};
    // Passed to the backdoor i18n lookup so the expected error text is resolved in the same locale
    // the server uses for its response.
    private static final String ENGLISH_US_LOCALE = "English_US";

    @Inject
    private KanbanPlanModeResourceClient kanbanPlanModeResourceClient;
    @Inject
    private ClientUtils clientUtils;
    @Inject
    private RapidViewConfigClient rapidViewConfigClient;
    @Inject
    private RapidViewClient rapidViewClient;

    // Built by hand in before from the environment data, unlike the injected clients above.
    private RapidBoardClient rapidBoardClient;

    // Set in before and deleted in after, so each test gets a fresh board; only the
    // no-backlog-column test uses it directly.
    private long emptyKanbanBoardId;
    // Board from the restored data set whose issues appear in EXPECTED_ISSUES_ORDER; the
    // transition test converts it and changes its epics-panel setting.
    private final long dataKanbanBoardId = DefaultDataSet.RapidViews.TEST.id;

    @Before
    public void before()
    {
        rapidBoardClient = new RapidBoardClient(getEnvironmentData());

        // create a Kanban board on the empty project
        emptyKanbanBoardId = clientUtils.createKanbanBoard("Test AutoConvert KanPlan Board", new Long[]{DefaultDataSet.Projects.EMPTY_PROJECT_ID});
    }

    @After
    public void after()
    {
        // Removes only the board made in before, using the id stored there.
        rapidViewClient.deleteView(emptyKanbanBoardId);
    }

    @Test
    public void backlogColumnShouldNotReturnWhenKanPlanLabIsDisabled()
    {
        // The finally block turns the flag back on even if the assertion fails, so later tests
        // still run with KanPlan available.
        try
        {
            long kanbanBoardId = clientUtils.createKanbanBoard("Test Enable KanPlan Board 3", new Long[]{DefaultDataSet.Projects.EMPTY_PROJECT_ID});
            // Disabled after the board is created, so the board exists but the server should no
            // longer report a KanPlan column for it.
            disableKanPlan();
            final RapidViewEditModel editModel = rapidViewConfigClient.getEditModel(kanbanBoardId).body;
            List<Column> columns = editModel.rapidListConfig.mappedColumns;

            // Index 0 is where the backlog column sits when KanPlan is active, so checking its
            // flag tells whether the server returned one.
            assertThat("Backlog column shouldn't be returned when KanPlan lab is disabled", columns.get(0).isKanPlanColumn,
                    is(false));
        }
        finally
        {
            enableKanPlan();
        }
    }

    @Test
    public void disbandColumnShouldNotReturnBacklogColumn()
    {
        // A fresh board is used so the conversion and disband start from the default column
        // layout.
        final long kanbanBoardId = clientUtils.createKanbanBoard("Test Disband Backlog column", new Long[] {EMPTY_PROJECT_ID});

        // auto convert kanplan for this board
        kanbanPlanModeResourceClient.autoConvertKanPlan(kanbanBoardId);

        // Auto-convert must have moved statuses into column 0; otherwise the later "no statuses"
        // check would pass trivially.
        RapidViewEditModel editModel = rapidViewConfigClient.getEditModel(kanbanBoardId).body;
        List<Column> columns = editModel.rapidListConfig.mappedColumns;
        assertThat("There should be at least one status in backlog column after converting", columns.get(0).mappedStatuses, not(empty()));

        // The disband response carries its own column list, which is checked separately from the
        // edit model re-fetched on the next lines.
        KanbanPlanModeResourceData.DisableKanPlanData disableKanPlanData = kanbanPlanModeResourceClient.disbandBacklogColumn(kanbanBoardId).body;
        editModel = rapidViewConfigClient.getEditModel(kanbanBoardId).body;
        columns = editModel.rapidListConfig.mappedColumns;
        // After disbanding, column 0 is still flagged as the KanPlan column; only its statuses are
        // removed, as the next assertion checks.
        assertThat("Kanban backlog should be returned after calling disbandColumn", disableKanPlanData.columns.get(0).isKanPlanColumn,
                is(true));

        assertThat("There should be no statuses in backlog column after disbanding it", columns.get(0).mappedStatuses, hasSize(0));
    }

    @Test
    public void autoConvertForKanbanBoardAfterKanPlanEnabledShouldBeSuccessful()
    {
        long kanbanBoardId = clientUtils.createKanbanBoard("Test AutoConvert KanPlan Board 2", new Long[] {EMPTY_PROJECT_ID});
        // Before the conversion column 0 is the empty backlog column and column 1 the first column.
        List<Status> statuses = rapidViewConfigClient.getEditModel(kanbanBoardId).body.rapidListConfig.mappedColumns.get(1).mappedStatuses;

        // auto convert kanplan for this board
        Response<Void> autoConvertKanPlanResponse = kanbanPlanModeResourceClient.autoConvertKanPlan(kanbanBoardId);

        // get board columns
        RapidViewEditModel editModel = rapidViewConfigClient.getEditModel(kanbanBoardId).body;
        List<Column> columns = editModel.rapidListConfig.mappedColumns;

        // The Void response means a successful conversion returns no body, so only the 204 status
        // is checked.
        assertThat("Auto convert for enabled KanPlan board should be successful", autoConvertKanPlanResponse,
                ResponseStatusCodeMatcher.NO_CONTENT);
        assertThat("Ex-first column should be deleted after auto converting", columns.get(0).isKanPlanColumn, is(true));
        // is(statuses) compares list equality, so the statuses must arrive in column 0 in the same
        // order they had in the old first column.
        assertThat("Statuses used to be in first column should be moved to new backlog column", columns.get(0).mappedStatuses, is(statuses));
    }

    @Test
    public void autoConvertWithNoBacklogColumnShouldBeUnsuccessful()
    {
        try
        {
            // With the flag off, the server rejects conversion with the feature-not-enabled
            // message and a 500 status.
            disableKanPlan();

            // The Errors.class overload parses the error body so its message can be compared
            // below.
            Response<Errors> autoConvertKanPlanResponse = kanbanPlanModeResourceClient.autoConvertKanPlan(emptyKanbanBoardId, Errors.class);

            assertThat("Auto convert KanPlan for KanPlan board without backlog column should be unsuccessful", autoConvertKanPlanResponse,
                    ResponseStatusCodeMatcher.INTERNAL_SERVER_ERROR);

            // The expected message is looked up by the same i18n key the server uses, so the test
            // does not hard-code the text.
            assertThat("Auto convert KanPlan for KanPlan board should return error message", autoConvertKanPlanResponse.entity,
                    is(new Errors().addError(backdoor().i18n().getText("gh.boards.kanplan.error.feature.not.enabled", ENGLISH_US_LOCALE))));
        }
        finally
        {
            enableKanPlan();
        }
    }

    @Test
    public void autoConvertWhenBoardHasLessThan3ColumnsShouldBeUnsuccessful()
    {
        // create a kanban board on the empty project
        long kanbanBoardId = clientUtils.createKanbanBoard("Test AutoConvert KanPlan Board", new Long[] {EMPTY_PROJECT_ID});
        RapidViewEditModel editModel = rapidViewConfigClient.getEditModel(kanbanBoardId).body;
        List<Column> columns = editModel.rapidListConfig.mappedColumns;

        // subList(0, 1) keeps only column 0, so, for example, a default board with four columns is
        // cut to one column, below the count the column-limit error covers.
        editModel.rapidListConfig.mappedColumns = columns.subList(0, 1);

        // The trimmed layout must be saved on the server before auto-convert, or the conversion
        // would see the original columns.
        rapidViewConfigClient.putRapidListConfig(editModel.rapidListConfig);

        // Autoconvert for this board
        Response<Errors> autoConvertKanPlanResponse = kanbanPlanModeResourceClient.autoConvertKanPlan(kanbanBoardId, Errors.class);

        assertThat("Auto convert KanPlan for Kanban board doesn't have enough column should be unsuccessful", autoConvertKanPlanResponse,
                ResponseStatusCodeMatcher.INTERNAL_SERVER_ERROR);

        assertThat("Auto convert KanPlan for KanPlan board should return error message", autoConvertKanPlanResponse.entity,
                is(new Errors().addError(backdoor().i18n().getText("gh.boards.kanplan.autoconvert.failed.columnlimit", ENGLISH_US_LOCALE))));
    }

    @Test
    public void disbandBacklogColumnShouldNotSucceedForNonAdminUser()
    {
        long kanbanBoardId = clientUtils.createKanbanBoard("Test AutoConvert KanPlan Board", new Long[] {EMPTY_PROJECT_ID});

        // sign in as a non-admin user
        kanbanPlanModeResourceClient.loginAs("abcd");
        // A non-admin call is expected to return a body with isSuccessful false rather than raise
        // an error; the admin login is restored afterwards.
        KanbanPlanModeResourceData.DisableKanPlanData resp = kanbanPlanModeResourceClient.disbandBacklogColumn(kanbanBoardId).body;

        assertThat("Disband backlog column for non admin user should return unsuccessful response instead of throwing exception",
                resp.isSuccessful, is(false));

        // sign in as admin again
        kanbanPlanModeResourceClient.loginAs("admin");
    }

    @Test
    public void testTransitionAndRankWithCalculatedIssueOrderWithoutEpicsPanel()
    {
        // Conversion adds the backlog column at index 0, which shifts the board columns so index 2
        // below refers to the converted layout.
        kanbanPlanModeResourceClient.autoConvertKanPlan(dataKanbanBoardId); // auto-convert KanPlan for this board

        // the epics panel must be off for this test
        rapidViewConfigClient.putShowEpicAsPanel(DefaultDataSet.RapidViews.TEST.id, false);

        final TransitionAndRankRequest transitionAndRankRequest = new TransitionAndRankRequest();
        final RapidViewEditModel editModel = rapidViewConfigClient.getEditModel(dataKanbanBoardId).body;
        // The target column id is read from the edit model after conversion, so it matches the
        // current layout rather than a fixed id.
        transitionAndRankRequest.targetColumn = editModel.rapidListConfig.mappedColumns.get(2).id;
        transitionAndRankRequest.issueKeys = ImmutableList.of("FULL-1", "FULL-2");
        // The moved issues are ranked directly after this key on the global rank field.
        transitionAndRankRequest.rankAfterIssueIdOrKey = "FULL-9";
        transitionAndRankRequest.rankCustomFieldId = DefaultDataSet.GLOBAL_RANK_FIELD_ID;
        transitionAndRankRequest.rapidViewId = DefaultDataSet.RapidViews.TEST.id;
        // Asks the server to return the resulting full issue order, which is compared with
        // EXPECTED_ISSUES_ORDER.
        transitionAndRankRequest.calculateNewIssuesOrder = true;
        // assertOk fails the test unless the status is OK and returns the parsed result body.
        final TransitionAndRankResult transitionAndRankResult = ResponseStatusCodeMatcher.assertOk(rapidBoardClient.transitionAndRank(transitionAndRankRequest));

        assertThat(transitionAndRankResult.issuesWereTransitioned, is(true));

        // An empty list means no issue was left waiting for the user to choose a transition.
        assertThat(transitionAndRankResult.possibleTransitions, empty());
        assertThat(transitionAndRankResult.newIssuesOrder, contains(EXPECTED_ISSUES_ORDER));
    }

    private void enableKanPlan()
    {
        // Site-wide dark feature, so it affects every board, not just the ones this class creates.
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.KANPLAN);
    }

    private void disableKanPlan()
    {
        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.KANPLAN);
    }
}
