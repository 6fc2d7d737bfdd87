/*
 * Tests for reopening a closed sprint, run against a separate data archive. Before each test,
 * prepare builds the reopen, features and sprint clients, takes an i18n control from the backdoor
 * and switches the parallel-sprints toggle on. Each test fetches the reopen view model for a
 * sprint on board 6 and, in most cases, posts the reopen. It then checks either the sprint's
 * issues through the public sprint client or the translated error message.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ReopenSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.ReopenSprintViewModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.I18nControl;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isIssue;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@Restore("reopen-sprints-data.zip")
public class ReopenSprintResourceTest extends AbstractGreenHopperRestTest
{
    /**
     * Message keys are turned into the expected English text by i18n.getText when the assertion
     * runs.
     */
    private static String NO_ISSUES_ERROR_MESSAGE_KEY = "gh.rapid.sprint.reopen.no_issues";
    private static String SPRINT_NOT_CLOSED_ERROR_MESSAGE_KEY = "gh.rapid.sprint.reopen.not_closed";

    //used by i18n.getText(key, locale)
    private static String ENGLISH_US_LOCALE = "English_US";
    private ReopenSprintClient reopenSprintClient;
    private FeaturesClient featuresClient;
    private SprintClient sprintClient;
    private I18nControl i18n;
    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        reopenSprintClient = new ReopenSprintClient(getEnvironmentData());
        featuresClient = new FeaturesClient(getEnvironmentData());
        sprintClient = new SprintClient(getEnvironmentData());
        // The i18n control comes from the backdoor and looks up message texts for the expected
        // errors.
        i18n = backdoor().i18n();
        // Parallel sprints are enabled before every test, so each reopen below runs with that
        // toggle on.
        featuresClient.putParallelSprintsToggle(true);
    }

    @Test
    public void testReopenSprintWithAllIssuesMovedBack()
    {
        // The first argument is the sprint id, matching the id later passed to getIssues; after
        // reopening sprint 1, it holds RSP-1, RSP-2 and RSP-3 in that order, since contains checks
        // order and size.
        Response<ReopenSprintViewModel> reopenSprintViewModelResponse = reopenSprintClient.getReopenSprintViewModel(1, 6);
        assertOk(reopenSprintViewModelResponse);

        Response<ReopenSprintClient.ReopenSprintResponse> response = reopenSprintClient.postReopenSprint(1, 6);
        assertOk(response);

        SearchResultsBean issues = assertOk(sprintClient.getIssues(1, PageQueryParams.all()));
        assertThat(issues.issues, contains(isIssue("RSP-1"), isIssue("RSP-2"), isIssue("RSP-3")));
    }

    @Test
    public void testReopenSprintWithSomeIssuesMovedBack()
    {
        // Only RSP-4 is back in sprint 2 after it is reopened.
        Response<ReopenSprintViewModel> reopenSprintViewModelResponse = reopenSprintClient.getReopenSprintViewModel(2, 6);
        assertOk(reopenSprintViewModelResponse);

        Response<ReopenSprintClient.ReopenSprintResponse> response = reopenSprintClient.postReopenSprint(2, 6);
        assertOk(response);

        SearchResultsBean issues = assertOk(sprintClient.getIssues(2, PageQueryParams.all()));
        assertThat(issues.issues, contains(isIssue("RSP-4")));
    }

    @Test
    public void testReopenSprintWithNoIssuesMovedBack()
    {
        // Sprint 4's model can be fetched, but reopening it is rejected with exactly one error
        // message, the no-issues text.
        Response<ReopenSprintViewModel> reopenSprintViewModelResponse = reopenSprintClient.getReopenSprintViewModel(4, 6);
        assertOk(reopenSprintViewModelResponse);

        Response<ReopenSprintClient.ReopenSprintResponse> response = reopenSprintClient.postReopenSprint(4, 6);
        assertBadRequest(response);

        assertThat(response.entity.errorMessages, contains(i18n.getText(NO_ISSUES_ERROR_MESSAGE_KEY, ENGLISH_US_LOCALE)));
    }

    @Test
    public void testReopenActiveSprint()
    {
        // Sprint 3 is not closed, so both the model request and the reopen are rejected, with the
        // not-closed text as the only error.
        Response<ReopenSprintViewModel> reopenSprintViewModelResponse = reopenSprintClient.getReopenSprintViewModel(3, 6);
        assertBadRequest(reopenSprintViewModelResponse);

        Response<ReopenSprintClient.ReopenSprintResponse> response = reopenSprintClient.postReopenSprint(3, 6);
        assertBadRequest(response);

        assertThat(response.entity.errorMessages, contains(i18n.getText(SPRINT_NOT_CLOSED_ERROR_MESSAGE_KEY, ENGLISH_US_LOCALE)));
    }

    @Test
    public void testSubtasksAreExcludedFromReopenSprintDialogCalculation()
    {
        // Sprint 5's model is expected to report exactly one issue moved back; per the test name,
        // the sprint's subtasks must not add to that count.
        Response<ReopenSprintViewModel> reopenSprintViewModelResponse = reopenSprintClient.getReopenSprintViewModel(5, 6);
        assertOk(reopenSprintViewModelResponse);

        assertThat(reopenSprintViewModelResponse.body.issuesMovedBack, is(1L));
    }
}
