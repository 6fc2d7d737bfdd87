/*
 * Integration tests for sprint webhooks: each test registers a webhook for one sprint event,
 * triggers that event through the sprint REST client, then reads the captured webhook payload. The
 * payload's event name and sprint fields are compared with the sprint the client returned.
 * setUpTest runs before every test and creates a new project and scrum board, whose id stays in
 * boardId and is expected as every payload's originBoardId. Except in the created test, the sprint
 * is made before the webhook is registered, so the webhook exists only for the call under test.
 */
package it.com.tormevex.greenhopper.api.webhooks.sprint;

import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.webhooks.AbstractWebHookTest;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;

import org.apache.commons.lang.RandomStringUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static it.com.tormevex.greenhopper.util.JsonMatchers.hasField;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertThat;

/**
 * IT for Sprint Related WebHooks
 *
 */
@RestoreOnce ("empty-jira.zip")
public class TestSprintWebHook extends AbstractWebHookTest
{
    // Every sprint created here uses this name; the update test renames its copy so old and new
    // values differ.
    public static final String sprintName = "testSprint";

    private SprintClient sprintClient;
    private Long boardId;

    @Override
    @Before
    public void setUpTest()
    {
        super.setUpTest();
        sprintClient = new SprintClient(getEnvironmentData());
        ClientUtils clientUtils = new ClientUtils(getEnvironmentData());
        // Random five-letter name and three-letter upper-case key give each run of this setup a
        // distinct project.
        Long projectId = projectControl.addProjectAndGetId(RandomStringUtils.randomAlphabetic(5), RandomStringUtils.randomAlphabetic(3).toUpperCase(), "admin");
        // Stored for the sprint calls and for the originBoardId check in assertSprintEqual.
        boardId = clientUtils.createScrumBoard("scrum-board", projectId);
    }


    @Test
    public void testSprintCreatedWebHook() throws Exception
    {
        final String webHookName = "sprint_created";

        registerWebHook(webHookName);
        SprintJson sprint = sprintClient.createSprint(sprintName, boardId);
        JSONObject result = getWebhookResponseObject();
        checkReturnedJson(webHookName, sprint, result);
    }

    @Test
    public void testSprintUpdatedWebHook() throws Exception
    {
        final String webHookName = "sprint_updated";

        SprintJson sprint = sprintClient.createSprint(sprintName, boardId);
        registerWebHook(webHookName);
        // Builds a copy so that the original sprint stays unchanged as the expected oldValue of
        // the update payload.
        SprintJson updatedSprint = SprintJson.builder(sprint).build();
        updatedSprint.setName("new_name");
        Response<SprintJson> sprintJsonResponse = sprintClient.updateSprintPartially(updatedSprint.getId(), updatedSprint);
        JSONObject result = getWebhookResponseObject();
        // The new value is checked against the server's response body rather than the locally
        // edited copy, and the old value against the sprint as first created.
        checkReturnedJsonForUpdateSprint(webHookName, sprintJsonResponse.body, sprint, result);
    }

    @Test
    public void testSprintDeletedWebHook() throws Exception
    {
        final String webHookName = "sprint_deleted";

        SprintJson sprint = sprintClient.createSprint(sprintName, boardId);
        registerWebHook(webHookName);
        // Delete gives nothing back here, so the payload is compared with the sprint as it was
        // created.
        sprintClient.deleteSprint(sprint.getId());
        JSONObject result = getWebhookResponseObject();
        checkReturnedJson(webHookName, sprint, result);
    }

    @Test
    public void testSprintStartedWebHook() throws Exception
    {
        final String webHookName = "sprint_started";

        final SprintJson sprint = sprintClient.createSprint(sprintName, boardId);
        registerWebHook(webHookName);
        // Partial update carrying only a start date of now, an end date two weeks later and state
        // "active".
        Response<SprintJson> active = sprintClient.updateSprintPartially(sprint.getId(), SprintJson.builder().setStartDate(DateTime.now().toString())
                .setEndDate(DateTime.now().plusWeeks(2).toString()).setState("active").build());
        // Confirms the server accepted the start before the webhook payload is examined.
        assertThat(active.body.getState(), equalTo("active"));
        JSONObject result = getWebhookResponseObject();
        checkReturnedJson(webHookName, active.body, result);
    }

    @Test
    public void testSprintClosedWebHook() throws Exception
    {
        final String webHookName = "sprint_closed";
        // Created already active, so the only transition this test causes is to closed.
        final SprintJson sprint = sprintClient.createSprint(sprintName, "active", boardId);
        registerWebHook(webHookName);
        final Response<SprintJson> closed = sprintClient.updateSprintPartially(sprint.getId(), SprintJson.builder().setState("closed").build());

        final JSONObject result = getWebhookResponseObject();
        checkReturnedJson(webHookName, closed.body, result);
    }


    // Checks the event name, then the nested "sprint" object against the expected sprint.
    private void checkReturnedJson(String eventName, SprintJson expectedSprint, JSONObject event) throws JSONException
    {
        assertThat(event, hasField("webhookEvent").equalTo(eventName));
        assertSprintEqual(event.getJSONObject("sprint"), expectedSprint);
    }

    // Same as checkReturnedJson, plus the "oldValue" object, which only the update payload is
    // checked for.
    private void checkReturnedJsonForUpdateSprint(String eventName, SprintJson expectedSprint, SprintJson expectedOldSprint, JSONObject event) throws JSONException
    {
        assertThat(event, hasField("webhookEvent").equalTo(eventName));
        assertSprintEqual(event.getJSONObject("sprint"), expectedSprint);
        assertSprintEqual(event.getJSONObject("oldValue"), expectedOldSprint);
    }


    private void assertSprintEqual(JSONObject sprint, SprintJson expectedSprint) throws JSONException
    {
        assertThat(sprint.getLong("id"), equalTo(expectedSprint.getId()));
        assertThat(sprint.getString("name"), equalTo(expectedSprint.getName()));
        assertThat(sprint.getString("state"), equalTo(expectedSprint.getState()));
        // The board id always comes from setUpTest, not from expectedSprint.
        assertThat(sprint.getLong("originBoardId"), equalTo(boardId));
    }

}
