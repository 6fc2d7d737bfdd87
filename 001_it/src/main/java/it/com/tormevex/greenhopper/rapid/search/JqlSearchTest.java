/*
 * Integration tests for sprint and epic JQL on boards. Each test sets up its own board, sprints or
 * epic links through the GreenHopper REST clients, then checks either the JQL autocomplete
 * suggestions or the total hit count of a JQL search. The sprint tests create sprints, rank issues
 * into them, and may start or complete one; they then check that the matching sprint function
 * counts the expected issues. All clients are rebuilt in before(). Within each test the order is
 * fixed: set up, rank issues, change the sprint state, then query, because each query reads the
 * state the earlier calls left on the server.
 */
package it.com.tormevex.greenhopper.rapid.search;

import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.EpicClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintRankClient;
import com.atlassian.functest.greenhopper.rest.internal.client.StartSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintRankRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintRequest;
import com.atlassian.greenhopper.dataset.DefaultDataSet.Projects;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.JqlAutocompleteClient;
import com.atlassian.jira.testkit.client.restclient.JqlAutocompleteResult;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.google.common.collect.Lists.newArrayList;
import static java.lang.String.format;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

/**
 * Tests the Search and Autocompletion for JQL queries verifying scenarios specific to RapidBoards
 *
 */
@Restore ("test-data.zip")
public class JqlSearchTest extends AbstractGreenHopperRestTest
{
    // The six GreenHopper clients change board, sprint and epic state. The last two, search and
    // autocomplete, read the results back and are the only ones logged in explicitly.
    private EpicClient epicClient;
    private SprintClient sprintClient;
    private RapidViewClient rapidViewClient;
    private SprintRankClient sprintRankClient;
    private StartSprintClient startSprintClient;
    private CompleteSprintClient completeSprintClient;
    private SearchClient searchClient;
    private JqlAutocompleteClient jqlAutocompleteClient;

    @Before
    public void before()
    {
        epicClient = new EpicClient(getEnvironmentData());
        sprintClient = new SprintClient(getEnvironmentData());
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        sprintRankClient = new SprintRankClient(getEnvironmentData());
        startSprintClient = new StartSprintClient(getEnvironmentData());
        completeSprintClient = new CompleteSprintClient(getEnvironmentData());
        // Only the read-side clients are logged in, using getUserName(). Because before() calls
        // that method, a subclass that overrides it runs every search and suggestion as that user.
        searchClient = new SearchClient(getEnvironmentData()).loginAs(getUserName());
        jqlAutocompleteClient = new JqlAutocompleteClient(getEnvironmentData()).loginAs(getUserName());
    }

    protected String getUserName()
    {
        return "admin";
    }

    /**
     * Tests that epic link autocomplete returns the correct suggestions
     */
    @Test
    public void testEpicLinkJql()
    {
        // Both issues are linked to the same epic before any suggestion is read. The test then
        // expects two suggestions for an empty query and exactly one once the query is narrowed to
        // the key FULL-14.
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-1");
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-7");

        List<JqlAutocompleteResult> suggestions = getSuggestions("Epic Link", "");
        assertThat("Should see two autocomplete suggestions", suggestions.size(), is(2));

        suggestions = getSuggestions("Epic Link", "FULL-14");
        assertThat("Should see one autocomplete suggestion", suggestions.size(), is(1));

        // The expected display text puts the typed key in bold tags after the epic name, and the
        // value is the bare key. hasItem compares this built result with each suggestion, so both
        // fields must match.
        final JqlAutocompleteResult expected = expectedResult(format("%s - (<b>%s</b>)", "Big Ass Epic", "FULL-14"), "FULL-14");
        assertThat(suggestions, hasItem(expected));
    }

