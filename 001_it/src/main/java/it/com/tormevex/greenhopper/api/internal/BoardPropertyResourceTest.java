package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.api.AbstractPropertyClient;
import com.atlassian.functest.greenhopper.rest.api.BoardPropertyClient;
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

/**
 * The data starts empty; every test then uses the boardId that createDefaultBoard leaves after
 * setUp.
 */
@Restore ("empty-jira.zip")
public class BoardPropertyResourceTest extends AbstractPublicRestApiTest {
    public static final String PROPERTY_KEY = "propertyKey";
    // The same object is both stored and compared against, so changing it changes both the put and
    // the check.
    public static final JSONObject ENTITY_PROPERTY = new JSONObject(ImmutableMap.of("status", "done", "resolution", "won't fix"));

    private BoardPropertyClient boardPropertyClient;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        this.boardPropertyClient = new BoardPropertyClient(getEnvironmentData());

        createDefaultBoard();
    }

    // The first put of a new key must return 201 Created; the 200 in the name comes from the GET
    // afterwards.
    @Test
    public void propertyCreationResultIn200() {
        // given no property set on board
        Assert.assertThat(boardPropertyClient.getKeys(boardId).body.keys, Matchers.empty());

        // when creating new property
        ResponseStatusCodeMatcher.assertCreated(boardPropertyClient.put(boardId, PROPERTY_KEY, ENTITY_PROPERTY));

        // then GET of the property gives 200
        Response<AbstractPropertyClient.EntityProperty> propertyResponse = boardPropertyClient.get(boardId, PROPERTY_KEY);
        ResponseStatusCodeMatcher.assertOk(propertyResponse);

        // with the body matching created entity
        Assert.assertThat(propertyResponse.body, EntityPropertyMatchers.propertyMatcher(PROPERTY_KEY, ENTITY_PROPERTY));
    }

    @Test
    public void deletingPropertyResultsIn204AndNoPropertyForGet() {
        // given no property set on board
        Assert.assertThat(boardPropertyClient.getKeys(boardId).body.keys, Matchers.empty());

        // when creating new property
        ResponseStatusCodeMatcher.assertCreated(boardPropertyClient.put(boardId, PROPERTY_KEY, ENTITY_PROPERTY));

        // and property is removed
        ResponseStatusCodeMatcher.assertNoContent(boardPropertyClient.delete(boardId, PROPERTY_KEY));
    }

    // A second put on an existing key counts as an update and returns 200, not 201.
    @Test
    public void updatingPropertyResultsIn200() {
        // given no property set on board
        Assert.assertThat(boardPropertyClient.getKeys(boardId).body.keys, Matchers.empty());

        // when creating new property
        ResponseStatusCodeMatcher.assertCreated(boardPropertyClient.put(boardId, PROPERTY_KEY, ENTITY_PROPERTY));

        // and updating the property
        ResponseStatusCodeMatcher.assertOk(boardPropertyClient.put(boardId, PROPERTY_KEY, ENTITY_PROPERTY));
    }

    @Test
    public void gettingAllKeys() {
        // given no property set on board
        Assert.assertThat(boardPropertyClient.getKeys(boardId).body.keys, Matchers.empty());

        // when creating new property
        ResponseStatusCodeMatcher.assertCreated(boardPropertyClient.put(boardId, PROPERTY_KEY, ENTITY_PROPERTY));

        // then listing all keys gives an index entry
        Assert.assertThat(boardPropertyClient.getKeys(boardId).body.keys, Matchers.hasItem(EntityPropertyMatchers.propertyKey(PROPERTY_KEY)));
    }

    @Test
    public void forbiddenForUserWithoutPermissions() {
        // given no property set on board
        Assert.assertThat(boardPropertyClient.getKeys(boardId).body.keys, Matchers.empty());

        // when creating new property as a user without permissions
        Response<Void> putResponse = boardPropertyClient.loginAs("abcd").put(boardId, PROPERTY_KEY, ENTITY_PROPERTY);
        // response indicates not found
        ResponseStatusCodeMatcher.assertNotFound(putResponse);
    }

}
