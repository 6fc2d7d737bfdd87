/*
 * Tests the version progress and version report data for a version R1 on a new Scrum board. The
 * setup, run before each test, creates the board and the version and assigns three SCRUM issues to
 * R1. It then sets estimates of 5 on SCRUM-1 and 8 on SCRUM-2, leaves SCRUM-3 without one, and
 * applies transition "5" to SCRUM-1. The report test checks the sums and issue groups that result
 * from this setup, while the progress test only checks for an OK response.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidChartClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.ReportContent;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.VersionModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.VersionProgressChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.VersionReportModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.Version;
import com.atlassian.jira.testkit.client.restclient.VersionClient;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.dataset.DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

/**
 * Every test builds its board, version and issue values on top of this restored data.
 */
@Restore("test-data.zip")
public class VersionReportTest extends AbstractGreenHopperRestTest
{
    private RapidChartClient rapidChartClient;
    private ClientUtils clientUtils;
    private VersionClient versionClient;
    private IssueClient issueClient;

    /**
     * Both the board response and the created version are kept because each test needs the board
     * id and the version id for its request.
     */
    private Response<CreateResponse> scrumRapidView;
    private Version version;

    @Before
    @Override
    public void prepare()
    {
        super.prepare();
        this.rapidChartClient = new RapidChartClient(this.getEnvironmentData());
        this.clientUtils = new ClientUtils(this.getEnvironmentData());
        this.versionClient = new VersionClient(this.getEnvironmentData());
        this.issueClient = new IssueClient(this.getEnvironmentData());

        // assertOk fails the setup early if the board cannot be created, because every test reads
        // scrumRapidView.body.id.
        this.scrumRapidView = clientUtils.createScrumRapidView(DefaultDataSet.Projects.SCRUM_PROJECT_ID);
        assertOk(scrumRapidView);

        final Version versionRequest = new Version();
        versionRequest.project("SCRUM").name("R1");
        this.version = versionClient.create(versionRequest);
        // One update request that sets fixVersions to R1 by name is reused for all three issues.
        final IssueUpdateRequest updateRequest = new IssueUpdateRequest();
        final IssueFields issueFields = new IssueFields();
        issueFields.fixVersions(new ResourceRef[]{ResourceRef.withName("R1")});
        updateRequest.fields(issueFields);
        issueClient.update("SCRUM-1", updateRequest);
        issueClient.update("SCRUM-2", updateRequest);
        issueClient.update("SCRUM-3", updateRequest);

        // SCRUM-3 gets no estimate here, which is what puts it in incompleteUnestimatedIssues in
        // the report test.
        clientUtils.setStatisticValue("SCRUM-1", STORY_POINTS_CUSTOM_FIELD_ID_STRING, "5");
        clientUtils.setStatisticValue("SCRUM-2", STORY_POINTS_CUSTOM_FIELD_ID_STRING, "8");

        // Only SCRUM-1 is transitioned; the report test expects it to be the single completed
        // issue.
        clientUtils.transitionIssue("SCRUM-1", "5");
    }

    @Test
    public void testGetVersionReport()
    {
        // Checks only that the progress chart request succeeds; its body is not inspected.
        final Response<VersionProgressChartModel> response = rapidChartClient.getVersionProgressChart(scrumRapidView.body.id, version.id);
        assertOk(response);
    }

    @Test
    public void testGetVersionBurndownReport()
    {
        final Response<VersionReportModel> response = rapidChartClient.getVersionReportModel(scrumRapidView.body.id, version.id);

        assertOk(response);
        final VersionModel versionModel = response.body.version;
        assertThat(versionModel.name,is("R1"));
        assertThat(versionModel.released,is(false));

        final ReportContent report = response.body.contents;
        // The total is the two estimated issues: 5 + 8 = 13, and the unestimated SCRUM-3 adds
        // nothing.
        assertThat(report.allIssuesEstimateSum.text, equalTo("13.0"));
        assertThat(report.allIssuesEstimateSum.value, equalTo(13d));
        // Completed is SCRUM-1's 5 and incomplete is SCRUM-2's 8; each sum is checked as both text
        // and number.
        assertThat(report.completedIssuesEstimateSum.text, equalTo("5.0"));
        assertThat(report.completedIssuesEstimateSum.value, equalTo(5d));
        assertThat(report.incompletedIssuesEstimateSum.text, equalTo("8.0"));
        assertThat(report.incompletedIssuesEstimateSum.value, equalTo(8d));
        // The three R1 issues fall into three separate groups of one each: completed, estimated
        // and not done, and not estimated and not done.
        assertThat(report.completedIssues.size(),is(1));
        assertThat(report.incompleteEstimatedIssues.size(),is(1));
        assertThat(report.incompleteUnestimatedIssues.size(),is(1));
    }
}
