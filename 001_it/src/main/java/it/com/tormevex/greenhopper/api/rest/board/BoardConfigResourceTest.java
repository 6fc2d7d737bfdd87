/*
 * Integration tests for the board configuration REST resource, run against a restored empty
 * instance. setUp builds a default scrum board and a kanban board, and the two field-check tests
 * then put a work subquery and an estimation config on their board before reading its
 * configuration back through boardClient. The private helpers cross-check the relations in the
 * response (filter, column statuses) by following each self link and comparing ids with what that
 * link returns. The rank tests make a new rank custom field and a second board whose filter orders
 * by it, then expect that field's id in the ranking section.
 */
package it.com.tormevex.greenhopper.api.rest.board;

import com.atlassian.functest.greenhopper.rest.api.bean.BoardConfigJson;
import com.atlassian.functest.greenhopper.rest.internal.client.SubqueryClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.issue.fields.rest.json.beans.StatusJsonBean;
import com.atlassian.jira.rest.v2.search.FilterBean;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

@Restore ("empty-jira.zip")
public class BoardConfigResourceTest extends AbstractPublicRestApiTest {
    private static final String JQL_QUERY = "test jql query";

    private static final String KANBAN_BOARD = "kanban";

    private SubqueryClient subqueryClient;
    private Long kanbanBoardId;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        createDefaultBoard();
        // The kanban board is created in the project named by projectId, after super.setUp has
        // run, and its id is kept so the kanban test can target it instead of the shared boardId.
        kanbanBoardId = clientUtils().createKanbanBoard(KANBAN_BOARD, projectId);

