/*
 * Integration tests for the REST calls that move issues into a sprint or back to the backlog. They
 * run against a restored Jira that has a default board and three Story issues in project PR, all
 * created before each test. Each test sets up a sprint in a given state and sends a move request.
 * It then asserts the HTTP status and reads the sprint's issues, and sometimes each issue's sprint
 * field, to see what changed. The two permission tests add project ABC to a shared board, put user
 * "test" in ABC's Administrators role, and move one permission from Developers to Administrators
 * in the default scheme.
 */
package it.com.tormevex.greenhopper.api.rest.sprint;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.IssueJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.restclient.ProjectRoleClient;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertForbidden;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNoContent;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isIssue;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isSprint;
import static com.atlassian.jira.permission.ProjectPermissions.EDIT_ISSUES;
import static com.atlassian.jira.permission.ProjectPermissions.SCHEDULE_ISSUES;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;

/**
 * The permission scheme and role ids used by the helpers below come from EmptyJiraDataSet, which
 * is expected to match this restored data.
 */
@Restore("empty-jira.zip")
public class SprintResourceAssigningIssuesTest extends AbstractPublicRestApiTest {

    /**
     * Used only by the not-found test, so it must stay above any sprint id the restored data or
     * the tests create.
     */
    public static final long NOT_EXISTING_SPRINT_ID = 100000L;

    /**
     * Created fresh in setUp for every test, so a move in one test never leaks into another.
     */
    private IssueCreateResponse issue1;
    private IssueCreateResponse issue2;
    private IssueCreateResponse issue3;

    /**
     * super.setUp must run first so the clients are ready; the board must exist before any test
     * creates a sprint on boardId.
     */
    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        createDefaultBoard();

