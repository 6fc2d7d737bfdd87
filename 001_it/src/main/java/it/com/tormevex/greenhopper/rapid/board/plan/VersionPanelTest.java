/*
 * Creates a version over REST, sets it as the fix version of the first backlog issue, then renames
 * it in the plan-mode versions panel and checks that the backlog issue's version label shows the
 * new name. The version is created through addNewVersionToIssue before the scrum plan mode is
 * prepared, and the panel looks it up by the id the server returned.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.api.BoardIssueClient;
import com.atlassian.functest.greenhopper.rest.internal.client.VersionsClient;
import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.VersionsPanel;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Assert;
import org.junit.Test;

@Restore("active-sprint-data.zip")
public class VersionPanelTest extends AbstractGreenHopperWebTest {

    @Inject
    private PageBinder pageBinder;

    @Inject
    private VersionsClient versionsClient;

    /**
     * Built from the environment data when the test instance is constructed, unlike the two
     * injected fields; it is used only to set fix versions on issues.
     */
    private BoardIssueClient boardIssueClient = new BoardIssueClient(getEnvironmentData());

    @Test
    public void testRenameVersion()
    {
        final String issueKey = ActiveSprintDataSet.BACKLOG_ISSUES[0];
        final VersionModel version = addNewVersionToIssue("1", issueKey);

        final Backlog backlog = prepareScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id).getBacklog();
        final VersionsPanel panel = pageBinder.bind(VersionsPanel.class);

        panel.expand();
        panel.getVersionById(version.id).setName("2");

        // Waits for the backlog to be ready after the rename, so the label is read from the
        // updated backlog.
        backlog.ready();

        Assert.assertEquals("2", backlog.getIssueByKey(issueKey).getVersionLabel());
    }

    /**
     * Posts a version with the given name in the data set's project, then sets it as the fix
     * version of issueKey using the id in the response body. It returns that body so the caller
     * can find the version in the panel by id.
     */
    private VersionModel addNewVersionToIssue(String versionName, String issueKey)
    {
        VersionModel versionModel = new VersionModel();
        versionModel.projectId = ActiveSprintDataSet.PROJECT_ID;
        versionModel.name = versionName;
        Response<VersionModel> response = versionsClient.postVersion(versionModel);

        boardIssueClient.setFixVersion(response.body.id, issueKey);

        return response.body;
    }
}
