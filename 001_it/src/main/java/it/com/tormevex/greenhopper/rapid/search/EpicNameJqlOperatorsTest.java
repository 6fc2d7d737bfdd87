/*
 * Checks which JQL operators the Epic Name field supports and how many issues each query returns.
 * A one-time setup creates a scrum project with sample data, then five epics whose names the
 * queries target. The free-text operators ~ and !~ match words inside names, = matches whole
 * names, and the ordering operators must be rejected with a bad request. Each query runs as admin
 * through the search REST endpoint, and its total is compared to the expected count.
 */
package it.com.tormevex.greenhopper.rapid.search;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

@RestoreOnce(value = "test-data.zip")
public class EpicNameJqlOperatorsTest extends AbstractGreenHopperRestTest
{
    private static WelcomeClient welcomeClient;
    private static SearchClient searchClient;
    private static ClientUtils clientUtils;
    private static CreatedProjectAndBoard projectAndBoard;

    @BeforeClass
    public static void setUp()
    {
        welcomeClient = new WelcomeClient(getEnvironmentData());
        searchClient = new SearchClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        // The project is built with a fixed key and scrum preset, and the created project and
        // board are kept so that createEpic can read the project key.
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("EPICS")
                .withProjectName("Epics Project")
                .withPreset("scrum")
                .withLead("admin")
                .withSampleData(true)
                .build();
        Response<CreatedProjectAndBoard> response = welcomeClient.putCreateProject(request);
        projectAndBoard = response.body;

        createEpic("Agile Epic One", "bla bla bla");
        createEpic("Agile Epic Two", "bla bla bla");
        createEpic("Agile Epic Three", "bla bla bla");
        // The only epic name with a non-ASCII character, used to check that such characters match
        // in both free-text and exact searches.
        createEpic("Agile Epic \u03BC", "bla bla bla");
        // A one-word name with no shared word, so it is left out by every "agile" query and is the
        // only match for an exact search on "No".
        createEpic("No", "bla bla bla");
    }

    private static void createEpic(String epicName , String summary)
    {
        // Sets the epic name through the custom field id from the default data set; the summary
        // plays no part in the queries below.
        clientUtils.createEpic(projectAndBoard.project.key,
                summary,
                DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID,
                epicName);
    }

    @Test
    public void testEpicNameFreeTextSearch()
    {
        // Four names contain the word Agile, so the expected count is 4; "No" is the fifth epic
        // and is left out.
        assertJqlResultCount("Project = Epics AND 'Epic Name' ~ agile", 4);
        assertJqlResultCount("Project = Epics AND 'Epic Name' ~ \u03BC", 1);
        // "agiles" is expected to match the same four epics as "agile", although no name contains
        // that exact word.
        assertJqlResultCount("Project = Epics AND 'Epic Name' ~ agiles", 4);

        assertJqlResultCount("Project = Epics AND 'Epic Name' ~ 'Epic One'", 1);
        assertJqlResultCount("Project = Epics AND 'Epic Name' ~ 'Agile Epic'", 4);
        assertJqlResultCount("Project = Epics AND 'Epic Name' ~ 'Agile Epic \u03BC'", 1);
        // Names with Epic but without One are Two, Three and the non-ASCII one, so 3.
        assertJqlResultCount("Project = Epics AND 'Epic Name' ~ '+Epic -One'", 3);

        // Negating the non-ASCII match leaves the other four epics.
        assertJqlResultCount("Project = Epics AND 'Epic Name' !~ \u03BC", 4);
        assertJqlResultCount("Project = Epics AND 'Epic Name' !~ 'Agile Epic \u03BC'", 4);
    }

    @Test
    public void testEpicNameExactTextSearch()
    {
        // An exact match compares the whole name, so a single word from a longer name returns 0;
        // only a full name such as "No" or the full non-ASCII name gives 1.
        assertJqlResultCount("Project = Epics AND 'Epic Name' = agile", 0);
        assertJqlResultCount("Project = Epics AND 'Epic Name' = agiles", 0);
        assertJqlResultCount("Project = Epics AND 'Epic Name' = \u03BC", 0);
        assertJqlResultCount("Project = Epics AND 'Epic Name' = No", 1);
        assertJqlResultCount("Project = Epics AND 'Epic Name' = 'Agile Epic \u03BC'", 1);
    }

    @Test
    public void testEpicNameUnsupportedOperatorsSearch()
    {
        // Ordering comparisons are expected to be rejected as a bad request instead of returning
        // results.
        assertJqlOperatorNotSuppported("Project = Epics AND 'Epic Name' > agile");
        assertJqlOperatorNotSuppported("Project = Epics AND 'Epic Name' >= agile");
        assertJqlOperatorNotSuppported("Project = Epics AND 'Epic Name' < agile");
        assertJqlOperatorNotSuppported("Project = Epics AND 'Epic Name' <= agile");
    }

    private void assertJqlResultCount(String epicJql, Integer expectedCount)
    {
        // assertOk fails the test on a non-OK response before the total is compared.
        SearchResult searchResults = ResponseStatusCodeMatcher.assertOk(getSearchResultResponse(epicJql));
        Assert.assertThat(searchResults.total, CoreMatchers.is(expectedCount));
    }

    private void assertJqlOperatorNotSuppported(String epicJql)
    {
        ResponseStatusCodeMatcher.assertBadRequest(getSearchResultResponse(epicJql));
    }

    private Response<SearchResult> getSearchResultResponse(String sprintJql)
    {
        // Logs in as admin on every call, so the counts reflect what admin can see.
        return searchClient.loginAs("admin").postSearchResponse(
                new SearchRequest().jql(sprintJql));
    }
}