        issue1 = clientUtils().createIssue("Story", "PR", "name1");
        issue2 = clientUtils().createIssue("Story", "PR", "name2");
        issue3 = clientUtils().createIssue("Story", "PR", "name3");
    }

    @Test
    public void successEmptyResponseIsReturnedWhenIssuesAreMovedToFutureSprint() {
        SprintJson sprint = sprintClient().createSprint("sprint", "future", boardId);
        // Mixes a numeric id and a key to show that the endpoint accepts either form in one
        // request.
        ImmutableList<String> issuesToMove = ImmutableList.of(issue1.id, issue2.key);
        assertNoContent(sprintClient().moveIssuesToSprint(sprint.getId(), issuesToMove));

        // PageQueryParams.all() returns the whole list, so contains checks every issue and their
        // order, not just one page.
        SearchResultsBean searchResultsBean = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        assertThat(searchResultsBean.issues, contains(isIssue(issue1), isIssue(issue2)));

        IssueJson issue1AfterAssigningToSprint = assertOk(agileIssueClient().getIssue(issue1.key));
        IssueJson issue2AfterAssigningToSprint = assertOk(agileIssueClient().getIssue(issue2.key));
        assertThat(issue1AfterAssigningToSprint.getFields().getSprint(), isSprint(sprint));
        assertThat(issue2AfterAssigningToSprint.getFields().getSprint(), isSprint(sprint));
    }

    @Test
    public void successEmptyResponseIsReturnedWhenIssuesAreMovedToActiveSprint() {
        // The active sprint already holds issue3, so the expected result below is the two moved
        // issues plus issue3, in the order the search returns them.
        SprintJson sprint = sprintClient().createSprint("sprint", "active", boardId, issue3.key);
        ImmutableList<String> issuesToMove = ImmutableList.of(issue1.key, issue2.key);
        assertNoContent(sprintClient().moveIssuesToSprint(sprint.getId(), issuesToMove));

        SearchResultsBean searchResultsBean = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        assertThat(searchResultsBean.issues, contains(isIssue(issue1), isIssue(issue2), isIssue(issue3)));

        IssueJson issue1AfterAssigningToSprint = assertOk(agileIssueClient().getIssue(issue1.key));
        IssueJson issue2AfterAssigningToSprint = assertOk(agileIssueClient().getIssue(issue2.key));
        assertThat(issue1AfterAssigningToSprint.getFields().getSprint(), isSprint(sprint));
        assertThat(issue2AfterAssigningToSprint.getFields().getSprint(), isSprint(sprint));
    }

    @Test
    public void successEmptyResponseIsReturnedWhenIssuesAreMovedToBacklog() {
        // This local issue3 hides the field of the same name, so the final assertion refers to the
        // issue created here.
        IssueCreateResponse issue3 = clientUtils().createIssue("Story", "PR", "name2");

        SprintJson sprint = sprintClient().createSprint("sprint", "future", boardId, issue1.key, issue2.key, issue3.key);
        ImmutableList<String> issuesToMove = ImmutableList.of(issue1.id, issue2.key);
        // The backlog call takes no sprint id; it takes issue1 and issue2 out of their sprint,
        // which should leave only the local issue3.
        assertNoContent(backlogClient().moveIssuesToBacklog(issuesToMove));

        SearchResultsBean searchResultsBean = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        assertThat(searchResultsBean.issues, contains(isIssue(issue3)));
    }

    @Test
    public void movingEmptyListOfIssuesToSprintWorksAndChangeNothingAndReturnsEmptyResponse() {
        SprintJson sprint = sprintClient().createSprint("sprint", "future", boardId);
        // An explicit empty String list; the call still answers 204 and the sprint stays empty.
        assertNoContent(sprintClient().moveIssuesToSprint(sprint.getId(), ImmutableList.<String>of()));

        SearchResultsBean searchResultsBean = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        assertThat(searchResultsBean.issues, empty());
    }

    @Test
    public void movingEmptyListOfIssuesToBacklogWorksAndChangeNothingAndReturnsEmptyResponse() {
        // The sprint starts with issue1 and issue2; sending an empty list must leave both where
        // they are.
        SprintJson sprint = sprintClient().createSprint("sprint", "future", boardId, issue1.key, issue2.key);
        assertNoContent(sprintClient().moveIssuesToSprint(sprint.getId(), ImmutableList.<String>of()));

        SearchResultsBean searchResultsBean = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        assertThat(searchResultsBean.issues, contains(isIssue(issue1), isIssue(issue2)));
    }

    @Test
    public void movingIssuesToClosedSprintIsNotPermittedAndResultsInBadRequest() {
        SprintJson sprint = sprintClient().createSprint("sprint", "closed", boardId, issue3.key);
        ImmutableList<String> issuesToMove = ImmutableList.of(issue1.id, issue2.id);
        // A closed sprint refuses the move with 400 as a whole, so neither issue is added.
        assertBadRequest(sprintClient().moveIssuesToSprint(sprint.getId(), issuesToMove));

        SearchResultsBean searchResultsBean = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        // The key-based isIssue matcher is used here; the sprint must still hold only its original
        // issue3.
        assertThat(searchResultsBean.issues, contains(isIssue(issue3.key)));
    }

    @Test
    public void forbiddenIsReturnedWhenUserDoesNotHaveEditPermissionToAssignAtLeastOneIssueAndOtherIssuesAreNotChanged() {
        String projectKey2 = "ABC";
        // The second project is led by admin; the board created next spans ABC and the default PR
        // project.
        Long abcProjectId = createProjectLedBy("admin", projectKey2);
        Long boardId = clientUtils().createScrumBoard("multi project board", abcProjectId, projectId);
        IssueCreateResponse issueAbleToRank = clientUtils().createIssue("Story", projectKey2, "name2");
        // Gives user "test" the Administrators role in ABC only, so ABC is the one project where
        // it keeps the moved permission.
        makeDeveloperAdministratorInProject(projectKey2);
        // After this, Edit Issues is granted to Administrators and not Developers, so the test
        // expects "test" to be allowed on ABC issues but not on PR issues.
        changePermissionRoleFromDeveloperToAdministrator(EDIT_ISSUES);

        SprintJson sprint = sprintClient().createSprint("sprint", "future", boardId);

        // Checks the baseline first: "test" can move an issue it has rights to, both into the
        // sprint and back out.
        assertNoContent(sprintClient().loginAs("test").moveIssuesToSprint(sprint.getId(), ImmutableList.of(issueAbleToRank.key)));
        assertNoContent(backlogClient().loginAs("test").moveIssuesToBacklog(ImmutableList.of(issueAbleToRank.key)));

        ImmutableList<String> issuesNotAbleToMove = ImmutableList.of(issueAbleToRank.key, issue1.id, issue2.id);
        // As admin, clears any sprint from all three issues so the next step starts from the
        // backlog.
        assertNoContent(backlogClient().loginAs("admin").moveIssuesToBacklog(issuesNotAbleToMove));
        // The list mixes one permitted issue with two forbidden ones; the whole request gets 403.
        assertForbidden(sprintClient().loginAs("test").moveIssuesToSprint(sprint.getId(), issuesNotAbleToMove));

        SearchResultsBean emptySearchResultsBean = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        // The sprint is still empty, showing that the permitted ABC issue was not moved either:
        // the request is all-or-nothing.
        assertThat(emptySearchResultsBean.issues, empty());

        // Admin may move all three, which puts them into the sprint for the reverse check.
        assertNoContent(sprintClient().loginAs("admin").moveIssuesToSprint(sprint.getId(), issuesNotAbleToMove));
        // The reverse direction is also refused as a whole for "test".
        assertForbidden(backlogClient().loginAs("test").moveIssuesToBacklog(issuesNotAbleToMove));

        SearchResultsBean searchResultsBeanWithIssues = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        // Order across the two projects is not asserted, only that all three stayed in the sprint.
        assertThat(searchResultsBeanWithIssues.issues, containsInAnyOrder(isIssue(issueAbleToRank), isIssue(issue1), isIssue(issue2)));
    }

    @Test
    public void forbiddenIsReturnedWhenUserDoesNotHaveSchedulePermissionToAtLeastOneIssueAndOtherIssuesAreNotChanged() {
        String projectKey2 = "ABC";
        Long abcProjectId = createProjectLedBy("admin", projectKey2);
        Long boardId = clientUtils().createScrumBoard("multi project board", abcProjectId, projectId);
        IssueCreateResponse issueAbleToRank = clientUtils().createIssue("Story", projectKey2, "name2");
        makeDeveloperAdministratorInProject(projectKey2);
        // Only Schedule Issues changes here; Edit Issues keeps its default roles.
        changePermissionRoleFromDeveloperToAdministrator(SCHEDULE_ISSUES);

        SprintJson sprint = sprintClient().createSprint("sprint", "future", boardId);

        assertNoContent(sprintClient().loginAs("test").moveIssuesToSprint(sprint.getId(), ImmutableList.of(issueAbleToRank.key)));
        assertNoContent(backlogClient().loginAs("test").moveIssuesToBacklog(ImmutableList.of(issueAbleToRank.key)));

        ImmutableList<String> issuesNotAbleToMove = ImmutableList.of(issueAbleToRank.key, issue1.id, issue2.id);
        assertNoContent(backlogClient().loginAs("admin").moveIssuesToBacklog(issuesNotAbleToMove));
        assertForbidden(sprintClient().loginAs("test").moveIssuesToSprint(sprint.getId(), issuesNotAbleToMove));

        SearchResultsBean emptySearchResultsBean = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        assertThat(emptySearchResultsBean.issues, empty());

        assertNoContent(sprintClient().loginAs("admin").moveIssuesToSprint(sprint.getId(), issuesNotAbleToMove));
        assertForbidden(backlogClient().loginAs("test").moveIssuesToBacklog(issuesNotAbleToMove));

        SearchResultsBean searchResultsBeanWithIssues = assertOk(sprintClient().getIssues(sprint.getId(), PageQueryParams.all()));
        assertThat(searchResultsBeanWithIssues.issues, containsInAnyOrder(isIssue(issueAbleToRank), isIssue(issue1), isIssue(issue2)));
    }

    /**
     * Changes the shared default permission scheme, not one project, by removing the permission
     * from Developers and then granting it to Administrators.
     */
    private void changePermissionRoleFromDeveloperToAdministrator(ProjectPermissionKey permission) {
        new PermissionSchemesControl(getEnvironmentData())
            .removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, permission, EmptyJiraDataSet.Roles.DEVELOPERS_ID);
        new PermissionSchemesControl(getEnvironmentData())
            .addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, permission, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);
    }

    private void makeDeveloperAdministratorInProject(String projectKey2) {
        // Adds user "test" to the Administrators role of the given project only.
        new ProjectRoleClient(getEnvironmentData()).addActors(projectKey2, "Administrators", null, "test");
    }

    @Test
    public void notFoundIsReturnedWhenSprintDoesNotExist() {
        ImmutableList<String> issuesToMove = ImmutableList.of(issue1.id, issue2.key);
        // Expects 404 for a sprint id that does not exist, even though both issues exist.
        assertNotFound(sprintClient().moveIssuesToSprint(NOT_EXISTING_SPRINT_ID, issuesToMove));
    }

}