        // SubqueryClient is built on the inherited jira client and is used by both field-check
        // tests to put JQL_QUERY as the board's work subquery.
        subqueryClient = new SubqueryClient(jira);
    }

    @Test
    public void scrumBoard_returnedConfigurationContainsAllRequiredFields() {
        subqueryClient.putWorkSubquery(boardId, JQL_QUERY);
        RapidViewConfigClient viewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        viewConfigClient.putEstimationConfig(boardId, "field", "customfield_10002", "none", null);

        BoardConfigJson boardConfigJson = assertOk(boardClient.getConfiguration(boardId));

        assertThat(boardConfigJson.getId(), equalTo(boardId));
        assertThat(boardConfigJson.getName(), equalTo("default-test-scrum-board"));
        assertThat(boardConfigJson.getType(), equalTo("scrum"));
        checkFilterField(boardConfigJson);
        // For the scrum board the response is expected to carry no subquery, even though a work
        // subquery was put at the start of this test.
        assertThat(boardConfigJson.getSubQuery(), is(nullValue()));
        // A scrum board's column constraint type is expected to be "none", while the kanban test
        // below expects "issueCount".
        checkColumnConfiguration(boardConfigJson, "none");
        assertThat(boardConfigJson.getRanking().getRankCustomFieldId(), notNullValue());

        Long rankFieldId = createRankField();
        // The second board's filter sorts by cf[id] of the new rank field, for example "project =
        // PR ORDER BY cf[10100]", and its ranking section should then report that same field id.
        Long boardWithRankFieldId = rapidViewClient().createScrumBoardWithFilter(String.format("project = %s ORDER BY cf[%s]", "PR", rankFieldId), "admin");
        BoardConfigJson boardConfigJson2 = assertOk(boardClient.getConfiguration(boardWithRankFieldId));
        assertThat(boardConfigJson2.getRanking().getRankCustomFieldId(), is(rankFieldId));


        BoardConfigJson.EstimationConfigJson estimation = boardConfigJson.getEstimation();
        assertThat(estimation.getType(), is("field"));
        assertThat(estimation.getField().getFieldId(), is("customfield_10002"));
        assertThat(estimation.getField().getDisplayName(), notNullValue());
    }

    @Test
    public void kanbanBoard_returnedConfigurationContainsAllRequiredFields() {
        subqueryClient.putWorkSubquery(kanbanBoardId, JQL_QUERY);
        RapidViewConfigClient viewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        viewConfigClient.putEstimationConfig(kanbanBoardId, "field", "customfield_10002", "none", null);

        BoardConfigJson boardConfigJson = assertOk(boardClient.getConfiguration(kanbanBoardId));

        assertThat(boardConfigJson.getId(), equalTo(kanbanBoardId));
        assertThat(boardConfigJson.getName(), equalTo(KANBAN_BOARD));
        checkFilterField(boardConfigJson);
        BoardConfigJson.SubQueryJson subQuery = boardConfigJson.getSubQuery();
        // For the kanban board the subquery is returned and must equal the JQL that was put in
        // this test.
        assertThat(subQuery.getQuery(), equalTo(JQL_QUERY));
        checkColumnConfiguration(boardConfigJson, "issueCount");
        assertThat(boardConfigJson.getRanking().getRankCustomFieldId(), notNullValue());

        Long rankFieldId = createRankField();
        Long boardWithRankFieldId = rapidViewClient().createScrumBoardWithFilter(String.format("project = %s ORDER BY cf[%s]", "PR", rankFieldId), "admin");
        BoardConfigJson boardConfigJson2 = assertOk(boardClient.getConfiguration(boardWithRankFieldId));
        assertThat(boardConfigJson2.getRanking().getRankCustomFieldId(), is(rankFieldId));


        // Unlike the scrum test, the kanban configuration is expected to carry no estimation
        // section, even though an estimation config was put on it.
        assertThat(boardConfigJson.getEstimation(), is(nullValue()));
    }

    @Test
    public void notFoundIsReturnedWhenBoardDoesNotExist() {
        // 100000 is taken as an id no board has in the restored empty data, so the resource should
        // answer 404.
        long NOT_EXISTING_BOARD_ID = 100000;
        assertNotFound(boardClient().getConfiguration(NOT_EXISTING_BOARD_ID));
    }

    @Test
    public void selfLinksWork() {

        BoardConfigJson boardConfigFromBoard = assertOk(boardClient.getConfiguration(boardId));

        BoardConfigJson boardConfigFromSelf = assertOk(selfLinkClient().getEntityFromSelfLink(boardConfigFromBoard.getSelf(), BoardConfigJson.class));

        // Equality here depends on BoardConfigJson's equals: following the self link must yield a
        // configuration identical to the one read directly.
        assertThat(boardConfigFromSelf, is(boardConfigFromBoard));

    }

    private Long createRankField()  {
        // Creates a custom field of the lexo-rank type and returns its numeric id, which the
        // callers use in cf[...] JQL and compare with getRankCustomFieldId.
        String customFieldId = backdoor().customFields().createCustomField("New Rank", "New Rank Field", "com.pyxis.greenhopper.jira:gh-lexo-rank", null);
        return getIdInLongFormFromCustomFieldId(customFieldId);
    }

    private Long getIdInLongFormFromCustomFieldId(String customFieldId) {
        // Takes the part after the first underscore, for example "customfield_10100" gives 10100.
        // An id with no underscore makes segments[1] throw ArrayIndexOutOfBoundsException.
        String[] segments = customFieldId.split("_");
        return Long.parseLong(segments[1]);
    }

    private void checkFilterField(BoardConfigJson boardConfigJson) {
        BoardConfigJson.RelationJson filter = boardConfigJson.getFilter();
        assertThat(filter, notNullValue());
        // The filter relation's self link is fetched as a FilterBean, and its id must match the id
        // in the relation.
        FilterBean filterFromJira = assertOk(selfLinkClient().getEntityFromSelfLink(filter.getSelf(), FilterBean.class));

        assertThat(filter.getId(), is(filterFromJira.getId()));
    }

    private void checkColumnConfiguration(BoardConfigJson boardConfigJson, String constraintType) {
        BoardConfigJson.ColumnConfigBean columnConfig = boardConfigJson.getColumnConfig();

        assertThat(columnConfig.getConstraintType(), is(constraintType));
        // Requires at least one column. Inside each column, a column with no statuses passes the
        // inner loop without any check.
        assertThat(columnConfig.getColumns(), not(empty()));
        for(BoardConfigJson.ColumnJson columnJson : columnConfig.getColumns()) {
            assertThat(columnJson.getName(), notNullValue());
            for(BoardConfigJson.RelationJson statusJson : columnJson.getStatuses()) {
                // Each status relation must resolve through its self link to a status with the
                // same id.
                StatusJsonBean statusFromJira1 = assertOk(selfLinkClient().getEntityFromSelfLink(statusJson.getSelf(), StatusJsonBean.class));
                assertThat(statusJson.getId(), is(statusFromJira1.id()));
            }
        }
    }

}
