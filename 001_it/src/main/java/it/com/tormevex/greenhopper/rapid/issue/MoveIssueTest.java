/*
 * Checks that moving an epic to another project keeps its board statistics and updates its child's
 * epic link. The test creates a scrum board over the ALL saved filter and, through REST, an epic
 * with one Story in project EMPTY. It then moves the epic to FULL through the move-issue wizard.
 * Finally it reads the board's planning data over REST to find the epic under its new key and the
 * unchanged child.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.EpicClient;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.pages.viewissue.MoveIssuePage;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

@RestoreOnce("test-data.zip")
public class MoveIssueTest extends AbstractGreenHopperWebTest {

    @Inject
    private EpicClient epicClient;
    @Inject
    private ClientUtils clientUtils;

    @Inject
    private RapidViewClient rapidViewClient;
    @Inject
    private PlanningModeClient planningModeClient;


    @Test
    public void moveEpicToAnotherProjectShouldKeepEpicStatistics() {
        // The board is created first so that its id can later be used to fetch planning data. The
        // epic and child must fall within its ALL filter, or the lookups below will find nothing.
        final Response<CreateResponse> boardResponse = rapidViewClient.postCreateViewAdvanced(
                new CreateAdvancedRequest().filterId(DefaultDataSet.SavedFilters.ALL.id).name("scrum-board").methodology("scrum")
        );
        // assertOk fails the test on an unsuccessful response before the id is read from the body.
        final long rapidViewId = assertOk(boardResponse).id;
        final String projectKey = "EMPTY";

        // The epic's label field is set to EPIC1, using the field id from the default data set.
        final String epicKey = clientUtils.createEpic(projectKey, "An Epic", DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "EPIC1").key;
        final String issueKey = clientUtils.createIssue("Story", projectKey, "Issue in epic " + epicKey).key;
        epicClient.addIssuesToEpic(epicKey, true, false, issueKey);

        final MoveIssuePage moveIssuePage = navigator.gotoMoveIssuePage(epicKey);

        // Two next() calls advance through the wizard's intermediate pages before move(), which
        // returns the view-issue page of the moved epic.
        final ViewIssuePage viewIssuePageAfterMoved = moveIssuePage
                .setNewProject("FULL")
                .next()
                .next()
                .move();

        // The epic gets a new key in FULL. It is read from the resulting page rather than derived
        // from epicKey.
        final String newEpicKey = viewIssuePageAfterMoved.getIssueKey();
        final PlanningData planningDataResponse = assertOk(planningModeClient.getData(rapidViewId));
        // Iterables.find throws NoSuchElementException when nothing matches. A missing epic or
        // issue therefore fails the test here, before the assertions.
        final RapidBoardIssue epic = Iterables.find(planningDataResponse.epicData.epics, new Predicate<RapidBoardIssue>() {
            @Override
            public boolean apply(RapidBoardIssue epic) {
                return epic.key.equals(newEpicKey);
            }
        });
        // The child is looked up by its original key, since only the epic was moved.
        final RapidBoardIssue issue = Iterables.find(planningDataResponse.issues, new Predicate<RapidBoardIssue>() {
            @Override
            public boolean apply(RapidBoardIssue issue) {
                return issue.key.equals(issueKey);
            }
        });

        // A totalIssueCount of 1 stands for the single Story. The child's epic field must now hold
        // the new key, not epicKey.
        assertThat("Moving epic to another project should not reset epic statistics",
                epic.epicStats.totalIssueCount, equalTo(1));
        assertThat("Moving epic to another project should change its child issues epic key value",
                issue.epic, equalTo(newEpicKey));
    }
}
