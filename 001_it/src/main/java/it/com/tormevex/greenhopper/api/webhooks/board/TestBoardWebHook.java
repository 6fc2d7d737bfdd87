/*
 * Integration tests checking that the board created, updated and deleted webhooks each report the
 * affected board's id, name and type. Each test works in a fresh project made in setUpTest and
 * creates a Scrum board. It registers the webhook so that the action under test comes after
 * registration, then performs that action. Finally it reads the captured payload and compares its
 * board object, field by field, with a small holder of expected values.
 */
package it.com.tormevex.greenhopper.api.webhooks.board;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.greenhopper.webhooks.AbstractWebHookTest;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;

import it.com.tormevex.greenhopper.util.JsonMatchers;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.Matchers;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce ("empty-jira.zip") public class TestBoardWebHook extends AbstractWebHookTest
{
    public static final String boardName = "testBoard";
    private ClientUtils clientUtils;
    private RapidViewClient rapidViewClient;
    private RapidViewConfigClient rapidViewConfigClient;
    private long projectId;

    @Override
    @Before public void setUpTest()
    {
        super.setUpTest();
        clientUtils = new ClientUtils(getEnvironmentData());
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        // A fresh project with a random five-letter name and a three-letter upper-case key, led by
        // admin, holds the board of each test.
        projectId = projectControl.addProjectAndGetId(RandomStringUtils.randomAlphabetic(5), RandomStringUtils.randomAlphabetic(3).toUpperCase(), "admin");
    }

    @Test
    public void testBoardCreatedWebHook() throws Exception
    {
        String webHookName = "board_created";
        // Registered before the board exists, because creation is the event under test.
        registerWebHook("board_created");
        final Long boardId = clientUtils.createScrumBoard(TestBoardWebHook.boardName, new Long[]{projectId});
        JSONObject result = getWebhookResponseObject();
        checkReturnedJson("board_created", new Board(boardId, boardName, "scrum"), result);
    }

    @Test
    public void testBoardNameChangedWebHook() throws Exception
    {
        String webHookName = "board_updated";
        Long boardId = clientUtils.createScrumBoard(boardName, new Long[]{projectId});
        // Registered after creation, so the rename to newName is the event expected.
        registerWebHook("board_updated");
        String expectedName = "newName";
        rapidViewConfigClient.putBoardName(boardId, expectedName);
        JSONObject result = getWebhookResponseObject();
        checkReturnedJson("board_updated", new Board(boardId, expectedName, "scrum"), result);
    }

    @Test
    public void testBoardDeletedWebHook() throws Exception
    {
        String webHookName = "board_deleted";
        final Long boardId = clientUtils.createScrumBoard(boardName, new Long[]{projectId});
        registerWebHook("board_deleted");
        // The deleted board is still expected to be reported with its original name and the scrum
        // type.
        rapidViewClient.deleteView(boardId);
        final JSONObject result = getWebhookResponseObject();
        checkReturnedJson("board_deleted", new Board(boardId, boardName, "scrum"), result);
    }

    // Only the board object's id, name and type are checked; other payload fields are ignored, and
    // a missing board object or field raises JSONException.
    private void checkReturnedJson(final String eventName, final Board expectedBoard, JSONObject event) throws JSONException
    {
        Assert.assertThat(event, JsonMatchers.hasField("webhookEvent").equalTo(eventName));
        final JSONObject board = event.getJSONObject("board");
        Assert.assertThat(board.getLong("id"), Matchers.equalTo(expectedBoard.id));
        Assert.assertThat(board.getString("name"), Matchers.equalTo(expectedBoard.name));
        Assert.assertThat(board.getString("type"), Matchers.equalTo(expectedBoard.type));
    }

    // Plain holder for the three expected values; checkReturnedJson reads its fields directly.
    private static class Board
    {
        private Long id;
        private String name;
        private String type;

        public Board(Long id, String name, String type)
        {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }
}
