/*
 * Drives the release burndown report end to end. Before each test, prepare builds a fresh sprint
 * on a board, four Story issues placed in that sprint and an empty version, and cleanUp deletes
 * all three after the test. Each test then puts some of those issues into the version and sets
 * story points or workflow state through REST clients. It then opens the report on the ASD board
 * and reads counts and percentages back from the page object. The issueKeys list is the shared
 * record of every issue created, so anything added to it, including the extra Bug, is deleted
 * afterwards.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.DetailsViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.StartSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.UpdateFieldRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintRequest;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.Version;
import com.atlassian.jira.testkit.client.restclient.VersionClient;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReleaseBurndownView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class ReleaseBurndownReportTest extends AbstractGreenHopperWebTest
{
    @Inject
    protected static GreenHopperNavigator navigator;
    @Inject
    private ClientUtils clientUtils;
    @Inject
    private StartSprintClient startSprintClient;
    @Inject
    private SprintClient sprintClient;

    private IssueClient issueClient;
    private VersionClient versionClient;
    private DetailsViewClient detailsViewClient;

    // These counts are used both to create issues and to compute the expected figures, so changing
    // either changes every expected number below, e.g. total points 4 * 2 = 8.
    private static final int NUMBER_ISSUES = 4;
    private static final int STORY_POINTS = 2;

    ReportMode reportMode;
    ReleaseBurndownView releaseChart;

    private Long sprintId;
    private List<String> issueKeys;
    private Long versionId;

    // The clients are built before super.prepare(), and the list before createIssues, because
    // createIssues and assignIssuesToSprint write to and read from issueKeys. The sprint must
    // exist before issues are added to it, and the version is created last, still empty.
    @Override
    public void prepare()
    {
        issueClient = new IssueClient(getEnvironmentData());
        versionClient = new VersionClient(getEnvironmentData());
        detailsViewClient = new DetailsViewClient(getEnvironmentData());
        super.prepare();
        issueKeys = new ArrayList<String>();
        createSprint();
        createIssues();
        assignIssuesToSprint();
        createVersion();
    }

    private void createSprint()
    {
        // The sprint is created on the fourth entry of the data set's board ids, and its id is
        // kept for starting and deleting it later.
        Response<SprintModel> sprintCreateResponse = sprintClient.createSprint(DefaultDataSet.RAPID_VIEW_IDS[3]);
        sprintId = sprintCreateResponse.body.id;
    }

    private void startSprint()
    {
        // Fetches the board's start-sprint model for this sprint and starts the sprint from it,
        // failing the test unless both calls return OK.
        StartSprintModel startSprintModel = ResponseStatusCodeMatcher.assertOk(startSprintClient.getStartSprintModel(DefaultDataSet.RAPID_VIEW_IDS[3], sprintId));
        ResponseStatusCodeMatcher.assertOk(startSprintClient.startSprint(StartSprintRequest.create(startSprintModel)));
    }

    private void createIssues()
    {
        // Creates NUMBER_ISSUES Story issues in project EMPTY with no estimate, so every issue
        // starts unestimated.
        for (int i=0;i<NUMBER_ISSUES;i++)
        {
            IssueCreateResponse issueCreateResponse = clientUtils.createIssue("Story", "EMPTY", "summary");
            issueKeys.add(issueCreateResponse.key());
        }
    }

    // The key is added to issueKeys so that cleanUp deletes this Bug along with the stories.
    private String createUnestimatableIssue()
    {
        IssueCreateResponse issueCreateResponse = clientUtils.createIssue("Bug", "EMPTY", "a bug that cannot be estimated");
        String key = issueCreateResponse.key();
        issueKeys.add(key);
        return key;
    }

    // Pauses one second after a sprint is started, before the next change; an interrupt just ends
    // the pause early and the test goes on.
    private void waitForDatabaseToWrite()
    {
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            // proceed even if interrupted
        }
    }

    private void assignIssuesToSprint()
    {
        // Adds every created issue in one call, converting the list to an array of its current
        // size.
        clientUtils.addIssuesToSprint(sprintId, issueKeys.toArray(new String[issueKeys.size()]));
    }

    // Creates a version named "version_name" in project EMPTY and keeps the id returned by the
    // server, since the request object has none until it is created.
    private void createVersion()
    {
        Version newVersion = new Version();
        newVersion.project("EMPTY");
        newVersion.name("version_name");
        newVersion = versionClient.create(newVersion);
        versionId = newVersion.id;
    }

    private void goToReleaseBurndownChart()
    {
        // Opens report mode on the ASD board (the trailing true is passed through unchanged),
        // selects the release burndown chart and binds its view, so each test calls this only
        // after changing data.
        reportMode = prepareReportMode(DefaultDataSet.RapidViews.ASD.name, DefaultDataSet.RapidViews.ASD.id, true);
        reportMode.getChartByName(Charts.RELEASE_BURNDOWN);
        releaseChart = reportMode.getChart(ReleaseBurndownView.class);
    }

    // Runs after every test: deletes the sprint, each issue recorded in issueKeys and the version,
    // whose id is turned into a string by concatenation.
    @After
    public void cleanUp()
    {
        sprintClient.deleteSprint(sprintId, DefaultDataSet.RapidViews.ASD.id);
        for (String issueKey : issueKeys)
        {
            clientUtils.deleteIssue(issueKey);
        }
        versionClient.delete("" + versionId);
    }

    @Test
    public void noEstimatedIssuesInVersionShowsMessage()
    {
        // No issue is in the version here, so the report shows its empty-state message instead of
        // figures.
        goToReleaseBurndownChart();
        releaseChart.waitUntilReportMessageVisible();
        Assert.assertEquals("Should indicate no issues have been estimated", "There are no estimated issues in this version.", releaseChart.getReportMessage());
    }

    @Test
    public void testSubsetOfVersionIssuesEstimated()
    {
        // All four issues go into the version but only the first gets points, so 3 of 4 are
        // unestimated: 3 / 4 = 75 percent, 4 - 1 = 3 unestimated, and 4 estimatable.
        for (String issueKey : issueKeys)
        {
            assignIssueToVersion(issueKey, versionId);
        }
        setStoryPoints(issueKeys.get(0), String.valueOf(STORY_POINTS));

        goToReleaseBurndownChart();
        Assert.assertEquals("Should say that there are unestimated issues", 75, releaseChart.getPercentageUnestimated().intValue());
        Assert.assertEquals("Should have all but one unestimated", NUMBER_ISSUES - 1, releaseChart.getTotalUnestimatedIssues().intValue());
        Assert.assertEquals("All issues should be estimatable", NUMBER_ISSUES, releaseChart.getTotalEstimatableIssues().intValue());
    }

    @Test
    public void testReportCanRenderTableWithUnestimatableIssue()
    {
        // Only the Bug is put in the version while the four stories stay out, so the table should
        // list exactly one issue.
        String unestimatableIssue = createUnestimatableIssue();
        assignIssueToVersion(unestimatableIssue, versionId);
        goToReleaseBurndownChart();
        MatcherAssert.assertThat(releaseChart.getNumIssuesInTable(), Matchers.is(1));
    }

    @Test
    public void testRemovingIssueFromVersionIgnoresItFromEstimatedPercentage()
    {
        // Every issue gets 2 points and the version, then the sprint starts and the first issue
        // leaves the version. The report should count only the remaining 3: 0 percent unestimated,
        // (4 - 1) * 2 = 6 points, and 3 estimatable.
        for (String issueKey : issueKeys)
        {
            assignIssueToVersion(issueKey, versionId);
            setStoryPoints(issueKey, String.valueOf(STORY_POINTS));
        }

        startSprint();
        waitForDatabaseToWrite();

        // This runs after the sprint has started and the pause, so the removal is a change to an
        // issue already in an active sprint.
        removeIssueFromVersion(issueKeys.get(0));
        goToReleaseBurndownChart();
        Assert.assertEquals("Should have all unestimated", 0, releaseChart.getPercentageUnestimated().intValue());


        Integer expectedTotalStoryPoints = (NUMBER_ISSUES - 1) * STORY_POINTS;
        Assert.assertEquals("Should only have the issues in version for the total story points", expectedTotalStoryPoints, releaseChart.getTotalStoryPoints());
        Assert.assertEquals("Should have zero unestimated", 0, releaseChart.getTotalUnestimatedIssues().intValue());
        Assert.assertEquals("Should have only have issues in version as estimatable", NUMBER_ISSUES - 1, releaseChart.getTotalEstimatableIssues().intValue());
    }

    @Test
    public void testCompletingStoryUpdatesOverview()
    {
        // All four issues are estimated at 2 and placed in the version, so resolving the first
        // after the sprint starts should give 2 completed points out of 4 * 2 = 8 in total.
        for (String issueKey : issueKeys)
        {
            assignIssueToVersion(issueKey, versionId);
            setStoryPoints(issueKey, String.valueOf(STORY_POINTS));
        }

        startSprint();
        waitForDatabaseToWrite();
        resolveIssue(issueKeys.get(0));
        goToReleaseBurndownChart();
        Assert.assertEquals("Should have all issues story points in total", STORY_POINTS, releaseChart.getCompletedStoryPoints().intValue());
        Integer expectedTotalStoryPoints = NUMBER_ISSUES * STORY_POINTS;
        Assert.assertEquals("Should only have the issues in version for the total story points", expectedTotalStoryPoints, releaseChart.getTotalStoryPoints());
    }


    // Writes the story points field through the detail view update endpoint, with the value as
    // text such as "2", and fails unless the response is OK.
    private void setStoryPoints(String issueKey, String value)
    {
        ResponseStatusCodeMatcher.assertOk(detailsViewClient.putUpdateFieldResponse(new UpdateFieldRequest()
                .issueIdOrKey(issueKey)
                .fieldId(DefaultDataSet.STORY_POINTS_CUSTOM_FIELD_ID_STRING)
                .newValue(value)
        ));
    }

    // Replaces the issue's fix versions with the single version id given, using an edit request
    // that carries only that field.
    private void assignIssueToVersion(String issueKey, Long versionId)
    {
        IssueUpdateRequest updateRequest = new IssueUpdateRequest();
        IssueFields issueFields = new IssueFields();
        issueFields.fixVersions(ResourceRef.withId(String.valueOf(versionId)));
        updateRequest.fields(issueFields);
        issueClient.edit(issueKey, updateRequest);
    }

    // Sends an empty fix-version list through update, leaving the issue with no fix version.
    private void removeIssueFromVersion(String issueKey)
    {
        IssueUpdateRequest updateRequest = new IssueUpdateRequest();
        IssueFields issueFields = new IssueFields();
        List<ResourceRef> fixVersions = Collections.emptyList();
        issueFields.fixVersions(fixVersions);
        updateRequest.fields(issueFields);
        issueClient.update(issueKey, updateRequest);
    }

    // Moves the issue through the workflow transition whose id is "5".
    private void resolveIssue(String issueKey)
    {
        clientUtils.transitionIssue(issueKey, "5");
    }
}
