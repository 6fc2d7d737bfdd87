/*
 * Checks the version statistics on the planning data of a new board when one issue carries two fix
 * versions. The test creates a project and two versions, then three bug issues: one in 1.0, one in
 * 2.0 and one in both. It then creates a board on the project, loads its planning data and asserts
 * that each version of the project reports two issues, none done. Because the shared issue counts
 * toward both versions, each version reaches two rather than one or three.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionInListModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.Version;
import com.atlassian.jira.testkit.client.restclient.VersionClient;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestApiTest;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore(value = "test-data.zip")
public class VersionStatisticsTest extends AbstractGreenHopperRestApiTest {
    private static final String PROJECT_KEY = "XXX";
    /**
     * Sent together with BUG_NAME as the issue type of every issue the test creates.
     */
    public static final String BUG_ID = "1";
    public static final String BUG_NAME = "Bug";

    IssueClient issueClient;
    VersionClient versionClient;
    PlanningModeClient planningModeClient;

    /**
     * Runs before each test, so every test gets new clients built from the same environment data.
     */
    @Before
    public void init()
    {
        issueClient = new IssueClient(getEnvironmentData());
        versionClient = new VersionClient(getEnvironmentData());
        planningModeClient = new PlanningModeClient(getEnvironmentData());
    }

    @Test
    @LoginAs(admin = true)
    public void testCorrectVersionStatisticsWithOneIssueInTwoVersions()
    {
        // The key doubles as the project name and "admin" is the lead; the returned id is used
        // both for the issue project reference and as the key into the planning data.
        Long projectId = projectControl().addProjectAndGetId(PROJECT_KEY, PROJECT_KEY, "admin");

        Version version1 = new Version();
        version1.name("1.0");
        version1.project(PROJECT_KEY);
        // Reassigned to the version the server returns, because only that object carries the id
        // the references below need.
        version1 = versionClient.create(version1);

        Version version2 = new Version();
        version2.name("2.0");
        version2.project(PROJECT_KEY);
        version2 = versionClient.create(version2);

        // The id string fills both of the first two arguments and the version name the third.
        ResourceRef version1ref = new ResourceRef(version1.id.toString(), version1.id.toString(), version1.name, "");
        ResourceRef version2ref = new ResourceRef(version2.id.toString(), version2.id.toString(), version2.name, "");

        IssueFields fields = new IssueFields();
        // One request and one fields object are reused for all three issues, so issue type and
        // project are set once and only fix versions and summary change between create calls.
        IssueUpdateRequest request = new IssueUpdateRequest();
        request.fields(fields);

        fields.fixVersions(version1ref);
        fields.summary("Issue 1");
        fields.issueType(new ResourceRef(BUG_ID, null, BUG_NAME, null));
        fields.project(new ResourceRef(projectId.toString(), PROJECT_KEY, null, null));
        issueClient.create(request);

        fields.fixVersions(version2ref);
        fields.summary("Issue 2");
        issueClient.create(request);

        // Issue 3 lands in both versions, so 1.0 holds issues 1 and 3 and 2.0 holds issues 2 and
        // 3, giving two per version.
        fields.fixVersions(version1ref, version2ref);
        fields.summary("Issue 3");
        issueClient.create(request);

        Long boardId = rapidViewClient().createBoardOnlyForAdmin(PROJECT_KEY);
        Response<PlanningData> data = planningModeClient.getData(boardId);

        // The raw-list cast lets the map value be read as version models; if the project has no
        // versions listed, the loop runs zero times and asserts nothing.
        for ( VersionInListModel v : (List<VersionInListModel>) (List) data.body.versionData.versionsPerProject.get(projectId) )
        {
            Assert.assertThat("Number of issues for version is correct", v.versionStats.totalIssueCount, Matchers.is(2));
            // No issue is moved to a done status, so done stays 0 and notDone equals the total of
            // 2.
            Assert.assertThat("Number of done items is correct", v.versionStats.done, Matchers.is(0));
            Assert.assertThat("Number of not done items is correct", v.versionStats.notDone, Matchers.is(2));
        }
    }
}