    /**
     * Tests that sprint autocomplete returns the correct suggestions
     */
    @Test
    public void testSprintSearchJql()
    {
        // A scrum preset board on the FULL project gives the sprint a board to belong to;
        // createSprint needs the id from the create response.
        CreatePresetsRequest request = new CreatePresetsRequest()
            .name("Test Board")
            .preset("scrum")
            .projectId(Projects.FULL_PROJECT_ID.toString());

        Response<CreateResponse> response = rapidViewClient.postCreateViewPresets(request);
        Long boardId = assertOk(response).id;

        SprintModel sprintModel = assertOk(sprintClient.createSprint(boardId));
        Long sprintId = sprintModel.id;
        String sprintName = sprintModel.name;

        // Ranking FULL-1 and FULL-2 into the sprint is what puts issues in it, and the final
        // search expects exactly these two hits.
        SprintRankRequest sprintRankRequest = new SprintRankRequest();
        sprintRankRequest.sprintId = sprintId;
        sprintRankRequest.idOrKeys.addAll(newArrayList("FULL-1", "FULL-2"));
        assertOk(sprintRankClient.updateSprintAndRank(sprintRankRequest));

        List<JqlAutocompleteResult> suggestions = getSuggestions("Sprint", "S");
        assertThat("Should see one autocomplete suggestion", suggestions.size(), is(1));
        // The expected suggestion bolds the typed prefix, so the first capital S in the sprint
        // name is wrapped. For a sprint named Sprint 1 with id 5, the expected display is
        // <b>S</b>print 1 (5) and the value is 5. replaceFirst is case-sensitive, so a name
        // without a capital S stays unbolded.
        String boldedSprintName = sprintName.replaceFirst("S", "<b>S</b>");
        assertThat(suggestions, hasItem(expectedResult(format("%s (%d)", boldedSprintName, sprintId), sprintId.toString())));

        assertJqlResultCount("Sprint=" + sprintId, 2);
    }

    /**
     * Tests that sprint function 'futureSprints()' returns the correct issues
     */
    @Test
    public void testFutureSprintsJql()
    {
        CreatePresetsRequest request = new CreatePresetsRequest()
                .name("Test Board")
                .preset("scrum")
                .projectId(Projects.FULL_PROJECT_ID.toString());

        Response<CreateResponse> response = rapidViewClient.postCreateViewPresets(request);
        Long boardId = assertOk(response).id;

        Response<SprintModel> sprintOneResponse = sprintClient.createSprint(boardId);
        Long sprintOneId = assertOk(sprintOneResponse).id;

        Response<SprintModel> sprintTwoResponse = sprintClient.createSprint(boardId);
        Long sprintTwoId = assertOk(sprintTwoResponse).id;

        SprintRankRequest sprintOneRankRequest = new SprintRankRequest();
        sprintOneRankRequest.sprintId = sprintOneId;
        sprintOneRankRequest.idOrKeys.addAll(newArrayList("FULL-1", "FULL-2"));
        assertOk(sprintRankClient.updateSprintAndRank(sprintOneRankRequest));

        SprintRankRequest sprintTwoRankRequest = new SprintRankRequest();
        sprintTwoRankRequest.sprintId = sprintTwoId;
        sprintTwoRankRequest.idOrKeys.addAll(newArrayList("FULL-3", "FULL-4"));
        assertOk(sprintRankClient.updateSprintAndRank(sprintTwoRankRequest));

        // Neither sprint has been started, so the test expects both to count as future sprints:
        // two issues each gives 4.
        assertJqlResultCount("Sprint in futureSprints()", 4);
    }

    /**
     * Tests that sprint function 'openSprints()' returns the correct issues
     */
    @Test
    public void testOpenSprintsJql()
    {
        CreatePresetsRequest request = new CreatePresetsRequest()
                .name("Test Board")
                .preset("scrum")
                .projectId(Projects.FULL_PROJECT_ID.toString());

        Response<CreateResponse> response = rapidViewClient.postCreateViewPresets(request);
        Long boardId = assertOk(response).id;

        Response<SprintModel> sprintOneResponse = sprintClient.createSprint(boardId);
        assertOk(sprintOneResponse);
        Long sprintOneId = sprintOneResponse.body.id;
        String sprintOneName = sprintOneResponse.body.name;

        Response<SprintModel> sprintTwoResponse = sprintClient.createSprint(boardId);
        assertOk(sprintTwoResponse);
        Long sprintTwoId = sprintTwoResponse.body.id;

        SprintRankRequest sprintOneRankRequest = new SprintRankRequest();
        sprintOneRankRequest.sprintId = sprintOneId;
        sprintOneRankRequest.idOrKeys.addAll(newArrayList("FULL-1", "FULL-2"));
        assertOk(sprintRankClient.updateSprintAndRank(sprintOneRankRequest));

        SprintRankRequest sprintTwoRankRequest = new SprintRankRequest();
        sprintTwoRankRequest.sprintId = sprintTwoId;
        sprintTwoRankRequest.idOrKeys.addAll(newArrayList("FULL-3", "FULL-4"));
        assertOk(sprintRankClient.updateSprintAndRank(sprintTwoRankRequest));

        // Only sprint one is started. Its id, board and name come from the earlier create calls,
        // and the start and end dates are fixed strings.
        StartSprintRequest startSprintRequest = new StartSprintRequest();
        startSprintRequest.sprintId = sprintOneId;
        startSprintRequest.rapidViewId = boardId;
        startSprintRequest.startDate = "21/Jun/13 3:12 PM";
        startSprintRequest.endDate = "05/Jul/13 3:12 PM";
        startSprintRequest.name = sprintOneName;
        Response<SprintModel> sprintModelResponse = startSprintClient.startSprint(startSprintRequest);
        assertOk(sprintModelResponse);

        // With sprint one started and sprint two untouched, only FULL-1 and FULL-2 are expected to
        // match, giving 2.
        assertJqlResultCount("Sprint in openSprints()", 2);
    }

