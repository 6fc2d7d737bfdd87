/*
 * Shows that epics are ordinary issues: writes go through the issue resource's IssueClient and
 * reads through the epic client. Creating an issue of type Epic with the epic-name custom field
 * makes it readable as an epic. A summary change made through the issue resource shows up in the
 * epic. Deleting the issue makes the epic lookup return 404. setUp runs the base setup first, then
 * builds the IssueClient from the environment data.
 */
package it.com.tormevex.greenhopper.api.rest.epic;

import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isEpic;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@Restore("empty-jira.zip")
public final class EpicOperationsUsingIssueResourceTest extends AbstractPublicRestApiTest {
    /**
     * Used for create, update and delete through the issue resource; epic reads always go through
     * epicClient().
     */
    private IssueClient issueClient;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        issueClient = new IssueClient(getEnvironmentData());
    }

    @Test
    public void createEpic() {
        String epicName = "EpicName";
        String epicSummary = "Epic summary";

        IssueFields fields = new IssueFields();
        fields.project(ResourceRef.withKey("PR"));
        fields.summary(epicSummary);
        fields.issueType(ResourceRef.withName("Epic"));
        // The epic name goes into the custom field whose id the dataset constant holds; the check
        // below expects the epic's name to equal it.
        fields.customField(EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicName);

        IssueCreateResponse issueCreate = issueClient.create(new IssueUpdateRequest().fields(fields));
        // The create response gives the id as a string, and getEpic takes a numeric id.
        long epicId = Long.parseLong(issueCreate.id);

        EpicJson epicJson = assertOk(epicClient().getEpic(epicId));

        assertThat(epicJson, isEpic(issueCreate));
        // No colour was sent, yet the test expects one to be assigned; a new epic is also expected
        // to be not done.
        assertThat(epicJson, allOf(
                hasProperty("id", is(Long.parseLong(issueCreate.id))),
                hasProperty("key", is(issueCreate.key)),
                hasProperty("name", is(epicName)),
                hasProperty("summary", is(epicSummary)),
                hasProperty("color", notNullValue()),
                hasProperty("done", is(false))
        ));
    }

    @Test
    public void updateEpicIssueFields() {
        Long epicId = epicClient().createEpic("PR", "old summary");
        // epicClient().createEpic returns only an id, and the issue resource works by key, so the
        // key is read back from the epic.
        String epicKey = assertOk(epicClient().getEpic(epicId)).getKey();

        String newSummary = "new summary";

        IssueFields fields = new IssueFields();
        fields.summary(newSummary);

        issueClient.update(epicKey, new IssueUpdateRequest().fields(fields));

        EpicJson epicJson = assertOk(epicClient().getEpic(epicId));
        assertThat(epicJson.getSummary(), is(newSummary));
    }

    @Test
    public void deleteEpic() {
        Long epicId = epicClient().createEpic("PR", "summary");
        String epicKey = assertOk(epicClient().getEpic(epicId)).getKey();

        issueClient.delete(epicKey, null);

        // Once the issue is deleted, the epic endpoint must answer not found for the same id.
        assertNotFound(epicClient().getEpic(epicId));
    }
}
