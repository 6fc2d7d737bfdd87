/*
 * Integration tests that call the board chart REST endpoints through client objects and check both
 * status codes and response content. Before each test, prepare builds four clients from the shared
 * environment data. The control chart and cumulative flow tests query the existing board
 * RAPID_VIEW_IDS[0] and expect 404 for board id 9999. The three epic tests each create their own
 * scrum board, an epic and linked issues, then fetch an epic report, progress chart or burndown
 * chart and check the sums or issue keys that those issues should produce. Two private helpers
 * collect quick filter and swimlane ids from a board config into ordered sets for the control
 * chart request.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.EpicClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidChartClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidViewConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.ControlChart;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.CumulativeFlowChart;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.EpicBurndownChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.EpicProgressChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.EpicReportModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.ReportContent;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.dataset.DefaultDataSet.RAPID_VIEW_IDS;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static javax.ws.rs.core.Response.Status.NO_CONTENT;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@Restore ("test-data.zip")
public class RapidChartResourceTest extends AbstractGreenHopperRestTest
{
    // These clients are rebuilt in prepare before every test, so each test starts with new
    // instances built from the same environment data.
    private RapidChartClient rapidChartClient;
    private RapidBoardClient rapidBoardClient;
    private ClientUtils clientUtils;
    private EpicClient epicClient;

    @Override
    @Before
    public void prepare()
    {
        // The base setup runs before the clients are built, so anything it prepares is in place
        // when getEnvironmentData is read below.
        super.prepare();
        rapidChartClient = new RapidChartClient(getEnvironmentData());
        rapidBoardClient = new RapidBoardClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        epicClient = new EpicClient(getEnvironmentData());
    }

    @Test
    public void testGetControlChart() throws Exception
    {
        // let's get all the quick filters and swimlanes
        final RapidConfig config = rapidBoardClient.getConfig(RAPID_VIEW_IDS[0]).body;
        // The first request uses every quick filter and swimlane id. Its issue count becomes the
        // upper bound for the narrower request that follows.
        Set<Long> quickFilterIds = getAllQuickFilterIds(config.currentViewConfig);
        Set<Long> swimlaneIds = getAllSwimlaneIds(config.currentViewConfig);
        Response<ControlChart> response = rapidChartClient.getControlChart(RAPID_VIEW_IDS[0], quickFilterIds, swimlaneIds);
        assertOk(response);
        assertFalse("We should have some issues here", response.body.issues.isEmpty());
        assertFalse("Should have work rate data", response.body.workRateData.rates.isEmpty());
        int numberOfIssues = response.body.issues.size();

        //test chart with one swimlane
        Long firstSwimlane = swimlaneIds.iterator().next();
        // The new set holds only the first swimlane in config order, taken from the ordered set
        // that getAllSwimlaneIds returns. If the board had no swimlanes, iterator().next() above
        // would throw NoSuchElementException.
        swimlaneIds = new LinkedHashSet<Long>();
        swimlaneIds.add(firstSwimlane);
        response = rapidChartClient.getControlChart(RAPID_VIEW_IDS[0], quickFilterIds, swimlaneIds);
        assertOk(response);
        // The assertion expects that narrowing to one swimlane never adds issues, so it checks an
        // upper bound rather than an exact count. For example, 10 issues with all lanes may become
        // 4 or stay 10, but never 11.
        assertTrue("We should have got less or same issues this time", response.body.issues.size() <= numberOfIssues);

        //check 404
        response = rapidChartClient.getControlChart(9999l, Collections.<Long>emptySet(), Collections.<Long>emptySet());
        // 9999 is used as a board id that the restored data is expected not to contain. Empty
        // filter and swimlane sets keep the request otherwise valid.
        assertNotFound(response);
    }


    @Test
    public void testGetCumulativeFlowDiagram() throws Exception
    {
        Response<CumulativeFlowChart> response = rapidChartClient.getCumulativeFlowDiagram(RAPID_VIEW_IDS[0]);
        assertOk(response);

        // The same unknown board id as in the control chart test, expected to give 404 here too.
        response = rapidChartClient.getCumulativeFlowDiagram(9999l);
        assertNotFound(response);
    }

    @Test
    public void testGetEpicReport()
    {
        // A new scrum board on the FULL project gives the report a board this test controls. Its
        // id comes from the create response body.
        Response<CreateResponse> scrumRapidView = clientUtils.createScrumRapidView(DefaultDataSet.Projects.FULL_PROJECT_ID);
        assertOk(scrumRapidView);
        final Long rapidBoardId = scrumRapidView.body.id;

        final RapidConfig config = rapidBoardClient.getConfig(rapidBoardId).body;
        // The epic label field id is read from the board's global config and passed to createEpic
        // with the label "EPIC", which is asserted against the report below.
        final Long epicLabelFieldId = config.globalConfig.epicConfig.getEpicLabelFieldId();
        final IssueCreateResponse epic = clientUtils.createEpic("FULL", "This is an epic", epicLabelFieldId, "EPIC");
        // Story points for the traced sums are 5 for story1, 2 for story2 and none for story3.
        // That gives a total of 5 + 2 = 7. After story1 is transitioned, completed is 5,
        // incomplete is 2, and story3 is the single unestimated issue.
        final IssueCreateResponse story1 = clientUtils.createStoryWithPoints("FULL", "This is a story", "5", DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING);
        final IssueCreateResponse story2 = clientUtils.createStoryWithPoints("FULL", "This is another story", "2", DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING);
        final IssueCreateResponse story3 = clientUtils.createIssue("Story", "FULL", "This is yet another story");
        final Response<Void> clientResponse =
                epicClient.addIssuesToEpic(epic.key, new String[]{story1.key, story2.key, story3.key});
        // Linking is expected to answer 204 No Content, compared as a raw status code.
        assertThat("Unable to link stories to epic", clientResponse.statusCode, is(NO_CONTENT.getStatusCode()));

        // mark one story as done
        clientUtils.transitionIssue(story1.key, "5");

        // The report is fetched only after the transition, so the completed and incomplete split
        // reflects story1's new state.
        final Response<EpicReportModel> response =
                rapidChartClient.getEpicChartModel(rapidBoardId, epic.key);
        assertOk(response);
        final EpicReportModel epicReport = response.body;
        final EpicReportModel.EpicModel epicData = epicReport.epic;
        assertThat(epicData.key, equalTo(epic.key));
        // The create response carries the id as a string, so the model's numeric id is converted
        // with toString before comparing.
        assertThat(epicData.id.toString(), equalTo(epic.id));
        assertThat(epicData.label, equalTo("EPIC"));

        final ReportContent report = epicReport.contents;
        // Each sum is checked both as formatted text and as a number, with text shown to one
        // decimal place: 7 becomes "7.0".
        assertThat(report.allIssuesEstimateSum.text, equalTo("7.0"));
        assertThat(report.allIssuesEstimateSum.value, equalTo(7d));

        assertThat(report.completedIssuesEstimateSum.text, equalTo("5.0"));
        assertThat(report.completedIssuesEstimateSum.value, equalTo(5d));
        assertThat(report.completedIssues.size(), is(1));

        assertThat(report.incompletedIssuesEstimateSum.text, equalTo("2.0"));
        assertThat(report.incompletedIssuesEstimateSum.value, equalTo(2d));
        // The two incomplete stories go into separate lists. story2 has 2 points and is estimated;
        // story3 has no points and is unestimated. Each list therefore has size 1.
        assertThat(report.incompleteEstimatedIssues.size(), is(1));
        assertThat(report.incompleteUnestimatedIssues.size(), is(1));
    }

    @Test
    public void testGetEpicProgressChart()
    {
        Response<CreateResponse> scrumRapidView = clientUtils.createScrumRapidView(DefaultDataSet.Projects.FULL_PROJECT_ID);
        assertOk(scrumRapidView);
        final Long rapidBoardId = scrumRapidView.body.id;

        final RapidConfig config = rapidBoardClient.getConfig(rapidBoardId).body;
        final Long epicLabelFieldId = config.globalConfig.epicConfig.getEpicLabelFieldId();
        final IssueCreateResponse epic = clientUtils.createEpic("FULL", "This is an epic", epicLabelFieldId, "EPIC");
        final IssueCreateResponse story1 = clientUtils.createStoryWithPoints("FULL", "This is a story", "5", DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING);
        final IssueCreateResponse story2 = clientUtils.createStoryWithPoints("FULL", "This is another story", "2", DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING);
        final IssueCreateResponse story3 = clientUtils.createIssue("Story", "FULL", "This is yet another story");
        // A Bug is linked alongside three stories so the response can be checked for which issue
        // types it lists.
        final IssueCreateResponse bug1 = clientUtils.createIssue("Bug", "FULL", "This is a bug");
        final Response<Void> clientResponse =
                epicClient.addIssuesToEpic(epic.key, new String[]{story1.key, story2.key, story3.key, bug1.key});
        assertThat("Unable to link stories to epic", clientResponse.statusCode, is(NO_CONTENT.getStatusCode()));

        final Response<EpicProgressChartModel> response =
                rapidChartClient.getEpicProgressChart(rapidBoardId, epic.key);
        assertOk(response);
        final EpicProgressChartModel epicReport = response.body;
        // story3 has no points but is still expected among the estimatable keys, while the bug
        // below is expected absent. This asserts that inclusion depends on issue type rather than
        // on having an estimate.
        assertThat(epicReport.estimatableIssueKeys, hasItem(story1.key));
        assertThat(epicReport.estimatableIssueKeys, hasItem(story2.key));
        assertThat(epicReport.estimatableIssueKeys, hasItem(story3.key));

        assertThat(epicReport.estimatableIssueKeys, not(hasItem(bug1.key)));
    }

    @Test
    public void testGetEpicBurndownChart()
    {
        // Same setup as the progress chart test: a new board, an epic, two pointed stories, one
        // unpointed story and one bug, all linked.
        final Response<CreateResponse> scrumRapidView = clientUtils.createScrumRapidView(DefaultDataSet.Projects.FULL_PROJECT_ID);
        assertOk(scrumRapidView);
        final Long rapidBoardId = scrumRapidView.body.id;

        final RapidConfig config = rapidBoardClient.getConfig(rapidBoardId).body;
        final Long epicLabelFieldId = config.globalConfig.epicConfig.getEpicLabelFieldId();
        final IssueCreateResponse epic = clientUtils.createEpic("FULL", "This is an epic", epicLabelFieldId, "EPIC");
        final IssueCreateResponse story1 = clientUtils.createStoryWithPoints("FULL", "This is a story", "5", DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING);
        final IssueCreateResponse story2 = clientUtils.createStoryWithPoints("FULL", "This is another story", "2", DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING);
        final IssueCreateResponse story3 = clientUtils.createIssue("Story", "FULL", "This is yet another story");
        final IssueCreateResponse bug1 = clientUtils.createIssue("Bug", "FULL", "This is a bug");
        final Response<Void> clientResponse =
                epicClient.addIssuesToEpic(epic.key, new String[]{story1.key, story2.key, story3.key, bug1.key});
        assertThat("Unable to link stories to epic", clientResponse.statusCode, is(NO_CONTENT.getStatusCode()));

        final Response<EpicBurndownChartModel> response =
                rapidChartClient.getEpicBurndownChart(rapidBoardId, epic.key);

        assertOk(response);
        final EpicBurndownChartModel epicBurndownChartModel = response.body;
        // The burndown model is expected to list the same estimatable keys as the progress chart
        // for this setup, including unpointed story3 and excluding bug1.
        assertThat(epicBurndownChartModel.estimatableIssueKeys, hasItem(story1.key));
        assertThat(epicBurndownChartModel.estimatableIssueKeys, hasItem(story2.key));
        assertThat(epicBurndownChartModel.estimatableIssueKeys, hasItem(story3.key));

        assertThat(epicBurndownChartModel.estimatableIssueKeys, not(hasItem(bug1.key)));
    }

    // Collects ids in config order. LinkedHashSet keeps the first occurrence of a duplicate id and
    // drops later ones, and an empty filter list yields an empty set.
    private Set<Long> getAllQuickFilterIds(RapidViewConfig config)
    {
        Set<Long> quickFilterIds = new LinkedHashSet<Long>();
        for (RapidViewConfig.QuickFilter quickFilter : config.quickFilters)
        {
            quickFilterIds.add(quickFilter.id);
        }
        return quickFilterIds;

    }

    // Order matters here because testGetControlChart takes the first element as its single
    // swimlane. A board without swimlanes yields an empty set.
    private Set<Long> getAllSwimlaneIds(RapidViewConfig config)
    {
        Set<Long> swimlaneIds = new LinkedHashSet<Long>();
        for (RapidViewConfig.Swimlane swimlane : config.swimlanes)
        {
            swimlaneIds.add(swimlane.id);
        }
        return swimlaneIds;
    }
}