    /**
     * Tests that sprint function 'closedSprints()' returns the correct issues
     */
    @Test
    public void testClosedSprintsJql()
    {
        CreatePresetsRequest request = new CreatePresetsRequest()
                .name("Test Board")
                .preset("scrum")
                .projectId(Projects.FULL_PROJECT_ID.toString());

        Response<CreateResponse> response = rapidViewClient.postCreateViewPresets(request);
        Long boardId = assertOk(response).id;

        Response<SprintModel> sprintOneResponse = sprintClient.createSprint(boardId);
        assertOk(sprintOneResponse);
        Long sprintOneId = sprintOneResponse.body.id;
        String sprintOneName = sprintOneResponse.body.name;

        Response<SprintModel> sprintTwoResponse = sprintClient.createSprint(boardId);
        assertOk(sprintTwoResponse);
        Long sprintTwoId = sprintTwoResponse.body.id;

        SprintRankRequest sprintOneRankRequest = new SprintRankRequest();
        sprintOneRankRequest.sprintId = sprintOneId;
        sprintOneRankRequest.idOrKeys.addAll(newArrayList("FULL-1", "FULL-2"));
        assertOk(sprintRankClient.updateSprintAndRank(sprintOneRankRequest));

        SprintRankRequest sprintTwoRankRequest = new SprintRankRequest();
        sprintTwoRankRequest.sprintId = sprintTwoId;
        sprintTwoRankRequest.idOrKeys.addAll(newArrayList("FULL-3", "FULL-4"));
        assertOk(sprintRankClient.updateSprintAndRank(sprintTwoRankRequest));

        StartSprintRequest startSprintRequest = new StartSprintRequest();
        startSprintRequest.sprintId = sprintOneId;
        startSprintRequest.rapidViewId = boardId;
        startSprintRequest.startDate = "21/Jun/13 3:12 PM";
        startSprintRequest.endDate = "05/Jul/13 3:12 PM";
        startSprintRequest.name = sprintOneName;
        assertOk(startSprintClient.startSprint(startSprintRequest));

        // Sprint one is started before it is completed, so it passes through the open state to the
        // closed state.
        assertOk(completeSprintClient.postCompleteSprint(sprintOneId, boardId));

        // Only the completed sprint one should count as closed, so FULL-1 and FULL-2 give 2;
        // sprint two is never started.
        assertJqlResultCount("Sprint in closedSprints()", 2);
    }

    // Returns the result list of one autocomplete call for a field name and the text typed so far.
    private List<JqlAutocompleteResult> getSuggestions(String fieldName, String fieldValue)
    {
        return jqlAutocompleteClient.getAutocomplete(fieldName, fieldValue).results;
    }

    // Builds a suggestion with only its display name and value set, for use as the hasItem target;
    // any other fields keep their defaults.
    private static JqlAutocompleteResult expectedResult(String displayName, String value)
    {
        JqlAutocompleteResult expected = new JqlAutocompleteResult();
        expected.displayName = displayName;
        expected.value = value;
        return expected;
    }

    // Runs the query as the logged-in user and compares only the total hit count, not which issues
    // matched.
    private void assertJqlResultCount(String jql, Integer expectedCount)
    {
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));
        Integer actualResults = searchResults.total;
        assertThat(actualResults, is(expectedCount));
    }
}
