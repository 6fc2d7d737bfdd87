/*
 * Integration tests for the public epic REST endpoints that move issues into an epic and remove
 * them from epics, checked through the returned status and by reading the epic's issues back. Each
 * test starts from the instance restored from empty-jira.zip, with a default board, two stories in
 * project PR and one epic built in setUp. Permission tests change the default permission scheme
 * and then switch the epic client to a less privileged user before making the call under test.
 * Ordered matchers such as contains expect issues back in creation order.
 */
package it.com.tormevex.greenhopper.api.rest.epic;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.IssueJson;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.restclient.ProjectRoleClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.RestApiMatchers.isEpic;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isIssue;
import static com.atlassian.jira.permission.ProjectPermissions.BROWSE_PROJECTS;
import static com.atlassian.jira.permission.ProjectPermissions.EDIT_ISSUES;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;

@Restore("empty-jira.zip")
public class EpicResourceAssigningIssuesTest extends AbstractPublicRestApiTest {
    /**
     * An epic id that is expected not to exist in the restored instance; used to check the
     * not-found response.
     */
    public static final long NOT_EXISTING_EPIC_ID = 100000L;
    /**
     * Kept in a field so tests can compare an issue's epic field against the name the epic was
     * created with.
     */
    private final String epicLabel = "test epic";

    private IssueCreateResponse issue1;
    private IssueCreateResponse issue2;
    private List<String> issues;
    /**
     * Id of the epic created in setUp; tests that need a second epic create their own.
     */
    private Long epicId;

