/*
 * Checks the swimlane REST endpoints on the board from the restored data set: reading one
 * swimlane, partial update, creation, deletion and reordering. Counts and order are read back
 * through the board's configuration edit model rather than the swimlane client, so each change is
 * confirmed through a second endpoint. Both clients are built fresh in prepare before each test.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.SwimlaneClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.MoveModel;
import com.atlassian.functest.greenhopper.rest.internal.model.Swimlane;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test class for Swimlane Resource
 */
@Restore ("test-data.zip")
public class SwimlaneResourceTest extends AbstractGreenHopperRestTest
{
    private SwimlaneClient swimlaneClient;
    private RapidViewConfigClient rapidViewConfigClient;

    @Override
    @Before
    public void prepare()
    {
        // This method overrides the base setup, so the parent's version runs only through this
        // call.
        super.prepare();
        swimlaneClient = new SwimlaneClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
    }

    @Test
    public void testGetSwimlane() throws Exception
    {
        // Swimlane 1 is expected to exist on this board in the restored data.
        Swimlane swimlane = swimlaneClient.getSwimlane(DefaultDataSet.RapidViews.ALL.id, 1L).body;
        Assert.assertThat(swimlane, CoreMatchers.notNullValue());

        Assert.assertEquals(new Long(1L), swimlane.id);

        // 99999 is used as an id with no swimlane, and the not-found response must still carry an
        // entity.
        Response<Swimlane> swimlaneResponse = swimlaneClient.getSwimlane(DefaultDataSet.RapidViews.ALL.id, 99999l);
        ResponseStatusCodeMatcher.assertNotFound(swimlaneResponse);
        Assert.assertThat(swimlaneResponse.entity, CoreMatchers.notNullValue());
    }

    @Test
    public void testPutSwimlane() throws Exception
    {
        Swimlane originalSwimlane = swimlaneClient.getSwimlane(DefaultDataSet.RapidViews.ALL.id, 1L).body;

        // Only id and name are set. The asserts below require the unset description and query to
        // keep their stored values rather than be cleared.
        Swimlane model = new Swimlane().id(1L).name("Anthony");
        Swimlane result = swimlaneClient.putSwimlane(DefaultDataSet.RapidViews.ALL.id, 1L, model).body;

        Assert.assertEquals("Anthony", result.name);
        Assert.assertEquals(originalSwimlane.description, result.description);
        Assert.assertEquals(originalSwimlane.query, result.query);
    }

    @Test
    public void testPostSwimlane() throws Exception
    {
        List<Swimlane> originalSwimlanes = getSwimlanesForRapidView(DefaultDataSet.RapidViews.ALL.id);
        int numberOfOriginalSwimlanes = originalSwimlanes.size();

        Swimlane model = new Swimlane().name("Charlie").description("Belongs to Charlie").query("summary ~ 'charlie'");
        Swimlane result = swimlaneClient.postSwimlane(DefaultDataSet.RapidViews.ALL.id, model).body;

        Assert.assertThat(result.id, CoreMatchers.notNullValue());
        Assert.assertEquals("Charlie", result.name);
        Assert.assertEquals("Belongs to Charlie", result.description);
        Assert.assertEquals("summary ~ 'charlie'", result.query);
        // A newly created swimlane must not be marked as the default.
        Assert.assertFalse(result.isDefault);

        List<Swimlane> newSwimlanes = getSwimlanesForRapidView(DefaultDataSet.RapidViews.ALL.id);

        Assert.assertEquals(1 + numberOfOriginalSwimlanes, newSwimlanes.size());
    }

    @Test
    public void testDeleteSwimlane() throws Exception
    {
        List<Swimlane> originalSwimlanes = getSwimlanesForRapidView(DefaultDataSet.RapidViews.ALL.id);
        int numberOfOriginalSwimlanes = originalSwimlanes.size();

        // Deletes swimlane 1 from the restored data. Deleting the same id again below is expected
        // to be rejected as a bad request, not reported as not found.
        Response response = swimlaneClient.deleteSwimlane(DefaultDataSet.RapidViews.ALL.id, 1L);

        ResponseStatusCodeMatcher.assertNoContent(response);

        List<Swimlane> newSwimlanes = getSwimlanesForRapidView(DefaultDataSet.RapidViews.ALL.id);
        Assert.assertEquals(numberOfOriginalSwimlanes - 1, newSwimlanes.size());

        response = swimlaneClient.deleteSwimlane(DefaultDataSet.RapidViews.ALL.id, 1L);
        ResponseStatusCodeMatcher.assertBadRequest(response);
    }

    @Test
    public void testMoveSwimlane() throws Exception
    {
        // Three extra swimlanes make the count check below pass and ensure every index used later
        // exists.
        for (int i = 1; i <= 3; i++)
        {
            Swimlane model = new Swimlane().name("New Swimlane " + i).description("Belongs to Charlie").query("text ~ '" + i + "'");
            swimlaneClient.postSwimlane(DefaultDataSet.RapidViews.ALL.id, model);
        }

        List<Swimlane> existingSwimlanes = getSwimlanesForRapidView(DefaultDataSet.RapidViews.ALL.id);
        Assert.assertTrue(existingSwimlanes.size() > 3);

        // firstId is the last swimlane and secondId the one before it, while secondLastId, despite
        // its name, is the swimlane at index 1.
        Long firstId = existingSwimlanes.get(existingSwimlanes.size() - 1).id;
        Long secondId = existingSwimlanes.get(existingSwimlanes.size() - 2).id;

        Long secondLastId = existingSwimlanes.get(1).id;

        // The move target is given as the self URI of the last swimlane.
        MoveModel moveModel = new MoveModel(swimlaneClient.selfUri(DefaultDataSet.RapidViews.ALL.id, firstId));

        // Moves the swimlane at index 1 relative to the last one: with A,B,...,Y,Z the list
        // becomes A,...,Y,B,Z, so B sits just before Z.
        Response response = swimlaneClient.postMoveSwimlane(DefaultDataSet.RapidViews.ALL.id, secondLastId, moveModel);
        ResponseStatusCodeMatcher.assertNoContent(response);

        List<Swimlane> newSwimlanes = getSwimlanesForRapidView(DefaultDataSet.RapidViews.ALL.id);
        // A move leaves the count unchanged, so the old size still indexes the new list. Taking B
        // out shifts Y down from size-2 to size-3.
        Assert.assertEquals(firstId, newSwimlanes.get(existingSwimlanes.size() - 1).id);
        Assert.assertEquals(secondLastId, newSwimlanes.get(existingSwimlanes.size() - 2).id);
        Assert.assertEquals(secondId, newSwimlanes.get(existingSwimlanes.size() - 3).id);
    }

    // Returns the swimlanes in board order from the configuration edit model. The response status
    // is not checked before the body is used.
    private List<Swimlane> getSwimlanesForRapidView(final long rapidViewId)
    {
        Response<RapidViewEditModel> configResult = rapidViewConfigClient.getEditModel(rapidViewId);
        return (configResult.body).swimlanesConfig.swimlanes;
    }
}
