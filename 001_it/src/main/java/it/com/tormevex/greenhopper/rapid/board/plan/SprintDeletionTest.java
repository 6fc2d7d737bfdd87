/*
 * Browser tests of deleting a sprint from the Scrum backlog and of where that sprint's issue goes
 * afterwards. Before each test, prepare creates project SD with a Scrum board, an unstarted sprint
 * named Sprint1 holding one new issue, and then logs in as admin. Each test deletes Sprint1
 * through its SprintActions menu in plan mode. The result is not checked on the page: a JQL search
 * through the backdoor is polled until it finds the issue, either in a second future sprint or in
 * the backlog.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.query.AbstractTimedCondition;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.SprintActions;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

@Restore ("test-data.zip")
public class SprintDeletionTest extends AbstractGreenHopperWebTest
{
    private static final String ISSUE_SUMMARY = "Issue #1";
    private static final String PROJECT_KEY = "SD";
    private static final String PROJECT_NAME = "Software Development";
    private static final String SCRUM_BOARD_NAME = "SD Scrum board";
    private static final String SPRINT_1_NAME = "Sprint1";
    private static final String SPRINT_2_NAME = "Sprint2";

    // Static clients built once in prepareClass from the environment data, so they exist before
    // prepare runs.
    private static ClientUtils clientUtils;
    private static ProjectControl projectControl;

    private Long boardId;
    private Long sprint1Id;

    @Inject
    private PageBinder pageBinder;

    private String issueKey;

    @Inject
    private Timeouts timeouts;

    @BeforeClass
    public static void prepareClass()
    {
        clientUtils = new ClientUtils(getEnvironmentData());
        projectControl = new ProjectControl(getEnvironmentData());
    }

    @Before
    @Override
    public void prepare()
    {
        // Creates the SD project with admin as lead; its id is needed to create the board.
        final Long projectId = projectControl.addProjectAndGetId(PROJECT_NAME, PROJECT_KEY, "admin");
        boardId = clientUtils.createScrumBoard(SCRUM_BOARD_NAME, projectId);
        sprint1Id = clientUtils.createSprint(SPRINT_1_NAME, boardId).id;
        issueKey = backdoor().issues().createIssue(PROJECT_KEY, ISSUE_SUMMARY).key();
        // Sprint1 is created but never started, so it is a future sprint holding just this issue.
        clientUtils.addIssuesToSprint(sprint1Id, issueKey);
        login("admin");
    }

    @Test
    public void shouldMoveIssuesToTheNextFutureSprintWhenASprintIsDeleted()
    {
        // Sprint2 is created before the deletion, so it is the next future sprint and should
        // receive the issue.
        clientUtils.createSprint(SPRINT_2_NAME, boardId);
        deleteSprint(boardId, sprint1Id.toString());

        Poller.waitUntilTrue(issueIsInSprint(issueKey, SPRINT_2_NAME));
    }

    @Test
    public void shouldMoveIssuesToTheBacklogWhenASprintIsDeletedAndThereAreNoOtherFutureSprints()
    {
        deleteSprint(boardId, sprint1Id.toString());

        Poller.waitUntilTrue(issueIsInBacklog(issueKey));
    }

    private void deleteSprint(final Long boardId, final String sprintId)
    {
        goToScrumPlanMode(boardId);
        // Binds the actions menu of the sprint with this id, opens it, chooses delete and confirms
        // the dialog.
        pageBinder.bind(SprintActions.class, sprintId).open().deleteSprint().clickConfirm();
    }

    private TimedCondition issueIsInSprint(final String issueKey, final String sprintName)
    {
        final String jql = createJql(issueKey, sprintName);

        // Reruns the search every 100 ms until the default timeout runs out.
        return new AbstractTimedCondition(timeouts.timeoutFor(TimeoutType.DEFAULT), 100)
        {
            @Override
            protected Boolean currentValue()
            {
                // Exactly one hit means the key matched and the sprint clause held for that issue.
                final SearchResult searchResult = backdoor().search().getSearch(new SearchRequest().jql(jql));

                // if we got one item back then the issue must be there
                return searchResult.issues.size() == 1;
            }
        };
    }

    private TimedCondition issueIsInBacklog(final String issueKey) {
        // A null sprint name makes createJql write "sprint = NULL", which matches only once the
        // issue is in no sprint.
        return issueIsInSprint(issueKey, null);
    }

    private String createJql(final String issueKey, final String sprintName) {
        // For example, key SD-1 and name Sprint2 give: issuekey = "SD-1" AND sprint = "Sprint2".
        final StringBuilder jqlBuilder = new StringBuilder()
                .append("issuekey = \"").append(issueKey).append("\"")
                .append(" AND sprint = ");

        if (sprintName == null) {
            jqlBuilder.append("NULL");
        } else {
            jqlBuilder.append("\"").append(sprintName).append("\"");
        }

        return jqlBuilder.toString();
    }
}
