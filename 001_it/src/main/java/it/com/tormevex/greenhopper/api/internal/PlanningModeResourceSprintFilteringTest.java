/*
 * Integration tests that read planning data for the scrum board of a restored active-sprint data
 * set and check which issue keys come back with the hidden flag set or cleared. One test fetches
 * without filters and expects each data-set sprint issue to be visible. The other fetches with a
 * one-element filter set, creates an issue, adds it to sprint 3 and fetches again with the same
 * filter, expecting the new issue visible. Both route their checks through one helper that splits
 * keys by hidden flag.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

@RestoreOnce("active-sprint-data.zip")
public class PlanningModeResourceSprintFilteringTest extends AbstractGreenHopperRestTest {
    /**
     * Set in prepare from the environment data: planningModeClient reads board data, and
     * clientUtils creates issues and moves them into sprints.
     */
    private PlanningModeClient planningModeClient;
    private ClientUtils clientUtils;

    @Override
    public void prepare() {
        super.prepare();
        planningModeClient = new PlanningModeClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
    }

    @Test
    public void testGetOpenSprintWithNoFilters() {
        final Response<PlanningData> response = planningModeClient.getData(ActiveSprintDataSet.RapidViews.SCRUM.id);
        ResponseStatusCodeMatcher.assertOk(response);
        // SPRINT_ISSUES is passed as the varargs array, so each of its keys must be among the
        // non-hidden issues; extra issues in the response do not fail the test.
        assertFilteredSprintContainsVisibleIssues(response.body.issues, ActiveSprintDataSet.SPRINT_ISSUES);

    }

    @Test
    public void testGetOpenSprintRecentlyChangedFilter() {
        Response<PlanningData> response;
        final Set<Long> recentlyViewedFilter = Collections.singleton(Long.valueOf(4L));
        response = planningModeClient.getData(ActiveSprintDataSet.RapidViews.SCRUM.id, recentlyViewedFilter, "");
        ResponseStatusCodeMatcher.assertOk(response);

        assertFilteredSprintContainsHiddenIssues(response.body.issues);

        String createdIssueKey = createIssueAndAddItToSprint(3L);

        // The same filter set and empty string are sent as in the first fetch, so the only change
        // between the two responses is the issue created above.
        response = planningModeClient.getData(ActiveSprintDataSet.RapidViews.SCRUM.id, recentlyViewedFilter, "");
        ResponseStatusCodeMatcher.assertOk(response);
        assertFilteredSprintContainsVisibleIssues(response.body.issues, createdIssueKey);
    }

    /**
     * The key is only known after creation, so callers use the returned key to check the next
     * response.
     */
    private String createIssueAndAddItToSprint(final Long sprintId) {
        final String createdIssueKey = clientUtils.createIssue("Task", "PRO", "Recently created task").key;
        clientUtils.addIssuesToSprint(sprintId, createdIssueKey);
        return createdIssueKey;
    }

    private void assertFilteredSprintContainsHiddenIssues(final List<RapidBoardIssue> issues, final String... issueKeys) {
        assertFilteredSprintContainsIssues(issues, true, issueKeys);
    }

    private void assertFilteredSprintContainsVisibleIssues(final List<RapidBoardIssue> issues, final String... issueKeys) {
        assertFilteredSprintContainsIssues(issues, false, issueKeys);
    }

    /**
     * Keeps the keys whose hidden flag equals the requested one, then fails on the first expected
     * key not in that list and prints the collected keys. A key that is present with the other
     * flag counts as missing: a visible check for an issue that arrives hidden fails.
     */
    private void assertFilteredSprintContainsIssues(final List<RapidBoardIssue> issues, final boolean hidden, final String[] issueKeys) {
        final List<String> sprintIssueKeys = extractIssueKeys(issues, hidden);

        for (String issueKey : issueKeys) {
            if (!sprintIssueKeys.contains(issueKey)) {
                Assert.fail("Expected an issue with key[" + issueKey + "] to be present in filtered sprint. Sprint " +
                        "contained " + sprintIssueKeys);
            }
        }
    }

    private List<String> extractIssueKeys(final List<RapidBoardIssue> issues, final boolean hidden) {
        final List<String> keys = Lists.newArrayList();
        for (RapidBoardIssue issue : issues) {
            if (issue.hidden == hidden) {
                keys.add(issue.key);
            }
        }
        return keys;
    }

}
