/*
 * Tests the issue estimation REST resource: setting an issue's estimate for a given board and
 * reading it back. setUp builds a PR project, a default scrum board and one Story issue, which
 * each test then estimates through the agile issue client. Successful cases compare the returned
 * field id with the estimation field in the board configuration and the returned value with the
 * input. Failure cases expect 400 for bad input or board setup, 403 when edit permission is
 * removed, and 404 when the board or issue is missing, outside the board, or not visible to the
 * caller.
 */
package it.com.tormevex.greenhopper.api.rest;

import com.atlassian.functest.greenhopper.rest.api.bean.FieldValueJson;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.restclient.Response;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertForbidden;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

/**
 * The empty data set supplies the default permission scheme and role ids used by the permission
 * tests.
 */
@Restore ("empty-jira.zip")
public class IssueEstimationResourceTest extends AbstractPublicRestApiTest
{
    // Recreated before every test because setUp carries @Before.
    private IssueCreateResponse issue;

    // super.setUp must come first, since createDefaultBoard needs projectId and the issue is
    // created in PR so it falls within the board.
    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        createDefaultBoard();
        issue = clientUtils().createIssue("Story", "PR", "name1");
    }

    @Test
    public void estimationShouldSucceedForNumericEstimation()
    {
        String newEstimation = "8.0";
        Response<FieldValueJson> response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        // Read from the board configuration rather than fixed, so the check follows whatever field
        // the default board estimates on.
        String estimationFieldId = getBoardEstimationFieldId(boardId);
        FieldValueJson fieldValue = assertOk(response);
        assertThat(fieldValue.getFieldId(), is(estimationFieldId));
        assertThat(fieldValue.getValue(), is(newEstimation));
    }

    @Test
    public void estimationShouldSucceedForJiraTimeTrackingEstimation()
    {
        // Switches the board to estimate on timeoriginalestimate; the field id is read only after
        // the switch so it reflects the new field.
        new RapidViewConfigClient(getEnvironmentData()).putEstimationConfig(boardId, "field", "timeoriginalestimate", "none", null);
        String estimationFieldId = getBoardEstimationFieldId(boardId);
        final String newEstimation = "8d";
        final Response<FieldValueJson> response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        FieldValueJson fieldValue = assertOk(response);
        // 8 * 24 * 60 * 60 = 691200, so "8d" is expected back as 691200 seconds, counting a day as
        // 24 hours.
        final String expectedEstimate = Integer.toString(8 * 24 * 60 * 60);  // 8 days into seconds
        assertThat(fieldValue.getFieldId(), is(estimationFieldId));
        assertThat(fieldValue.getValue(), is(expectedEstimate));
    }

    @Test
    public void estimationShouldSucceedIfNumberFieldIsDefinedAsNumberInJson()
    {
        // A Double sends the estimate as a JSON number rather than a string; the reply is compared
        // with its toString, "8.0".
        Double newEstimation = 8.0;
        Response<FieldValueJson> response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        String estimationFieldId = getBoardEstimationFieldId(boardId);
        FieldValueJson fieldValue = assertOk(response);
        assertThat(fieldValue.getFieldId(), is(estimationFieldId));
        assertThat(fieldValue.getValue(), is(newEstimation.toString()));
    }

    @Test
    public void estimationShouldSucceedAndSetEmptyEstimationForEmptyStringValue()
    {
        // An estimate of 8 is set first so that clearing it can be seen; the empty string must
        // then come back as a null value.
        assertOk(agileIssueClient().estimateIssue(issue.key, boardId, "8"));
        final String estimationFieldId = getBoardEstimationFieldId(boardId);
        final String newEstimation = "";
        final Response<FieldValueJson> response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        FieldValueJson fieldValue = assertOk(response);
        assertThat(fieldValue.getFieldId(), is(estimationFieldId));
        assertThat(fieldValue.getValue(), nullValue());
    }

    @Test
    public void estimationShouldSucceedAndSetEmptyEstimationForNullValue()
    {
        assertOk(agileIssueClient().estimateIssue(issue.key, boardId, "8"));
        final String estimationFieldId = getBoardEstimationFieldId(boardId);
        // Declared as Double so the call uses the Double overload, sending a JSON null rather than
        // an empty string.
        final Double newEstimation = null;
        final Response<FieldValueJson> response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        FieldValueJson fieldValue = assertOk(response);
        assertThat(fieldValue.getFieldId(), is(estimationFieldId));
        assertThat(fieldValue.getValue(), nullValue());
    }

    @Test
    public void badRequestIsReturnedWhenFieldValueIsInWrongFormat()
    {
        // A non-numeric string for a numeric estimation field must give 400.
        String newEstimation = "wrong-format";
        Response response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        assertBadRequest(response);
    }

    @Test
    public void badRequestIsReturnedWhenBoardIdParamIsNotPresent()
    {
        String newEstimation = "5.0";
        // The request carries no board id at all, which must give 400 rather than 404.
        Response response = agileIssueClient().estimateIssueWithoutBoard(issue.key, newEstimation);
        assertBadRequest(response);
    }

    @Test
    public void badRequestIsReturnedWhenBoardDoesNotHaveFieldEstimation()
    {
        // Switches the board to count issues, leaving no estimation field to write to, so the
        // request must give 400.
        new RapidViewConfigClient(getEnvironmentData()).putEstimationConfig(boardId, "issueCount", null, "none", null);
        String newEstimation = "4.0";
        Response response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        assertBadRequest(response);
    }

    @Test
    public void badRequestIsReturnedWhenNumericEstimateIsNegativeNumber()
    {
        // Negative numbers are rejected with 400 even though the format parses.
        String newEstimation = "-8.0";
        Response response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        assertBadRequest(response);
    }

    @Test
    public void badRequestIsReturnedWhenIssueTypeDoesNotContainEstimationField()
    {
        // This local Bug issue hides the Story field; the test expects the Bug type to lack the
        // board's estimation field, giving 400.
        final IssueCreateResponse issue = clientUtils().createIssue("Bug", "PR", "name1");
        final String newEstimation = "8.0";
        final Response response = agileIssueClient().estimateIssue(issue.key, boardId, newEstimation);
        assertBadRequest(response);
    }

    @Test
    public void forbiddenIsReturnedWhenUserDoesNotHaveEditIssuePermission()
    {
        PermissionSchemesControl permissionSchemesControl = new PermissionSchemesControl(getEnvironmentData());
        // Takes Edit Issues away from the Developers role in the default scheme; user test must
        // then get 403, not 404, so it can still see the board and the issue.
        permissionSchemesControl.removeProjectRolePermission(
                EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID,
                ProjectPermissions.EDIT_ISSUES,
                EmptyJiraDataSet.Roles.DEVELOPERS_ID
        );
        String newEstimation = "8.0";
        Response response = agileIssueClient().loginAs("test").estimateIssue(issue.key, boardId, newEstimation);
        assertForbidden(response);
    }

    @Test
    public void notFoundIsReturnedWhenBoardDoesNotExistForEstimating()
    {
        Response response = agileIssueClient().estimateIssue(issue.key, NON_EXISTING_BOARD_ID, "5.0");
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenIssueDoesNotExistForEstimating()
    {
        // PR-12345 is expected not to exist, since setUp creates a single issue in PR.
        String notExistingIssueKey = PROJECT_KEY + "-12345";
        Response response = agileIssueClient().estimateIssue(notExistingIssueKey, boardId, "5.0");
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenIssueIsNotOnBoardForEstimating()
    {
        // A second project ABC gets its own board; the PR issue is outside that board, so
        // estimating it there must give 404.
        String project2Key = "ABC";
        Long Project2Id = createProjectLedBy("admin", project2Key);
        Long board2Id = clientUtils().createScrumBoard("multi project board", Project2Id);
        Response response = agileIssueClient().estimateIssue(issue.key, board2Id, "5.0");
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSeeBoardForEstimating()
    {
        // This local boardId hides the field with a board only admin can see; user test must get
        // 404 for it, not 403.
        Long boardId = rapidViewClient().createBoardOnlyForAdmin(PROJECT_KEY);

        Response response = agileIssueClient().loginAs("test").estimateIssue(issue.key, boardId, "8.0");
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSeeIssueForEstimating()
    {
        PermissionSchemesControl permissionSchemesControl = new PermissionSchemesControl(getEnvironmentData());
        // Takes Browse Projects away from the Users role; the request uses the client's default
        // login, not test, and must then give 404.
        permissionSchemesControl.removeProjectRolePermission(
                EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID,
                ProjectPermissions.BROWSE_PROJECTS,
                EmptyJiraDataSet.Roles.USERS_ID
        );
        Response response = agileIssueClient().estimateIssue(issue.key, boardId, "8.0");
        assertNotFound(response);
    }

    // The tests from here on repeat the not-found cases for reading an estimate through
    // getIssueEstimation instead of setting one.
    @Test
    public void notFoundIsReturnedWhenBoardDoesNotExistForGettingEstimation()
    {
        Response response = agileIssueClient().getIssueEstimation(issue.key, NON_EXISTING_BOARD_ID);
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenIssueDoesNotExistForGettingEstimation()
    {
        String notExistingIssueKey = PROJECT_KEY + "-12345";
        Response response = agileIssueClient().getIssueEstimation(notExistingIssueKey, boardId);
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenIssueIsNotOnBoardForGettingEstimation()
    {
        String project2Key = "ABC";
        Long Project2Id = createProjectLedBy("admin", project2Key);
        Long board2Id = clientUtils().createScrumBoard("multi project board", Project2Id);
        Response response = agileIssueClient().getIssueEstimation(issue.key, board2Id);
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSeeBoardForGettingEstimation()
    {
        Long boardId = rapidViewClient().createBoardOnlyForAdmin(PROJECT_KEY);

        Response response = agileIssueClient().loginAs("test").getIssueEstimation(issue.key, boardId);
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSeeIssueForGettingEstimation()
    {
        PermissionSchemesControl permissionSchemesControl = new PermissionSchemesControl(getEnvironmentData());
        permissionSchemesControl.removeProjectRolePermission(
                EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID,
                ProjectPermissions.BROWSE_PROJECTS,
                EmptyJiraDataSet.Roles.USERS_ID
        );
        Response response = agileIssueClient().getIssueEstimation(issue.key, boardId);
        assertNotFound(response);
    }

    // Fetches the board configuration through the admin board client, fails the test unless the
    // call returns 200, and returns the id of the board's estimation field.
    private String getBoardEstimationFieldId(Long boardId)
    {
        return assertOk(boardClient.getConfiguration(boardId)).getEstimation().getField().getFieldId();
    }
}
