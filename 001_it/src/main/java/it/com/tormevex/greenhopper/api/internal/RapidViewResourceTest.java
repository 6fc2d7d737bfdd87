/*
 * Integration tests that drive the board REST endpoints through client objects against a server
 * restored from a data archive, checking status codes and a few body fields. Before each test,
 * prepare builds fresh clients from the environment data set up by the superclass, so both clients
 * talk to the same server. The create tests send requests that gain one field at a time and expect
 * a bad request until the final call succeeds. Later tests create a board and then read its edit
 * model by the returned id to check default settings. A helper at the end holds the expected
 * default working-days settings.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.AllRapidViewsModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.DeleteViewResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.functest.greenhopper.rest.internal.model.board.workingdays.WorkingDaysConfigModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewCreateModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Runs against the data restored from this archive; the fixed ids used below, such as the default
 * data set's ALL board and the filter and project ids, depend on it.
 */
@Restore ("test-data.zip")
public class RapidViewResourceTest extends AbstractGreenHopperRestTest
{
    // Both clients are rebuilt in prepare before every test and are null until then.
    private RapidViewClient rapidViewClient;
    private RapidViewConfigClient rapidViewConfigClient;

    @Override
    @Before
    public void prepare()
    {
        // Superclass setup runs first, and the clients below are then built from its environment
        // data.
        super.prepare();

        rapidViewClient = new RapidViewClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
    }

    @Test
    public void testCreateViewAdvanced() throws Exception
    {
        // An empty request sets no name, filter or methodology, so the server must reject it.
        CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest();

        Response<CreateResponse> result = rapidViewClient.postCreateViewAdvanced(createAdvancedRequest);
        assertBadRequest(result);

        // A filter without a name is still rejected.
        createAdvancedRequest = new CreateAdvancedRequest().filterId(10000L);
        result = rapidViewClient.postCreateViewAdvanced(createAdvancedRequest);
        assertBadRequest(result);

        // A name with filter id 9 and no methodology is still rejected.
        createAdvancedRequest = new CreateAdvancedRequest().name("Johns View").filterId(9L);
        result = rapidViewClient.postCreateViewAdvanced(createAdvancedRequest);
        assertBadRequest(result);

        // A name and filter id 10000 without a methodology is rejected too, so methodology is
        // required for this endpoint.
        createAdvancedRequest = new CreateAdvancedRequest().name("Johns View").filterId(10000L);
        result = rapidViewClient.postCreateViewAdvanced(createAdvancedRequest);
        assertBadRequest(result);

        // The call succeeds only once name, filter and methodology are all set, and the response
        // echoes the requested name.
        createAdvancedRequest = new CreateAdvancedRequest().name("Johns View").filterId(10000L).methodology("kanban");
        result = rapidViewClient.postCreateViewAdvanced(createAdvancedRequest);
        assertOk(result);
        assertEquals("Johns View", result.body.name);
    }


    @Test
    public void testCreateViewPresets() throws Exception
    {
        // Follows the same progression as the advanced endpoint, but a project id takes the
        // filter's place, a preset takes the methodology's place, and ids are sent as strings.
        CreatePresetsRequest createPresetsRequest = new CreatePresetsRequest();

        Response<CreateResponse> result = rapidViewClient.postCreateViewPresets(createPresetsRequest);
        assertBadRequest(result);

        createPresetsRequest = new CreatePresetsRequest().projectId("10000");
        result = rapidViewClient.postCreateViewPresets(createPresetsRequest);
        assertBadRequest(result);

        createPresetsRequest = new CreatePresetsRequest().name("Johns View").projectId("9");
        result = rapidViewClient.postCreateViewPresets(createPresetsRequest);
        assertBadRequest(result);

        createPresetsRequest = new CreatePresetsRequest().name("Johns View").projectId("10000");
        result = rapidViewClient.postCreateViewPresets(createPresetsRequest);
        assertBadRequest(result);

        createPresetsRequest = new CreatePresetsRequest().name("Johns View").projectId("10000").preset("kanban");
        result = rapidViewClient.postCreateViewPresets(createPresetsRequest);
        assertOk(result);
        assertEquals("Johns View", result.body.name);
    }

    @Test
    public void testGetView() throws Exception
    {
        // The default data set's ALL board exists and returns OK, while id 99999 is absent from
        // the restored data and gives not found.
        Response<RapidView>  result = rapidViewClient.getView(DefaultDataSet.RapidViews.ALL.id);
        assertOk(result);

        result = rapidViewClient.getView(99999L);
        assertNotFound(result);
    }

    @Test
    public void testGetAllViews() throws Exception
    {
        Response<AllRapidViewsModel>  result = rapidViewClient.getAllViews();
        assertOk(result);
    }

