/*
 * Integration tests for how Jira's REST issue API handles the epic link custom field, each
 * starting from the empty-jira.zip restore. Each test creates a Story and one or more epics in
 * project PR through clientUtils, then writes the epic link either by updating the issue or by
 * setting it at creation. It then reads the stored value back as an epic key. setUp must call
 * super.setUp first, because issueClient is built from the environment data that the base class
 * provides.
 */
package it.com.tormevex.greenhopper.api.rest.jira.issue;

import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Before;
import org.junit.Test;

@Restore("empty-jira.zip")
public class EpicLinkCFTypeTest extends AbstractPublicRestApiTest {

    private IssueClient issueClient;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        this.issueClient = new IssueClient(getEnvironmentData());
    }

    @Test
    public void assignIssueToEpic() {
        String issueKey = clientUtils().createIssue("Story", "PR", "Issue").key;
        String epicKey = createEpic("PR", "epic summary").key;
        String epicKey2 = createEpic("PR", "epic summary 2").key;

        // The issue is linked to epicKey2 first, so the update below moves the issue to another
        // epic rather than linking it for the first time.
        clientUtils().addIssueToEpic(issueKey, EmptyJiraDataSet.EPIC_LINK_CUSTOM_FIELD_ID, epicKey2);

        Response response = setEpicField(issueKey, epicKey);

        ResponseStatusCodeMatcher.assertNoContent(response);
        MatcherAssert.assertThat(getEpicField(issueKey), Is.is(epicKey));
    }

    @Test
    public void unassignIssueFromEpic() {
        String issueKey = clientUtils().createIssue("Story", "PR", "Issue").key;
        String epicKey = createEpic("PR", "Epic").key;

        clientUtils().addIssueToEpic(issueKey, EmptyJiraDataSet.EPIC_LINK_CUSTOM_FIELD_ID, epicKey);

        // A null value in the update request clears the link, and the test expects 204 No Content
        // and a null field afterwards.
        Response response = setEpicField(issueKey, null);

        ResponseStatusCodeMatcher.assertNoContent(response);
        MatcherAssert.assertThat(getEpicField(issueKey), Matchers.nullValue());
    }

    @Test
    public void badRequestIfEpicDoesNotExists() {
        String issueKey = clientUtils().createIssue("Story", "PR", "Issue").key;
        // No issue with this key is created in this test, so the update is expected to be rejected
        // with 400 Bad Request.
        String fakeEpicKey = "EPIC-3";

        Response response = setEpicField(issueKey, fakeEpicKey);

        ResponseStatusCodeMatcher.assertBadRequest(response);
    }

    @Test
    public void assignIssueToEpicDuringIssueCreation() {
        String epicKey = createEpic("PR", "epic summary").key;
        IssueFields fields = new IssueFields()
                .project(ResourceRef.withKey("PR"))
                .summary("Issue")
                .issueType(ResourceRef.withName("Story"))
                .customField(EmptyJiraDataSet.EPIC_LINK_CUSTOM_FIELD_ID, epicKey);

        String issueKey = issueClient.create(new IssueUpdateRequest().fields(fields)).key;

        MatcherAssert.assertThat(getEpicField(issueKey), Is.is(epicKey));
    }

    private IssueCreateResponse createEpic(String projectKey, String epicName) {
        // The summary is the epic name plus " summary", so createEpic("PR", "epic summary") gives
        // summary "epic summary summary" with epic label "epic summary".
        return clientUtils().createEpic(projectKey, epicName + " summary", EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicName);
    }

    /**
     * The value is an Object so that null can reach the request to clear the field, and the raw
     * Response is returned so callers can assert on the status code.
     */
    private Response setEpicField(String issueKey, Object value) {
        IssueFields fields = new IssueFields()
                .customField(EmptyJiraDataSet.EPIC_LINK_CUSTOM_FIELD_ID, value);
        IssueUpdateRequest issueUpdateRequest = new IssueUpdateRequest().fields(fields);
        return issueClient.updateResponse(issueKey, issueUpdateRequest);
    }

    private String getEpicField(String issueKey) {
        return clientUtils().getCustomFieldValue(issueKey, EmptyJiraDataSet.EPIC_LINK_CUSTOM_FIELD_ID);
    }
}
