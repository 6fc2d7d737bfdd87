/*
 * Integration tests for how issues are linked to epics and how those links can be found again, run
 * against a restored data set. prepare builds the REST clients before setupData runs, because
 * setupData uses them. setupData reads the epic field ids from the board configuration and creates
 * three labelled epics and three stories in project PRO. Each test links or unlinks stories
 * through the epic client and then checks the result in one of three ways: by reading the Epic
 * Link field, by a JQL search, or by listing epic names. The private helpers fail the test unless
 * the server replies with the expected status code.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.DetailsViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.EpicClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.UpdateFieldRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.UpdateFieldResponse;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

/**
 * Test the link between an issue and an epic
 */
@Restore("eight-complete-sprints.zip")
public class EpicIssueLinkTest extends AbstractGreenHopperRestTest
{
    /**
     * Labels given to the three setup epics; the search tests use them as epic names in JQL and in
     * listEpics queries.
     */
    private static final String EPIC_LABEL = "EPIC";
    private static final String EPIC2_LABEL = "EPIC2";
    private static final String EPIC3_LABEL = "EPIC3";

    private ClientUtils clientUtils;
    private RapidBoardClient rapidBoardClient;
    private EpicClient epicClient;
    private DetailsViewClient detailsViewClient;
    private SearchClient searchClient;

    /**
     * The text form of the field ids is sent to field reads and UpdateFieldRequest, while the Long
     * label id is what createEpic takes.
     */
    String epicLabelFieldId;
    String epicLinkFieldId;
    IssueCreateResponse story;
    IssueCreateResponse story2;
    IssueCreateResponse story3;
    IssueCreateResponse epic;
    IssueCreateResponse epic2;
    IssueCreateResponse epic3;
    private Long epicLabelCustomFieldId;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        clientUtils = new ClientUtils(getEnvironmentData());
        rapidBoardClient = new RapidBoardClient(getEnvironmentData());
        epicClient = new EpicClient(getEnvironmentData());
        detailsViewClient = new DetailsViewClient(getEnvironmentData());
        searchClient = new SearchClient(getEnvironmentData());