    @Test
    public void testDeleteView() throws Exception
    {
        // Deleting the seeded board succeeds and an absent id gives not found; the test then
        // deletes a board created at run time, using the id from the create response.
        Response<DeleteViewResponse> deleteViewResponseResponse = rapidViewClient.deleteView(DefaultDataSet.RapidViews.ALL.id);
        assertOk(deleteViewResponseResponse);

        deleteViewResponseResponse = rapidViewClient.deleteView(9999L);
        assertNotFound(deleteViewResponseResponse);

        CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest().name("Johns View").filterId(10000L).methodology("kanban");
        Response<CreateResponse> response = rapidViewClient.postCreateViewAdvanced(createAdvancedRequest);
        assertOk(response);
        deleteViewResponseResponse = rapidViewClient.deleteView(response.body.id);
        assertOk(deleteViewResponseResponse);
    }

    @Test
    public void testPutCopyView()
    {
        // Copying an existing board returns the new board, whose id is compared with the source
        // board's id.
        Response<RapidView> viewResponse = rapidViewClient.putCopyView(DefaultDataSet.RapidViews.ALL.id);
        assertOk(viewResponse);

        Assert.assertNotSame(DefaultDataSet.RapidViews.ALL.id, viewResponse.body.id);

        // Copying an id that does not exist gives not found.
        viewResponse = rapidViewClient.putCopyView(9999L);
        assertNotFound(viewResponse);
    }

    @Test
    public void testGetCreateModel() throws Exception
    {
        // The create model for the logged-in user reports that saved filters can be seen.
        Response<RapidViewCreateModel> createModel = rapidViewClient.getCreateModel();
        assertOk(createModel);
        assertTrue(createModel.body.canSeeSavedFilters);
    }

    @Test
    public void testDefaultConfigurationKanbanWithJira70() throws Exception
    {
        // Creates a kanban board, then fetches its edit model by the new id and expects standard
        // working days, card colour strategy "none" and days-in-column turned off.
        final CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest().name(
                "Johns View - Kanban").filterId(10000L).methodology("kanban");
        Response<CreateResponse> response = rapidViewClient.postCreateViewAdvanced(createAdvancedRequest);
        assertOk(response);

        Response<RapidViewEditModel> editModelResponse = rapidViewConfigClient.getEditModel(response.body.id);
        assertOk(editModelResponse);

        RapidViewEditModel model = editModelResponse.body;
        assertDefaultWorkingDaysConfig(model.workingDaysConfig);
        assertEquals("none", model.cardColorConfig.cardColorStrategy);
        assertThat(model.showDaysInColumn, is(false));
    }

    @Test
    public void testDefaultConfigurationScrumWithJira70() throws Exception
    {
        // Makes the same checks for a scrum board, so both methodologies are expected to start
        // with identical defaults.
        final CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest().name("Johns View - Scrum").filterId(10000L)
                .methodology("scrum");
        Response<CreateResponse> response = rapidViewClient.postCreateViewAdvanced(createAdvancedRequest);
        assertOk(response);

        Response<RapidViewEditModel> editModelResponse = rapidViewConfigClient.getEditModel(response.body.id);
        assertOk(editModelResponse);

        RapidViewEditModel model = editModelResponse.body;
        assertDefaultWorkingDaysConfig(model.workingDaysConfig);
        assertEquals("none", model.cardColorConfig.cardColorStrategy);
        assertThat(model.showDaysInColumn, is(false));
    }

    private void assertDefaultColorStrategy(RapidViewEditModel.CardColorConfig config)
    {
        assertEquals("issuetype", config.cardColorStrategy);
    }

    // Both methodology tests share these expectations: Monday to Friday are working days, the
    // weekend is not, the time zone id is the literal "defaultTimeZoneId", and the
    // non-working-days list is empty.
    private void assertDefaultWorkingDaysConfig(final WorkingDaysConfigModel workingDaysConfig)
    {
        assertTrue(workingDaysConfig.weekDays.monday);
        assertTrue(workingDaysConfig.weekDays.tuesday);
        assertTrue(workingDaysConfig.weekDays.wednesday);
        assertTrue(workingDaysConfig.weekDays.thursday);
        assertTrue(workingDaysConfig.weekDays.friday);
        assertFalse(workingDaysConfig.weekDays.saturday);
        assertFalse(workingDaysConfig.weekDays.sunday);
        assertEquals("defaultTimeZoneId", workingDaysConfig.timeZoneEditModel.currentTimeZoneId);
        assertTrue(workingDaysConfig.nonWorkingDays.isEmpty());
    }
}
