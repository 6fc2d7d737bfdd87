/*
 * Integration tests that read a board's work data through the work REST client, with and without a
 * second filter argument, and check that expected issue keys appear among the issues the response
 * does not mark as hidden. Each test fetches data for a Kanban or Scrum board from the
 * active-sprint data set, asserts an OK status, then hands the response to the containment
 * helpers. Those helpers collect issue keys by their hidden flag and fail on the first expected
 * key that is missing. The checks only prove presence: extra visible issues never fail a test.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.WorkClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkData;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.util.EnableFeatureFlag;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce ("active-sprint-data.zip")
public class WorkModeResourceSprintFilteringTest extends AbstractGreenHopperRestTest
{
    private WorkClient workClient;
    private ClientUtils clientUtils;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        workClient = new WorkClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
    }


    // The two Kanban tests run with the feature flag named here switched on; the Scrum tests run
    // without it.
    @Test
    @EnableFeatureFlag (
            "com.atlassian.jira.agile.darkfeature.kanban.hide.old.done.issues.disabled"
    )
    public void testGetWorkDataWithNoFilteringForKanbanBoard() throws Exception
    {

        Response<WorkData> response = workClient.getWorkData(ActiveSprintDataSet.RapidViews.PROJECT.id);

        ResponseStatusCodeMatcher.assertOk(response);

        assertFilteredSprintContainsVisibleIssues(response, ActiveSprintDataSet.ALL_ISSUES);
    }

    @Test
    @EnableFeatureFlag (
            "com.atlassian.jira.agile.darkfeature.kanban.hide.old.done.issues.disabled"
    )
    public void testGetWorkDataWithOnlyMyIssuesFilterForKanbanBoard() throws Exception
    {

        // The second argument, 1L, is passed to the client along with the board id; the test only
        // asserts that ASSIGNED_ISSUES are among the visible issues, not that other issues were
        // left out.
        Response<WorkData> response = workClient.getWorkData(ActiveSprintDataSet.RapidViews.PROJECT.id, 1L);

        ResponseStatusCodeMatcher.assertOk(response);

        assertFilteredSprintContainsVisibleIssues(response, ActiveSprintDataSet.ASSIGNED_ISSUES);
    }

    @Test
    public void testGetWorkDataWithNoFilteringForScrumBoard() throws Exception
    {

        Response<WorkData> response = workClient.getWorkData(ActiveSprintDataSet.RapidViews.SCRUM.id);

        ResponseStatusCodeMatcher.assertOk(response);

        assertFilteredSprintContainsVisibleIssues(response, ActiveSprintDataSet.SPRINT_ISSUES_WITH_SUBTASKS);
    }


    @Test
    public void testGetWorkDataWithRecentlyUpdatedFilterForScrumBoard() throws Exception
    {
        // Just to be sure we have a freshly updated issue
        String issueKey = createIssueAndAddItToSprint(3L);

        // The issue is created before this fetch so the response can contain it; the 4L argument
        // goes to the client unchanged.
        Response<WorkData> response = workClient.getWorkData(ActiveSprintDataSet.RapidViews.SCRUM.id, 4L);
        ResponseStatusCodeMatcher.assertOk(response);

        // The newly created issue should appear in the filtered sprint
        assertFilteredSprintContainsVisibleIssues(response, issueKey);
    }

    // Creates a Task in project PRO through the REST helpers, adds it to the sprint with the given
    // id, and returns the new key for the assertion.
    private String createIssueAndAddItToSprint(Long sprintId)
    {
        final String createdIssueKey = clientUtils.createIssue("Task", "PRO", "Recently created task").key;
        clientUtils.addIssuesToSprint(sprintId, createdIssueKey);
        return createdIssueKey;
    }

    private void assertFilteredSprintContainsHiddenIssues(Response<WorkData> response, String... issueKeys)
    {
        assertFilteredSprintContainsIssues(response, true, issueKeys);
    }

    private void assertFilteredSprintContainsVisibleIssues(Response<WorkData> response, String... issueKeys)
    {
        assertFilteredSprintContainsIssues(response, false, issueKeys);
    }

    // Builds the key list once, then checks each expected key against it; with no expected keys
    // the loop never runs and the check passes, and a failure message lists every key of the
    // chosen visibility.
    private void assertFilteredSprintContainsIssues(Response<WorkData> response, boolean hidden, String[] issueKeys)
    {
        final List<String> sprintIssueKeys = extractIssueKeys(response.body.issuesData.issues, hidden);

        for (String issueKey : issueKeys)
        {
            if (!sprintIssueKeys.contains(issueKey))
            {
                Assert.fail("Expected an issue with key[" + issueKey + "] to be present in filtered sprint. " +
                        "Sprint contained " + sprintIssueKeys);
            }
        }
    }

    // Keeps issues whose hidden flag equals the argument, in response order, so false collects the
    // visible issues and true the hidden ones; an empty issue list gives an empty result.
    private List<String> extractIssueKeys(List<RapidBoardIssue> issues, boolean hidden)
    {
        final List<String> keys = Lists.newArrayList();
        for (RapidBoardIssue issue : issues)
        {
            if (issue.hidden == hidden)
            {
                keys.add(issue.key);
            }
        }
        return keys;
    }

}
