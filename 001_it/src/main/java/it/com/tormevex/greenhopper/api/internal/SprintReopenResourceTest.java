/*
 * Integration tests for the REST endpoints that reopen a sprint, run against a restored data set.
 * Each test fetches the reopen view model, then usually posts the reopen request. It then checks
 * the status codes and either the issues listed for that id afterwards or the localized error
 * messages. Setup builds fresh clients from the environment data and turns on the parallel sprints
 * toggle before each test.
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

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isIssue;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

/**
 * Every expectation below, such as which issue keys come back, depends on the contents of this
 * restored archive.
 */
@Restore ("reopen-sprints-data.zip")
public class SprintReopenResourceTest extends AbstractGreenHopperRestTest {
    private ReopenSprintClient reopenSprintClient;
    private FeaturesClient featuresClient;
    private SprintClient sprintClient;
    private I18nControl i18n;

    // These keys are resolved through i18n with the US English locale, so assertions compare
    // against the server's rendered text instead of hard-coded wording.
    private static String NO_ISSUES_ERROR_MESSAGE_KEY = "gh.rapid.sprint.reopen.no_issues";
    private static String SPRINT_NOT_CLOSED_ERROR_MESSAGE_KEY = "gh.rapid.sprint.reopen.not_closed";
    private static String ENGLISH_US_LOCALE = "English_US";

    @Override
    @Before
    public void prepare() {
        super.prepare();
        reopenSprintClient = new ReopenSprintClient(getEnvironmentData());
        featuresClient = new FeaturesClient(getEnvironmentData());
        sprintClient = new SprintClient(getEnvironmentData());
        i18n = backdoor().i18n();
        // Enabled in per-test setup, so no test relies on another having switched the toggle on
        // first.
        featuresClient.putParallelSprintsToggle(true);
    }

    @Test
    public void testReopenSprintWithAllIssuesMovedBack() {
        // The view model must load successfully before the reopen is posted, so this exercises the
        // dialog endpoint as well as the reopen endpoint.
        final Response<ReopenSprintViewModel> reopenSprintViewModelResponse =
                reopenSprintClient.getReopenSprintViewModel(1L, 6L);
        assertOk(reopenSprintViewModelResponse);
        final Response<ReopenSprintClient.ReopenSprintResponse> response = reopenSprintClient.postReopenSprint(1L, 6L);

        assertOk(response);
        final SearchResultsBean issues = assertOk(sprintClient.getIssues(1L, PageQueryParams.all()));

        // Matchers.contains requires exactly these three issues in this order, so an extra,
        // missing or reordered issue fails the test.
        assertThat(issues.issues, Matchers.contains(
                isIssue("RSP-1"),
                isIssue("RSP-2"),
                isIssue("RSP-3")
        ));
    }

    @Test
    public void testReopenSprintWithSomeIssuesMovedBack() {
        final Response<ReopenSprintViewModel> reopenSprintViewModelResponse =
                reopenSprintClient.getReopenSprintViewModel(2L, 6L);
        assertOk(reopenSprintViewModelResponse);
        final Response<ReopenSprintClient.ReopenSprintResponse> response = reopenSprintClient.postReopenSprint(2L, 6L);

        assertOk(response);
        final SearchResultsBean issues = assertOk(sprintClient.getIssues(2L, PageQueryParams.all()));

        // Only RSP-4 may be listed for id 2 afterwards, and contains fails if any other issue
        // appears.
        assertThat(issues.issues, Matchers.contains(isIssue("RSP-4")));
    }

    @Test
    public void testReopenSprintWithNoIssuesMovedBack() {
        final Response<ReopenSprintViewModel> reopenSprintViewModelResponse =
                reopenSprintClient.getReopenSprintViewModel(4L, 6L);
        assertOk(reopenSprintViewModelResponse);
        final Response<ReopenSprintClient.ReopenSprintResponse> response = reopenSprintClient.postReopenSprint(4L, 6L);

        // The post is rejected with a bad request even though the view model request just above
        // succeeded.
        assertBadRequest(response);
        assertThat(response.entity.errorMessages,
                Matchers.contains(i18n.getText(NO_ISSUES_ERROR_MESSAGE_KEY, ENGLISH_US_LOCALE)));
    }

    @Test
    public void testReopenActiveSprint() {
        final Response<ReopenSprintViewModel> reopenSprintViewModelResponse =
                reopenSprintClient.getReopenSprintViewModel(3L, 6L);
        // Both the view model request and the post are rejected for this sprint, but only the
        // post's error messages are checked.
        assertBadRequest(reopenSprintViewModelResponse);
        final Response<ReopenSprintClient.ReopenSprintResponse> response = reopenSprintClient.postReopenSprint(3L, 6L);

        assertBadRequest(response);

        // contains demands exactly one error message, the not-closed text, and fails if any other
        // error accompanies it.
        assertThat(response.entity.errorMessages,
                Matchers.contains(i18n.getText(SPRINT_NOT_CLOSED_ERROR_MESSAGE_KEY, ENGLISH_US_LOCALE)));
    }

    @Test
    public void testSubtasksAreExcludedFromReopenSprintDialogCalculation() {
        final Response<ReopenSprintViewModel> reopenSprintViewModelResponse =
                reopenSprintClient.getReopenSprintViewModel(5L, 6L);
        assertOk(reopenSprintViewModelResponse);
        // The count must be exactly 1, and the test name ties that expected count to subtasks
        // being left out of the calculation.
        assertThat(reopenSprintViewModelResponse.body.issuesMovedBack, is(1L));
    }
}
