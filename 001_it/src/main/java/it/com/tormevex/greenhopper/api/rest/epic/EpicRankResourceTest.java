/*
 * Integration tests for the epic ranking REST endpoint, run through HTTP clients against a Jira
 * instance restored from an empty data set. Before every test, setUp creates three epics in
 * project PR and a scrum board over that project, then checks that the board lists them in
 * creation order. Most tests send one rank request, expect 204 No Content, and read the board's
 * epics again to check the new order. The rest check the 403, 404 or 400 status codes returned for
 * permission failures and for requests that involve non-epic issues.
 */
package it.com.tormevex.greenhopper.api.rest.epic;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicRankRequestJson;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.greenhopper.matchers.RestApiMatchers;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.restclient.ProjectRoleClient;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("empty-jira.zip")
public class EpicRankResourceTest extends AbstractPublicRestApiTest {
    /**
     * Filled in by setUp before every test; the order assertions in the tests below depend on
     * these three being created in this order.
     */
    private IssueCreateResponse epic1, epic2, epic3;
    /**
     * Board over the inherited projectId, so it lists exactly the three PR epics.
     */
    private Long boardId;

    @Override
    @Before
    public void setUp() throws Exception {
        // Runs before any epic is created, since projectId and the client helpers used below are
        // inherited from the base class.
        super.setUp();
        final String epicLabel = "label";

        // All three epics share one epic label. Their creation order sets the starting rank order
        // 1, 2, 3.
        epic1 = clientUtils().createEpic("PR", "name1", EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicLabel);
        epic2 = clientUtils().createEpic("PR", "name2", EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicLabel);
        epic3 = clientUtils().createEpic("PR", "name3", EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicLabel);
        boardId = clientUtils().createScrumBoard("board", new Long[] {projectId});

        // Guard check: contains demands this exact order and exactly three elements. If it failed,
        // the expected reorderings in the tests would no longer follow from a known start.
        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic1), RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic3)));
    }

    @Test
    public void rankingShouldRankEpicsBeforeGivenEpicForDefaultRankField() {
        // The first constructor argument is the epic to rank before. Ranking epic2 before epic1
        // turns 1, 2, 3 into 2, 1, 3, as asserted below.
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(epic1.id, null, null);
        ResponseStatusCodeMatcher.assertNoContent(epicClient().rankEpic(Long.valueOf(epic2.id), epicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic1), RestApiMatchers.isEpic(epic3)));
    }

    @Test
    public void rankingEpicBeforeItselfHasNoEffect() {
        // The ranked epic is also its own neighbour. The call still returns 204 and the order
        // stays 1, 2, 3.
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(epic1.id, null, null);
        ResponseStatusCodeMatcher.assertNoContent(epicClient().rankEpic(Long.valueOf(epic1.id), epicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic1), RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic3)));
    }

    @Test
    public void rankingEpicAfterItselfHasNoEffect() {
        // The second constructor argument is the epic to rank after. Here epic1 is placed after
        // itself, which again leaves 1, 2, 3.
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(null, epic1.id, null);
        ResponseStatusCodeMatcher.assertNoContent(epicClient().rankEpic(Long.valueOf(epic1.id), epicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic1), RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic3)));
    }

    @Test
    public void rankingShouldRankEpicsAfterGivenEpicForDefaultRankField() {
        // Moving epic1 after epic3 turns 1, 2, 3 into 2, 3, 1.
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(null, epic3.id, null);
        ResponseStatusCodeMatcher.assertNoContent(epicClient().rankEpic(Long.valueOf(epic1.id), epicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic3), RestApiMatchers.isEpic(epic1)));
    }

    @Test
    public void rankingShouldRankEpicsBeforeGivenEpicForGivenRankField() {
        final Long rankFieldId = createRankField();
        // This local boardId shadows the field. The board's filter orders by the new rank field,
        // so the assertions below read that field's order, not the default one.
        final Long boardId = rapidViewClient().createScrumBoardWithFilter(
                String.format("project = %s ORDER BY cf[%s]", "PR", rankFieldId), "admin");
        // fetch the board's epics once before ranking
        boardClient().getEpics(boardId, PageQueryParams.all());
        // The third argument selects the rank field the move applies to. The expected result
        // matches the default-field case, 2, 1, 3.
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(epic1.id, null, rankFieldId);
        ResponseStatusCodeMatcher.assertNoContent(epicClient().rankEpic(Long.valueOf(epic2.id), epicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic1), RestApiMatchers.isEpic(epic3)));
    }

    @Test
    public void rankingShouldRankEpicsAfterGivenEpicForGivenRankField() {
        final Long rankFieldId = createRankField();
        final Long boardId = rapidViewClient().createScrumBoardWithFilter(
                String.format("project = %s ORDER BY cf[%s]", "PR", rankFieldId), "admin");
        // fetch the board's epics once before ranking
        boardClient().getEpics(boardId, PageQueryParams.all());
        // Ranks epic1 after epic3 in the custom rank field, expecting 2, 3, 1 on the board ordered
        // by that field.
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(null, epic3.id, rankFieldId);
        ResponseStatusCodeMatcher.assertNoContent(epicClient().rankEpic(Long.valueOf(epic1.id), epicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic3), RestApiMatchers.isEpic(epic1)));
    }

    @Test
    public void rankingWorksIfUserDoesNotHavePermissionToEditIssues() {
        // Takes EDIT_ISSUES away from the Developers role in the default scheme. The 204 and the
        // reordering below show that ranking does not need that permission.
        new PermissionSchemesControl(getEnvironmentData())
                .removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.EDIT_ISSUES, EmptyJiraDataSet.Roles.DEVELOPERS_ID);
        // Created after the permission change and shadows the setUp board. It covers the same
        // project, so the same three epics are expected.
        final Long boardId = clientUtils().createScrumBoard("board", new Long[] {projectId});

        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(epic1.id, null, null);
        ResponseStatusCodeMatcher.assertNoContent(epicClient().rankEpic(Long.valueOf(epic2.id), epicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic1), RestApiMatchers.isEpic(epic3)));
    }

    @Test
    public void forbiddenIsReturnedWhenUserDoesNotHaveSchedulePermissionIssueAndOtherIssuesAreNotChanged() {
        final String projectKey2 = "ABC";
        // A second project, so that the user ends up with schedule rights in one project but not
        // in the other.
        final Long abcProjectId = createProjectLedBy("admin", projectKey2);
        final Long boardId = clientUtils().createScrumBoard("multi project board", new Long[] {abcProjectId, projectId});

        final IssueCreateResponse epicAbleToRank = clientUtils().createEpic(projectKey2,
                "summary", EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "name2");

        // Puts user "test" in the Administrators role of ABC only.
        new ProjectRoleClient(getEnvironmentData()).addActors(projectKey2, "Administrators", null, "test");

        // Moves SCHEDULE_ISSUES from Developers to Administrators in the default scheme. After
        // this, "test" can schedule issues in ABC.
        new PermissionSchemesControl(getEnvironmentData()).removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.SCHEDULE_ISSUES, EmptyJiraDataSet.Roles.DEVELOPERS_ID);
        new PermissionSchemesControl(getEnvironmentData()).addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.SCHEDULE_ISSUES, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);

        final EpicRankRequestJson validEpicRankRequest = new EpicRankRequestJson(epic1.id, null, null);
        // The epic being ranked is in ABC, where "test" now holds the schedule permission, so the
        // move succeeds even though its neighbour epic1 is in PR.
        ResponseStatusCodeMatcher.assertNoContent(epicClient().loginAs("test").rankEpic(Long.valueOf(epicAbleToRank.id), validEpicRankRequest));

        final EpicRankRequestJson notValidEpicRankRequest = new EpicRankRequestJson(epic3.id, null, null);
        // Here the epic being ranked is epic1 in PR, where the test expects "test" to lack the
        // schedule permission, so 403 is required.
        ResponseStatusCodeMatcher.assertForbidden(epicClient().loginAs("test").rankEpic(Long.valueOf(epic1.id), notValidEpicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        // Only membership is checked, not order: all four epics from both projects must still be
        // on the board after the forbidden request.
        MatcherAssert.assertThat(epicsFromBoard.getValues(), Matchers.containsInAnyOrder(RestApiMatchers.isEpic(epicAbleToRank), RestApiMatchers.isEpic(epic1),
                RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic3)));
    }

    @Test
    public void rankingFailsWithEpicNotFoundWhenTryingToRankANormalIssue() {
        final IssueCreateResponse issue = clientUtils().createIssue("Story", "PR", "name1");
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(epic1.id, null, null);
        // The ranked item is a Story rather than an epic, which yields 404 Not Found.
        ResponseStatusCodeMatcher.assertNotFound(epicClient().rankEpic(Long.valueOf(issue.id), epicRankRequest));
    }

    @Test
    public void rankingFailsWhenTryingToRankEpicsAfterNormalIssue() {
        final IssueCreateResponse issue = clientUtils().createIssue("Story", "PR", "name1");
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(issue.id, null, null);
        // A Story used as the neighbour yields 400 Bad Request instead. The status code depends on
        // which side of the request holds the non-epic.
        ResponseStatusCodeMatcher.assertBadRequest(epicClient().rankEpic(Long.valueOf(epic2.id), epicRankRequest));
    }

    @Test
    public void rankingWorksIfEpicsAreRefereedByKey() {
        // Issue keys replace numeric ids, both in the request body and in the path through the
        // String overload of rankEpic. The expected result is the same 2, 1, 3.
        final EpicRankRequestJson epicRankRequest = new EpicRankRequestJson(epic1.key, null, null);
        ResponseStatusCodeMatcher.assertNoContent(epicClient().rankEpic(epic2.key, epicRankRequest));

        final PageJson<EpicJson> epicsFromBoard = ResponseStatusCodeMatcher.assertOk(boardClient().getEpics(boardId, PageQueryParams.all()));
        Assert.assertThat(epicsFromBoard.getValues(), Matchers.contains(RestApiMatchers.isEpic(epic2), RestApiMatchers.isEpic(epic1), RestApiMatchers.isEpic(epic3)));
    }

    /**
     * Creates a custom field of the gh-lexo-rank type and returns its numeric id. Callers use that
     * id both in the JQL cf[...] clause and in the rank request.
     */
    private Long createRankField() {
        final String customFieldId =
                backdoor().customFields().createCustomField("New Rank", "New Rank Field", "com.pyxis.greenhopper.jira:gh-lexo-rank", null);
        return getIdInLongFormFromCustomFieldId(customFieldId);
    }

    /**
     * Jira custom field ids have the form "customfield_10100". Splitting on "_" gives
     * ["customfield", "10100"], so the result here is 10100L. An id with no underscore throws
     * ArrayIndexOutOfBoundsException, and a non-numeric second segment throws
     * NumberFormatException.
     */
    private Long getIdInLongFormFromCustomFieldId(final String customFieldId) {
        final String[] segments = customFieldId.split("_");
        return Long.parseLong(segments[1]);
    }
}
