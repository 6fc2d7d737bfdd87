/*
 * Checks the endpoint that moves issues into a sprint or to the backlog. Each test sends a
 * SprintRankRequest through addIssuesToSprint or moveIssuesToBacklog, checks the status code, and
 * verifies membership from the scrum board's planning data. getSprintIssues indexes all returned
 * issues by id, finds the sprint entry by id and maps its issue ids back to issues. The assert
 * helpers then filter or scan that result by key. Sprint ids 3 and 2 and the issue key arrays come
 * from the restored data set.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.api.rank.RankResponse;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintRankClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintRankRequest;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Collection;
import java.util.Set;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("active-sprint-data.zip")
public class SprintRankResourceTest extends AbstractGreenHopperRestTest
{
    /**
     * Sends the rank requests built by both request helpers.
     */
    private SprintRankClient sprintRankClient;
    /**
     * Reads planning data for the scrum board, the only source the membership assertions use.
     */
    private PlanningModeClient planModeClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();

        sprintRankClient = new SprintRankClient(getEnvironmentData());
        planModeClient = new PlanningModeClient(getEnvironmentData());
    }

    @Test
    public void testAddSingleIssue() {
        Long sprintId = 3L;
        String issueKey = ActiveSprintDataSet.BACKLOG_ISSUES[0];

        // This precondition shows that the later assertion comes from the request adding the
        // issue, not from it already being there.
        assertSprintDoesNotContainIssue(sprintId, issueKey);

        ResponseStatusCodeMatcher.assertOk(addIssuesToSprint(sprintId, issueKey));

        assertSprintContainsIssue(sprintId, issueKey);
    }

    @Test
    public void testAddMultipleIssues() {
        Long sprintId = 3L;
        String[] issueKeys = ActiveSprintDataSet.BACKLOG_ISSUES;

        assertSprintDoesNotContainIssues(sprintId, issueKeys);

        ResponseStatusCodeMatcher.assertOk(addIssuesToSprint(sprintId, issueKeys));

        assertSprintContainsIssues(sprintId, issueKeys);
    }

    @Test
    public void testSendSingleIssueToBacklog() {
        Long sprintId = 3L;
        String issueKey = ActiveSprintDataSet.SPRINT_ISSUES[0];

        assertSprintContainsIssue(sprintId, issueKey);

        // The backlog request carries no sprint id; success shows as the issue no longer appearing
        // in sprint 3.
        ResponseStatusCodeMatcher.assertOk(moveIssuesToBacklog(issueKey));

        assertSprintDoesNotContainIssue(sprintId, issueKey);
    }

    @Test
    public void testInvalidAddInSameSprint() {
        // Runs both checks in order within one test: re-adding an issue already in sprint 3 still
        // returns OK, then an unknown key returns 400.
        testAddIssueAlreadyInSprint();
        testAddNonExistingIssueToSprint();
    }

    /**
     * Not annotated as a test, so it runs only when testInvalidAddInSameSprint calls it.
     */
    public void testAddIssueAlreadyInSprint() {
        Long sprintId = 3L;
        String issueKey = ActiveSprintDataSet.SPRINT_ISSUES[0];

        assertSprintContainsIssue(sprintId, issueKey);

        // Adding an issue the sprint already holds is expected to succeed, not to be rejected.
        ResponseStatusCodeMatcher.assertOk(addIssuesToSprint(sprintId, issueKey));
    }

    /**
     * Adding an issue that does not exist is rejected.
     */
    public void testAddNonExistingIssueToSprint() {
        Long sprintId = 3L;
        String issueKey = "PRO-9999999";

        ResponseStatusCodeMatcher.assertBadRequest(addIssuesToSprint(sprintId, issueKey));
    }

    @Test
    public void testAddIssueToClosedSprint() {
        // The test expects a request against sprint 2 to fail with 400 Bad Request.
        Long sprintId = 2L;
        String issueKey = ActiveSprintDataSet.OPEN_ISSUES[0];

        ResponseStatusCodeMatcher.assertBadRequest(addIssuesToSprint(sprintId, issueKey));
    }

    /**
     * Builds a request with the target sprint id and the given keys in call order; a single key is
     * sent as a one-element list.
     */
    private Response<RankResponse> addIssuesToSprint(Long sprintId, String... issueKeys) {
        SprintRankRequest sprintRankRequest = new SprintRankRequest();
        sprintRankRequest.sprintId = sprintId;
        sprintRankRequest.idOrKeys.addAll(Lists.newArrayList(issueKeys));

        return sprintRankClient.updateSprintAndRank(sprintRankRequest);
    }

    private Response<RankResponse> moveIssuesToBacklog(String... issueKeys) {
        SprintRankRequest sprintRankRequest = new SprintRankRequest();
        // Sets addToBacklog in place of a sprint id.
        sprintRankRequest.addToBacklog = true;
        sprintRankRequest.idOrKeys.addAll(Lists.newArrayList(issueKeys));

        return sprintRankClient.updateSprintAndRank(sprintRankRequest);
    }

    private void assertSprintDoesNotContainIssues(Long sprintId, String[] issueKeys) {
        // The set drops duplicate keys, so a repeated key counts once.
        Set<String> issueKeysSet = Sets.newHashSet(issueKeys);
        Collection<RapidBoardIssue> issues = getSprintIssuesByKey(sprintId, issueKeysSet);
        Assert.assertEquals(0, issues.size());
    }

    private void assertSprintDoesNotContainIssue(Long sprintId, String issueKey) {
        RapidBoardIssue issue = getSprintIssue(sprintId, issueKey);
        Assert.assertThat("Expected issue with key [" + issueKey + "] not be present in the sprint with id [" + sprintId + "]", issue, CoreMatchers.nullValue());
    }

    /**
     * Checks that every key in the set is present in the sprint and that returned issues belong
     * to the key set.
     */
    private void assertSprintContainsIssues(Long sprintId, String[] issueKeys) {
        Set<String> issueKeysSet = Sets.newHashSet(issueKeys);
        Collection<RapidBoardIssue> issues = getSprintIssuesByKey(sprintId, issueKeysSet);
        // The filtered issues already match a key, so equal sizes mean each distinct key was
        // found; for example, three keys need three matching sprint issues.
        Assert.assertEquals(issueKeysSet.size(), issues.size());
        for (RapidBoardIssue issue : issues) {
            Assert.assertTrue(issueKeysSet.contains(issue.key));
        }
    }

    private void assertSprintContainsIssue(Long sprintId, String issueKey) {
        RapidBoardIssue issue = getSprintIssue(sprintId, issueKey);
        String msg = "Expected issue with key [" + issueKey + "] to be present in the sprint with id [" + sprintId + "]";
        Assert.assertThat(msg, issue, CoreMatchers.notNullValue());
        Assert.assertEquals(msg, issueKey, issue.key);
    }

    /**
     * Returns a filtered view over the sprint's issues that keeps only those whose key is in the
     * set; the filter is applied when the view is iterated.
     */
    private Collection<RapidBoardIssue> getSprintIssuesByKey(final Long sprintId, final Set<String> issueKeys) {
        Collection<RapidBoardIssue> issues = getSprintIssues(sprintId);

        return Collections2.filter(issues, new Predicate<RapidBoardIssue>() {
            @Override
            public boolean apply(RapidBoardIssue input) {
                return issueKeys.contains(input.key);
            }
        });
    }

    private Collection<RapidBoardIssue> getSprintIssues(final Long sprintId) {
        Response<PlanningData> response = planModeClient.getData(ActiveSprintDataSet.RapidViews.SCRUM.id);
        ResponseStatusCodeMatcher.assertOk(response);
        // uniqueIndex throws IllegalArgumentException if two returned issues share an id.
        final ImmutableMap<Long, RapidBoardIssue> issuesById = Maps.uniqueIndex(response.body.issues, new Function<RapidBoardIssue, Long>() {
            @Override
            public Long apply(RapidBoardIssue rapidBoardIssue) {
                return rapidBoardIssue.id;
            }
        });

        // Iterables.find throws NoSuchElementException when no sprint entry has the requested id,
        // which fails the calling test.
        final PlanningData.SprintPlanEntry sprint = Iterables.find(response.body.sprints, new Predicate<PlanningData.SprintPlanEntry>() {
            @Override
            public boolean apply(PlanningData.SprintPlanEntry sprintPlanEntry) {
                return sprintPlanEntry.id.equals(sprintId);
            }
        });

        // A lazy view: each issue id of the sprint is looked up in the index when iterated,
        // keeping the sprint's order.
        return Collections2.transform(sprint.issuesIds, new Function<Long,RapidBoardIssue>() {
            @Override
            public RapidBoardIssue apply(Long issueId) {
                return issuesById.get(issueId);
            }
        });
    }

    /**
     * Scans the sprint's issues by key and returns null when the sprint does not hold the key,
     * which assertSprintDoesNotContainIssue relies on.
     */
    private RapidBoardIssue getSprintIssue(Long sprintId, String issueKey) {
        for (RapidBoardIssue issue : getSprintIssues(sprintId)) {
            if (issue.key.equals(issueKey)) return issue;
        }
        return null;
    }
}