    /**
     * Creates two stories and one epic in PR before every test, so each test starts with both
     * issues outside any epic.
     */
    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        createDefaultBoard();
        issue1 = clientUtils().createIssue("Story", "PR", "name1");
        issue2 = clientUtils().createIssue("Story", "PR", "name2");
        // Mixes an issue id with an issue key, so every move or remove call that uses this list
        // exercises both ways of naming an issue.
        issues = ImmutableList.of(issue1.id, issue2.key);
        epicId = epicClient().createEpic("PR", epicLabel);
    }

    @Test
    public void moveIssuesToEpicReturnsEmptyResponseWhenIssuesAreMovedToEpicAssigns() {
        Response response = epicClient().moveIssuesToEpic(epicId, issues);

        // Success is a 204 with no body, so the result is checked by reading the epic back rather
        // than from the response.
        ResponseStatusCodeMatcher.assertNoContent(response);

        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssues(epicId, PageQueryParams.all()));

        // contains is order-sensitive: issue1 must come before issue2, matching the order in which
        // they were created.
        assertThat(searchResultsBean.issues, contains(isIssue(issue1), isIssue(issue2)));

        // Also checks the issue side of the link: each issue's own epic field must point at the
        // epic by id and name.
        IssueJson issue1AfterAssigningToEpic = ResponseStatusCodeMatcher.assertOk(agileIssueClient().getIssue(issue1.key));
        IssueJson issue2AfterAssigningToEpic = ResponseStatusCodeMatcher.assertOk(agileIssueClient().getIssue(issue2.key));
        assertThat(issue1AfterAssigningToEpic.getFields().getEpic(), isEpic(epicId, epicLabel));
        assertThat(issue2AfterAssigningToEpic.getFields().getEpic(), isEpic(epicId, epicLabel));
    }

    @Test
    public void removeIssuesFromEpicsReturnsEmptyResponseWhenIssuesArRemovedFromEpics() {
        // Issues are first placed in the epic, so the removal below has something to undo.
        ResponseStatusCodeMatcher.assertNoContent(epicClient().moveIssuesToEpic(epicId, issues));

        Response removeIssuesFromEpics = epicClient().removeIssuesFromEpics(issues);

        ResponseStatusCodeMatcher.assertNoContent(removeIssuesFromEpics);
        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssuesWithoutEpics(PageQueryParams.all()));
        // After removal both issues must show up again among issues without an epic.
        assertThat(searchResultsBean.issues, contains(isIssue(issue1), isIssue(issue2)));
    }

    @Test
    public void moveIssuesToEpicReturnsEmptyResponseAndChangeNothingWhenEmptyListOfIssuesIsMoved() {
        Response response = epicClient().moveIssuesToEpic(epicId, ImmutableList.of());

        ResponseStatusCodeMatcher.assertNoContent(response);

        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssues(epicId, PageQueryParams.all()));

        assertThat(searchResultsBean.issues, empty());
    }

    @Test
    public void removeIssuesFromEpicReturnsEmptyResponseAndChangeNothingWhenEmptyListOfIssuesIsRemoved() {
        // Both issues are moved into the epic first, so an empty removal list must leave the
        // without-epic list empty.
        ResponseStatusCodeMatcher.assertNoContent(epicClient().moveIssuesToEpic(epicId, issues));

        Response response = epicClient().removeIssuesFromEpics(ImmutableList.of());

        ResponseStatusCodeMatcher.assertNoContent(response);

        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssuesWithoutEpics(PageQueryParams.all()));

        assertThat(searchResultsBean.issues, empty());
    }

    @Test
    public void movingIssuesToDoneEpicIsPermitted() {
        // The epic is marked done before the move, so the test shows that a done epic still
        // accepts issues.
        epicClient().markAsDone(epicId);

        Response response = epicClient().moveIssuesToEpic(epicId, ImmutableList.of(issue1.id));

        ResponseStatusCodeMatcher.assertNoContent(response);

        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssues(epicId, PageQueryParams.all()));
        assertThat(searchResultsBean.issues, contains(isIssue(issue1)));
    }

    @Test
    public void moveIssuesToEpicReturnsForbiddenResponseAndChangeNothingWhenUserDoNotHavePermissionToTheEpic() {
        String devProjectKey = "ABC";
        // Gives user "test" edit rights only in project ABC, so the PR epic created next stays out
        // of reach for that user.
        createOnlyAvailableProjectForDeveloper(devProjectKey);
        Long nonUpdatableEpicId = epicClient().createEpic("PR", "test epic");
        IssueCreateResponse issueAbleToMove = clientUtils().createIssue("Story", devProjectKey, "name2");
        ImmutableList<String> issuesAbleToMove = ImmutableList.of(issueAbleToMove.key);

        epicClient().loginAs("test");

        // The issue itself is editable by "test", so the 403 can only come from the target epic in
        // PR.
        Response response = epicClient().moveIssuesToEpic(nonUpdatableEpicId, issuesAbleToMove);

        ResponseStatusCodeMatcher.assertForbidden(response);

        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssues(nonUpdatableEpicId, PageQueryParams.all()));

        // A forbidden call must leave the epic unchanged: it still has no issues.
        assertThat(searchResultsBean.issues, empty());
    }

    @Test
    public void moveIssuesToEpicReturnsForbiddenResponseAndChangeNothingWhenUserDoNotHavePermissionToAtLeastSingleIssue() {
        String devProjectKey = "ABC";
        createOnlyAvailableProjectForDeveloper(devProjectKey);
        Long devEpicId = epicClient().createEpic(devProjectKey, "test epic");

        IssueCreateResponse issueAbleToMove = clientUtils().createIssue("Story", devProjectKey, "name2");
        // One issue from ABC, which "test" may edit, and issue1 from PR, which it may not; a
        // single issue without permission is enough for the whole request to be refused.
        ImmutableList<String> issuesNotAbleToMove = ImmutableList.of(issueAbleToMove.key, issue1.id);

        epicClient().loginAs("test");

        Response response = epicClient().moveIssuesToEpic(devEpicId, issuesNotAbleToMove);

        ResponseStatusCodeMatcher.assertForbidden(response);

        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssues(devEpicId, PageQueryParams.all()));

        // The editable ABC issue must not be moved either, so the request is checked to be all or
        // nothing.
        assertThat(searchResultsBean.issues, empty());
    }

    @Test
    public void removeIssuesFromEpicReturnsForbiddenResponseAndChangeNothingWhenUserDoNotHavePermissionToAtLeastSingleIssue() {
        String devProjectKey = "ABC";
        createOnlyAvailableProjectForDeveloper(devProjectKey);
        Long devEpicId = epicClient().createEpic(devProjectKey, "test epic");
        IssueCreateResponse issueAbleToMove = clientUtils().createIssue("Story", devProjectKey, "name2");

        ImmutableList<String> issuesNotAbleToMove = ImmutableList.of(issueAbleToMove.key, issue1.id);
        // This move runs before loginAs switches users, so it succeeds and puts both issues into
        // the ABC epic.
        epicClient().moveIssuesToEpic(devEpicId, issuesNotAbleToMove);

        epicClient().loginAs("test");

        Response response1 = epicClient().removeIssuesFromEpics(issuesNotAbleToMove);

        ResponseStatusCodeMatcher.assertForbidden(response1);

        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssues(devEpicId, PageQueryParams.all()));

        // Both issues must still be in the epic after the refused removal; containsInAnyOrder is
        // used because this test does not check ordering.
        assertThat(searchResultsBean.issues, containsInAnyOrder(isIssue(issueAbleToMove), isIssue(issue1)));
    }

    @Test
    public void moveIssuesToEpicReturnsNotFoundWhenEpicDoesNotExist() {
        Response response = epicClient().moveIssuesToEpic(NOT_EXISTING_EPIC_ID, issues);

        ResponseStatusCodeMatcher.assertNotFound(response);
    }

    @Test
    public void moveIssuesToEpicReturnsNotFoundWhenUserDoesNotHavePermissionToEpic() {
        // Moves BROWSE_PROJECTS in the default scheme from the Users role to the Administrators
        // role, so "abcd" can no longer see the project.
        backdoor().permissionSchemes().removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, BROWSE_PROJECTS, EmptyJiraDataSet.Roles.USERS_ID);
        backdoor().permissionSchemes().addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, BROWSE_PROJECTS, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);

        Response response = epicClient().loginAs("abcd").moveIssuesToEpic(epicId, issues);

        // A user who cannot browse the epic gets 404 rather than 403.
        ResponseStatusCodeMatcher.assertNotFound(response);
    }

    @Test
    public void moveIssueToEpicWorksIfEpicIsRefereedByKey() {
        // Reads the epic's key so the move and the read below name the epic by key instead of by
        // numeric id.
        String epicKey = ResponseStatusCodeMatcher.assertOk(epicClient().getEpic(epicId)).getKey();
        Response response = epicClient().moveIssuesToEpic(epicKey, issues);

        ResponseStatusCodeMatcher.assertNoContent(response);

        SearchResultsBean searchResultsBean = ResponseStatusCodeMatcher.assertOk(epicClient().getIssues(epicKey, PageQueryParams.all()));

        assertThat(searchResultsBean.issues, contains(isIssue(issue1), isIssue(issue2)));
    }

    /**
     * Creates project devProjectKey led by "test", adds "test" to its Administrators role, and
     * moves EDIT_ISSUES in the default scheme from the Developers role to the Administrators role.
     * After this, "test" holds edit rights through the project where it has the Administrators
     * role.
     */
    private void createOnlyAvailableProjectForDeveloper(String devProjectKey) {
        createProjectLedBy("test", devProjectKey);
        new ProjectRoleClient(getEnvironmentData()).addActors(devProjectKey, "Administrators", null, "test");
        PermissionSchemesControl permissionSchemesControl = new PermissionSchemesControl(getEnvironmentData());
        permissionSchemesControl.removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, EDIT_ISSUES, EmptyJiraDataSet.Roles.DEVELOPERS_ID);
        permissionSchemesControl.addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, EDIT_ISSUES, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);
    }

}