        setupData();
    }

    private void setupData()
    {
        // The board configuration fetched with id 2 supplies the epic label and link field ids, so
        // they are never hard-coded here.
        Response<RapidConfig > rapidConfigResponse = rapidBoardClient.getConfig(2l);
        RapidConfig rapidConfig = rapidConfigResponse.body;
        epicLabelFieldId = rapidConfig.globalConfig.epicConfig.epicLabelFieldId;
        epicLabelCustomFieldId = rapidConfig.globalConfig.epicConfig.getEpicLabelFieldId();
        log("Epic Label Field ID: %s", epicLabelFieldId);
        epicLinkFieldId = rapidConfig.globalConfig.epicConfig.epicLinkFieldId;
        log("Epic Link Field ID: %s", epicLinkFieldId);
        epic = clientUtils.createEpic("PRO", "This is an epic", epicLabelCustomFieldId, EPIC_LABEL);
        epic2 = clientUtils.createEpic("PRO", "This is another epic", epicLabelCustomFieldId, EPIC2_LABEL);
        epic3 = clientUtils.createEpic("PRO", "This is a third epic", epicLabelCustomFieldId, EPIC3_LABEL);
        // The stories get point values 5, 1 and 2 in field "customfield_10002"; only their keys
        // and ids are checked by the tests.
        story = clientUtils.createStoryWithPoints("PRO", "This is a story", "5", "customfield_10002");
        story2 = clientUtils.createStoryWithPoints("PRO", "This is another story", "1", "customfield_10002");
        story3 = clientUtils.createStoryWithPoints("PRO", "This is a third story", "2", "customfield_10002");
    }

    @Test
    public void testChangeEpicWithIssuesToStory()
    {
        addIssuesToEpic(epic.key, story.key);

        assertEpicLink(story.key, epic.key);

        // Turning the epic into a Story must clear the link held by its child story.
        clientUtils.changeIssueType(epic.key, "Story");

        assertNoEpicLink(story.key);
    }

    @Test
    public void testChangeIssueToEpic()
    {
        addIssuesToEpic(epic.key, story.key);

        // Reads the link field directly first, so the stored value is shown to be the epic's key
        // before the type change.
        String customFieldValue = clientUtils.getCustomFieldValue(story.key, epicLinkFieldId);
        assertThat(customFieldValue, is(epic.key));

        assertEpicLink(story.key, epic.key);

        clientUtils.changeIssueType(story.key, "Epic");

        assertNoEpicLink(story.key);
    }

    @Test
    public void testRemoveIssueFromEpic()
    {
        addIssuesToEpic(epic.key, story.key);

        assertEpicLink(story.key, epic.key);

        removeIssuesFromEpic(story.key);

        assertNoEpicLink(story.key);
    }

    @Test
    public void testMultipleIssues()
    {
        addIssuesToEpic(epic.key, story.key, story2.key);

        assertEpicLink(story.key, epic.key);
        assertEpicLink(story2.key, epic.key);

        removeIssuesFromEpic(story.key, story2.key);

        assertNoEpicLink(story.key);
        assertNoEpicLink(story2.key);

    }

    @Test
    public void testIgnoreEpics()
    {
        // With both ignore flags false, one epic in the batch makes the server reject the whole
        // request with 400, even though a story is also present.
        Response<Void> clientResponse = epicClient.addIssuesToEpic(epic.key, false, false, epic2.key, story.key);
        assertThat("Should not be able to link an epic to an epic", clientResponse.statusCode, is(javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode()));

        // With ignoreEpics true, the story is linked and the epic in the same batch is skipped.
        addIssuesToEpic(epic.key, true, false, epic2.key, story.key);
        assertEpicLink(story.key, epic.key);
        assertNoEpicLink(epic2.key);
    }

    @Test
    public void testIgnoreSubtasks()
    {
        IssueCreateResponse subtask = clientUtils.createSubTask(story.key, "Subtask one");
        IssueCreateResponse subtask2 = clientUtils.createSubTask(story.key, "Subtask two");
        // A subtask in the batch is rejected with 400 while ignoreSubtasks is false.
        Response<Void> clientResponse = epicClient.addIssuesToEpic(epic.key, false, false, subtask.key, story.key);
        assertThat("Should not be able to link subtask to an epic", clientResponse.statusCode, is(javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode()));

        // Setting ignoreSubtasks to true is not enough when every issue passed is a subtask; the
        // server still returns 400.
        clientResponse = epicClient.addIssuesToEpic(epic.key, false, true, subtask.key, subtask2.key);
        assertThat("Should not be able to link subtasks to an epic if only subtasks are passed", clientResponse.statusCode, is(javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode()));

        addIssuesToEpic(epic.key, true, true, subtask.key, story.key);
        assertEpicLink(story.key, epic.key);
        assertNoEpicLink(subtask.key);
    }

    @Test
    public void testSearchIssueByEpicId()
    {
        addIssuesToEpic(epic.key, story.key);

        // The numeric issue id is used here, where the next two tests use the key and the label,
        // so the Epic Link clause must accept all three forms.
        String jql = String.format("'Epic link' = %s", epic.id);
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));

        assertThat("Not getting the right number of results", searchResults.issues.size(), equalTo(1));
        assertThat("Not getting the right story", searchResults.issues.get(0).id, equalTo(story.id));
    }

    @Test
    public void testSearchIssueByEpicKey()
    {
        addIssuesToEpic(epic.key, story.key);

        String jql = String.format("'Epic link' = %s", epic.key);
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));

        assertThat("Not getting the right number of results", searchResults.issues.size(), equalTo(1));
        assertThat("Not getting the right story", searchResults.issues.get(0).id, equalTo(story.id));
    }

    @Test
    public void testSearchIssueByEpicLabel()
    {
        addIssuesToEpic(epic.key, story.key);

        String jql = String.format("'Epic link' = %s", EPIC_LABEL);
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));

        assertThat("Not getting the right number of results", searchResults.issues.size(), equalTo(1));
        assertThat("Not getting the right story", searchResults.issues.get(0).id, equalTo(story.id));
    }

    @Test
    public void testSearchIssueByEpicLabelOrKey()
    {
        addIssuesToEpic(epic.key, story.key);
        addIssuesToEpic(epic2.key, story2.key);

        // set the epic label of epic2 to epic1's key
        UpdateFieldRequest updateFieldRequest = new UpdateFieldRequest();
        // Giving epic2 a label equal to epic's key makes the clause below match epic by its key
        // and epic2 by its label, so both story and story2 are expected.
        updateFieldRequest.issueIdOrKey(epic2.key).fieldId(epicLabelFieldId).newValue(epic.key);
        Response<UpdateFieldResponse> updateFieldResponse = detailsViewClient.putUpdateFieldResponse(updateFieldRequest);
        assertThat("Unable to update epic name", updateFieldResponse.statusCode, is(javax.ws.rs.core.Response.Status.OK.getStatusCode()));

        String jql = String.format("'Epic link' = %s", epic.key);
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));

        assertThat("Not getting the right number of results", searchResults.issues.size(), equalTo(2));
    }

    @Test
    public void testSearchIssueByEpicNotEmpty()
    {
        addIssuesToEpic(epic.key, story.key);

        removeIssuesFromEpic(story.key);

        // The story was unlinked, so no issue can satisfy both conditions and zero results are
        // expected.
        String jql = String.format("'Epic link' = %s AND 'Epic link' IS NOT EMPTY", EPIC_LABEL);
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));

        assertThat("Not getting the right number of results", searchResults.issues.size(), equalTo(0));
    }

    @Test
    public void testSearchIssueByEpicIsEmpty()
    {
        addIssuesToEpic(epic.key, story.key);


        // The two conditions contradict each other for the linked story; only its absence is
        // asserted, not an empty result.
        String jql = String.format("'Epic link' = %s AND 'Epic link' IS EMPTY", EPIC_LABEL);
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));
        List<Issue> issues = searchResults.issues;

        assertThat("Not getting the right results", issues, not(hasItem(new SearchResultIssueMatcher(story.id))));
    }

    @Test
    public void testSearchIssueWithInOperator()
    {
        addIssuesToEpic(epic.key, story.key);
        addIssuesToEpic(epic2.key, story2.key);
        addIssuesToEpic(epic3.key, story3.key);

        // Key, label and id are mixed in one IN list; each form resolves to one epic, giving the
        // three linked stories.
        String jql = String.format("'Epic link' IN (%s, %s, %s)", epic.key, EPIC2_LABEL, epic3.id);
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));

        assertThat("Not getting the right number of results", searchResults.issues.size(), equalTo(3));
    }

    @Test
    public void testSearchIssueWithNotInOperator()
    {
        addIssuesToEpic(epic.key, story.key);
        addIssuesToEpic(epic2.key, story2.key);
        addIssuesToEpic(epic3.key, story3.key);

        // After all three are unlinked, the same IN query must not return any of those stories.
        removeIssuesFromEpic(story.key, story2.key, story3.key);

        String jql = String.format("'Epic link' IN (%s, %s, %s)", epic.key, EPIC2_LABEL, epic3.id);
        SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));
        List<Issue> issues = searchResults.issues;

        assertThat("Should not get that story", issues, not(hasItem(new SearchResultIssueMatcher(story.id))));
        assertThat("Should not get that story", issues, not(hasItem(new SearchResultIssueMatcher(story2.id))));
        assertThat("Should not get that story", issues, not(hasItem(new SearchResultIssueMatcher(story3.id))));
    }

    @Test
    public void testSearchEpics()
    {
        // Searching by an epic's key returns exactly that epic; the second argument is the result
        // limit.
        EpicClient.FindEpicNamesResponse response = assertOk(epicClient.listEpics(epic.key, 10, null));
        assertThat(response.total, is(1));
        assertThat(response.epicLists.get(0).epicNames.get(0).key, is(epic.key));

        response = assertOk(epicClient.listEpics(EPIC2_LABEL, 10, null));
        assertThat(response.total, is(1));
        assertThat(response.epicLists.get(0).epicNames.get(0).key, is(epic2.key));

        // A null query is expected to report a total of 3, matching the epics created in setup.
        response = assertOk(epicClient.listEpics(null, 10, null));
        assertThat(response.total, is(3));

        // An empty query with "PRO" as the third argument; the loop below checks the ordering of
        // the returned keys.
        response = assertOk(epicClient.listEpics("", 50, "PRO"));
        boolean detectedEpicFromOtherProject = false;
        for (EpicClient.EpicNameModel epicNameModel : response.epicLists.get(0).epicNames)
        {
            boolean isFromExpectedProject = epicNameModel.key.startsWith("PRO");
            if(!isFromExpectedProject)
            {
                detectedEpicFromOtherProject = true;
            }

            // The flag turns true at the first key not starting with "PRO", so any PRO key found
            // after it fails the test and PRO epics must all come first.
            if(detectedEpicFromOtherProject && isFromExpectedProject)
            {
                fail("Expected all epics from project PRO to be listed in the beginning");
            }
        }


        // The label is built from escape sequences and is used to check lookup by a non-ASCII name
        // and its case handling.
        String epicLabel = "\u0131e\u0131e\u0131e\u0131e";
        IssueCreateResponse epicWithExoticLabel = clientUtils.createEpic("PRO", "This is an epic", epicLabelCustomFieldId, epicLabel);

        //searching for existing label should return the epic
        response = assertOk(epicClient.listEpics(epicLabel, 10, null));
        assertThat(response.total, is(1));
        assertThat(response.epicLists.get(0).epicNames.get(0).key, is(epicWithExoticLabel.key));

        //searching in upper case should recognize the case and return the epic
        response = assertOk(epicClient.listEpics(epicLabel.toUpperCase(), 10, null));
        assertThat(response.total, is(1));
        assertThat(response.epicLists.get(0).epicNames.get(0).key, is(epicWithExoticLabel.key));
    }

    @Test
    public void testUpdateEpicLinkFieldWithCustomFieldAPI()
    {
        // Sets the link through the generic custom field calls, using field id 10200, and reads it
        // back as the epic key.
        clientUtils.setCustomFieldValue(story.key, 10200L, epic.key);
        String customFieldValue = clientUtils.getCustomFieldValue(story.key, 10200L);
        assertThat(customFieldValue, is(epic.key));

        // fail() throws an AssertionError, which is not a RuntimeException, so a call that wrongly
        // succeeds is not swallowed by the empty catch.
        try
        {
            clientUtils.setCustomFieldValue(story2.key, 10200L, "UNKNOWN-13");
            fail("Expected that setting the epic link value of an issue with an unknown issue would fail");
        }
        catch (RuntimeException expected) {}
        try
        {
            clientUtils.setCustomFieldValue(story2.key, 10200L, story3.key);
            fail("Expected that setting the epic link value of an issue with an issue of a differnt type than epic to fail");
        }
        catch (RuntimeException expected) {}
        try
        {
            // an epic cannot itself be linked to another epic
            clientUtils.setCustomFieldValue(epic.key, 10200L, epic2.key);
            fail("Expected that setting the epic link value of an issue with an issue of a differnt type than epic to fail");
        }
        catch (RuntimeException expected) {}
        // The rejected attempt must leave the epic's own field unset.
        customFieldValue = clientUtils.getCustomFieldValue(epic.key, 10200L);
        assertThat(customFieldValue, nullValue());

    }

    /**
     * Used when a link is expected to succeed; anything other than 204 No Content fails the test.
     */
    private void addIssuesToEpic(String epicKey, String... issueKeys)
    {
        Response<Void> clientResponse = epicClient.addIssuesToEpic(epicKey, issueKeys);
        assertThat("Unable to link stories to epic", clientResponse.statusCode, is(javax.ws.rs.core.Response.Status.NO_CONTENT.getStatusCode()));
    }

    /**
     * Same as the overload above, but passes the ignoreEpics and ignoreSubtasks flags through to
     * the server.
     */
    private void addIssuesToEpic(String epicKey, boolean ignoreEpics, boolean ignoreSubtasks, String... issueKeys)
    {
        Response<Void> clientResponse = epicClient.addIssuesToEpic(epicKey, ignoreEpics, ignoreSubtasks, issueKeys);
        assertThat("Unable to link stories to epic", clientResponse.statusCode, is(javax.ws.rs.core.Response.Status.NO_CONTENT.getStatusCode()));
    }

    /**
     * Unlinking takes only issue keys, with no epic, and also expects 204.
     */
    private void removeIssuesFromEpic(String... issueKeys)
    {
        Response<Void> clientResponse = epicClient.removeIssuesFromEpic(issueKeys);
        assertThat("Unable to remove stories from epic", clientResponse.statusCode, is(javax.ws.rs.core.Response.Status.NO_CONTENT.getStatusCode()));
    }

    /**
     * A null field value is how these tests recognise an issue that has no epic.
     */
    private void assertNoEpicLink(String issueKey)
    {
        String actualEpicLinkValue = clientUtils.getCustomFieldValue(issueKey, epicLinkFieldId);
        assertThat("Epic link has a value", actualEpicLinkValue, nullValue());
    }

    private void assertEpicLink(String issueKey, String expectedEpicLinkValue)
    {
        String actualEpicLinkValue = clientUtils.getCustomFieldValue(issueKey, epicLinkFieldId);
        assertThat("Epic link has wrong value", actualEpicLinkValue, is(expectedEpicLinkValue));
    }

    /**
     * Hamcrest matcher used with hasItem, so that search results are compared by issue id rather
     * than by whole Issue objects.
     */
    private static class SearchResultIssueMatcher extends TypeSafeMatcher<Issue>
    {
        private final String expectedId;

        public SearchResultIssueMatcher(String expectedId)
        {
            this.expectedId = expectedId;
        }

        @Override
        protected boolean matchesSafely(Issue issue)
        {
            // Compares the result's id string with the expected id using equals.
            return issue.id.equals(expectedId);
        }

        @Override
        public void describeTo(Description description)
        {
            description.appendText("has the same id as " + expectedId);
        }
    }
}
