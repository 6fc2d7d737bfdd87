/*
 * Integration tests checking that the board configuration changed webhook reports a board's new
 * configuration after a filter, column, estimation or Kanban sub-query change, and stays silent
 * for a sub-query change on a Scrum board. setUpTest makes fresh clients and a project. Each test
 * creates a board in that project, reads its configuration back from the server, registers the
 * webhook and makes one change through a REST client. It then parses the event payload with Gson
 * and compares it with an expected configuration derived from the original through
 * BoardConfigJsonBuilder.
 */
package it.com.tormevex.greenhopper.api.webhooks.board;

import com.atlassian.functest.greenhopper.rest.api.BoardClient;
import com.atlassian.functest.greenhopper.rest.api.bean.BoardConfigJson;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.SubqueryClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.greenhopper.webhooks.AbstractWebHookTest;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.google.gson.Gson;

import it.com.tormevex.greenhopper.util.JsonMatchers;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.Matchers;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce ("empty-jira.zip") public class TestBoardConfigurationChangedWebHook extends AbstractWebHookTest
{

    public static final String boardName = "testBoard";
    // Used both to register the webhook and as the expected webhookEvent value in each payload.
    public static final String webHookName = "board_configuration_changed";
    public static final String JQL_QUERY = "test jql query";
    private ClientUtils clientUtils;
    private RapidViewConfigClient rapidViewConfigClient;
    private BoardClient boardClient;
    private SubqueryClient subqueryClient;
    private long projectId;

    @Override
    @Before public void  setUpTest()
    {
        super.setUpTest();
        clientUtils = new ClientUtils(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        boardClient = new BoardClient(getEnvironmentData());
        subqueryClient = new SubqueryClient(getEnvironmentData());
        // Before each test a new project is created with a random five-letter name and a
        // three-letter upper-case key, led by admin; the boards of that test are created in it.
        projectId = projectControl.addProjectAndGetId(RandomStringUtils.randomAlphabetic(5), RandomStringUtils.randomAlphabetic(3).toUpperCase(), "admin");
    }

    @Test
    public void testBoardFilterIdChangedWebHook() throws Exception
    {

        final BoardConfigJson boardConfig = createBoard("testBoard");
        final BoardConfigJson boardConfig2 = createBoard("testBoard2");
        // Registered only after both boards exist, so the filter change below is the event under
        // test.
        registerBoardUpdatedWebHook();
        // The first board is pointed at the second board's filter; the filter id arrives as a
        // string and is parsed to a long, which throws if it is not numeric.
        rapidViewConfigClient.putFilterConfig(boardConfig.getId(), Long.parseLong(boardConfig2.getFilter().getId()));
        // Expected: the original configuration carrying the second board's filter, with no
        // sub-query, since the Scrum board payload is expected to carry none.
        final BoardConfigJson expected = new BoardConfigJsonBuilder(boardConfig)
                .setSubQuery(null)
                .filter(boardConfig2.getFilter()).build();

        assertBoardUpdatedWebhookReceived(expected);
    }

    @Test
    public void testBoardColumnsChangedWebHook() throws Exception
    {
        final BoardConfigJson boardConfig = createBoard("testBoard");;
        registerBoardUpdatedWebHook();
        final RapidViewEditModel editModel = rapidViewConfigClient.getEditModel(boardConfig.getId()).body;
        final RapidListConfig rapidListConfig = editModel.rapidListConfig;
        // The first column's mapped statuses are reversed in place on the edit model that is sent
        // later, and the first column's statuses in the expected configuration are reversed the
        // same way, so both describe the same order; get(0) fails if there is no column.
        final List<Status> mappedStatuses = rapidListConfig.mappedColumns.get(0).mappedStatuses;
        Collections.reverse(mappedStatuses);
        BoardConfigJson.ColumnConfigBean columnConfig = boardConfig.getColumnConfig();
        final List<BoardConfigJson.RelationJson> statuses = columnConfig.getColumns().get(0).getStatuses();
        Collections.reverse(statuses);

        final BoardConfigJson expected = new BoardConfigJsonBuilder(boardConfig)
                .setSubQuery(null)
                .columnConfig(columnConfig)
                .build();
        rapidViewConfigClient.putRapidListConfig(rapidListConfig);
        assertBoardUpdatedWebhookReceived(expected);
    }

    @Test
    public void testBoardEstimationChangedWebHook() throws Exception
    {
        final BoardConfigJson boardConfig = createBoard("testBoard");
        registerBoardUpdatedWebHook();

        final BoardConfigJson.EstimationConfigJson estimation = boardConfig.getEstimation();
        // Keeps the board's estimation type but names the original estimate field; the update
        // below sends that same type and field id, so the sent and expected values stay in step.
        final BoardConfigJson.EstimationConfigJson expectedEstimation = new BoardConfigJson.EstimationConfigJson(
                estimation.getType(),
                new BoardConfigJson.EstimationFieldJson("timeoriginalestimate", "Original Estimate")
            );
        final BoardConfigJson expected = new BoardConfigJsonBuilder(boardConfig)
                .setSubQuery(null)
                .estimation(expectedEstimation)
                .build();

        rapidViewConfigClient.putEstimationConfig(boardConfig.getId(), expectedEstimation.getType(), expectedEstimation.getField().getFieldId(), "none", "");
        assertBoardUpdatedWebhookReceived(expected);

    }

    @Test
    public void testBoardConfigurationChangedWebhookIsPublishedAfterSubqueryChanges() throws Exception {
        final BoardConfigJson boardConfig = createKanbanBoard("testBoard");
        registerBoardUpdatedWebHook();
        subqueryClient.putWorkSubquery(boardConfig.getId(), JQL_QUERY);
        // For a Kanban board, the payload is expected to carry the JQL just sent as its sub-query,
        // with the filter unchanged.
        final BoardConfigJson expected = new BoardConfigJsonBuilder(boardConfig)
                .setSubQuery(new BoardConfigJson.SubQueryJson(JQL_QUERY))
                .filter(boardConfig.getFilter())
                .build();
        assertBoardUpdatedWebhookReceived(expected);
    }

    @Test
    public void testBoardConfigurationChangedWebhookIsNotPublishedAfterSubqueryChangesForScrumBoard() throws Exception {
        final BoardConfigJson boardConfig = createBoard("testBoard");
        registerBoardUpdatedWebHook();
        subqueryClient.putWorkSubquery(boardConfig.getId(), JQL_QUERY);
        // A Scrum board is expected to raise no event for a sub-query change, so no response data
        // may have been captured.
        assertBoardUpdatedWebhookNotReceived();
    }

    private void assertBoardUpdatedWebhookReceived(final BoardConfigJson expected) throws Exception {
        final JSONObject result = getWebhookResponseObject();
        checkReturnedJson(result, expected);
    }

    private void assertBoardUpdatedWebhookNotReceived() throws Exception {
        Assert.assertNull(responseTester.getResponseData());
    }

    private BoardConfigJson createKanbanBoard(final String boardName) {
        final Long boardId = clientUtils.createKanbanBoard(boardName, new Long[]{projectId});
        return boardClient.getConfiguration(boardId).body;
    }

    // Creates a Scrum board and returns its configuration as the server reports it; tests use this
    // as the baseline for expected values.
    private BoardConfigJson createBoard(final String boardName) {
        final Long boardId = clientUtils.createScrumBoard(boardName, new Long[]{projectId});
        return boardClient.getConfiguration(boardId).body;
    }

    private void registerBoardUpdatedWebHook() {
        registerWebHook(webHookName);
    }

    // Fails unless the event is of this webhook type. The configuration object is parsed with Gson
    // and must equal the expected configuration through equals. getJSONObject throws JSONException
    // if the payload has no configuration object.
    private void checkReturnedJson(final JSONObject event, final BoardConfigJson expectedBoard) throws JSONException
    {
        Assert.assertThat(event, JsonMatchers.hasField("webhookEvent").equalTo(webHookName));
        final JSONObject board = event.getJSONObject("configuration");
        BoardConfigJson objectFromJson = getObjectFromJson(board, BoardConfigJson.class);
        Assert.assertThat(objectFromJson, Matchers.equalTo(expectedBoard));
    }

    // Goes through the JSON text so that Gson can map it onto the given class; fields absent from
    // the JSON are left unset.
    private <T> T getObjectFromJson(final JSONObject object, final Class<T> entityClass)
    {
        return (new Gson()).fromJson(object.toString(), entityClass);
    }
}
