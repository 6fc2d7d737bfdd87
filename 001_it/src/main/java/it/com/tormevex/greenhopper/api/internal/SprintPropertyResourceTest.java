/*
 * Exercises the sprint entity-property REST resource: create, read, update, delete, key listing,
 * permission checks and behaviour after the sprint is deleted. setUp builds on the inherited board
 * setup, creates a Story in project PR and an active sprint holding it, and keeps the sprint id.
 * Each test starts by asserting that the sprint has no property keys, then drives the property
 * client and checks status codes. A put returns 201 Created the first time and 200 OK when the key
 * already exists.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.api.AbstractPropertyClient;
import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.api.SprintPropertyClient;
import com.atlassian.functest.greenhopper.rest.api.bean.BoardJson;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;
import it.com.tormevex.greenhopper.util.EntityPropertyMatchers;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("empty-jira.zip")
public class SprintPropertyResourceTest extends AbstractPublicRestApiTest {
    /**
     * The single key used for every property these tests write.
     */
    public static final String PROPERTY_KEY = "propertyKey";

    private SprintPropertyClient sprintPropertyClient;
    private SprintClient sprintClient;
    /**
     * Shared static JSON value with two string fields; every put writes this same object.
     */
    public static final JSONObject ENTITY_PROPERTY = new JSONObject(ImmutableMap.of("status", "done", "resolution", "won't fix"));
    /**
     * Id of the active sprint created in setUp; every test except notFoundWhenSprintRemoved works
     * on it.
     */
    private Long sprintId;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        sprintClient = new SprintClient(getEnvironmentData());
        sprintPropertyClient = new SprintPropertyClient(getEnvironmentData());
        // createSprint below uses the inherited boardId, which it reads after this call.
        createDefaultBoard();
        final String issueKey = clientUtils().createIssue("Story", "PR", "summary").key;
        // Creates the sprint in state "active" holding the one new issue, and keeps its id for the
        // tests.
        this.sprintId = sprintClient.createSprint("sprint", "active", boardId, new String[]{issueKey}).getId();
    }

    @Test
    public void propertyCreationResultsIn200() {
        Assert.assertThat(sprintPropertyClient.getKeys(sprintId).body.keys, Matchers.empty());
        // The put response is not checked here; the test relies on the get returning OK with a
        // matching key and value.
        sprintPropertyClient.put(sprintId, PROPERTY_KEY, ENTITY_PROPERTY);
        final Response<AbstractPropertyClient.EntityProperty> entityPropertyResponse = sprintPropertyClient.get(sprintId, PROPERTY_KEY);
        ResponseStatusCodeMatcher.assertOk(entityPropertyResponse);
        Assert.assertThat(entityPropertyResponse.body, EntityPropertyMatchers.propertyMatcher(PROPERTY_KEY, ENTITY_PROPERTY));
    }

    @Test
    public void deletingPropertyResultsIn204AndNoPropertyForGet() throws Exception {
        Assert.assertThat(sprintPropertyClient.getKeys(sprintId).body.keys, Matchers.empty());
        final Response<Void> putResponse = sprintPropertyClient.put(sprintId, PROPERTY_KEY, ENTITY_PROPERTY);
        ResponseStatusCodeMatcher.assertCreated(putResponse);
        final Response<Void> deteleResponse = sprintPropertyClient.delete(sprintId, PROPERTY_KEY);
        ResponseStatusCodeMatcher.assertNoContent(deteleResponse);

        final Response<AbstractPropertyClient.EntityProperty> getResponse = sprintPropertyClient.get(sprintId, PROPERTY_KEY);
        ResponseStatusCodeMatcher.assertNotFound(getResponse);
    }

    @Test
    public void updatingPropertyResultsIn200() {
        Assert.assertThat(sprintPropertyClient.getKeys(sprintId).body.keys, Matchers.empty());
        final Response<Void> putResponse = sprintPropertyClient.put(sprintId, PROPERTY_KEY, ENTITY_PROPERTY);
        ResponseStatusCodeMatcher.assertCreated(putResponse);
        // Same key and value a second time; the expected code changes from 201 to 200 because the
        // key now exists.
        final Response<Void> secondPutResponse = sprintPropertyClient.put(sprintId, PROPERTY_KEY, ENTITY_PROPERTY);
        ResponseStatusCodeMatcher.assertOk(secondPutResponse);
    }

    @Test
    public void gettingAllKeys() {
        Assert.assertThat(sprintPropertyClient.getKeys(sprintId).body.keys, Matchers.empty());
        sprintPropertyClient.put(sprintId, PROPERTY_KEY, ENTITY_PROPERTY);
        // hasItem passes when any listed key matches, so extra keys would not fail this check.
        Assert.assertThat(sprintPropertyClient.getKeys(sprintId).body.keys, Matchers.hasItem(EntityPropertyMatchers.propertyKey(PROPERTY_KEY)));
    }

    @Test
    public void forbiddenForUserWithoutPermissions() {
        Assert.assertThat(sprintPropertyClient.getKeys(sprintId).body.keys, Matchers.empty());
        // The double cast through Object lets the result of loginAs be used as a
        // SprintPropertyClient; a put made as user "test" must be refused with 403.
        Response<Void> putResponse = ((SprintPropertyClient) (Object) sprintPropertyClient.loginAs("test")).put(sprintId, PROPERTY_KEY, ENTITY_PROPERTY);
        ResponseStatusCodeMatcher.assertForbidden(putResponse);
    }

    @Test
    public void notFoundWhenSprintRemoved() {
        // This local boardId shadows the inherited field. It takes the first board of type "scrum"
        // among the boards returned for PageQueryParams.all(), and get() throws
        // NoSuchElementException if there is none.
        Long boardId = ((BoardJson) ((PageJson) boardClient.getBoards(PageQueryParams.all()).body).getValues().stream()
                .filter(b -> ((BoardJson) b).getType().equals("scrum"))
                .findFirst()
                .get())
                .getId();
        // Uses the two-argument overload, with no state or issues, unlike the sprint from setUp.
        final SprintJson futureSprint = sprintClient.createSprint("future-sprint", boardId);

        Assert.assertThat(sprintPropertyClient.getKeys(futureSprint.getId()).body.keys, Matchers.empty());
        final Response<Void> putResponse = sprintPropertyClient.put(futureSprint.getId(), PROPERTY_KEY, ENTITY_PROPERTY);
        ResponseStatusCodeMatcher.assertCreated(putResponse);

        // Deleting the sprint must answer 204; afterwards even listing keys must return 404 rather
        // than an empty list.
        ResponseStatusCodeMatcher.assertNoContent(sprintClient.deleteSprint(futureSprint.getId()));

        ResponseStatusCodeMatcher.assertNotFound(sprintPropertyClient.getKeys(futureSprint.getId()));
    }


}
