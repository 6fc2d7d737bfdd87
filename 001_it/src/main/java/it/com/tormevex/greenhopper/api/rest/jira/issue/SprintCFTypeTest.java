/*
 * Integration tests for how Jira's REST issue API handles the Sprint custom field on one Story,
 * with a board created per test. The tests set the field by issue update or at issue creation.
 * They read back the field's string values and parse a numeric sprint id out of each. The
 * assertions show that setting a new sprint, or null, keeps the closed sprint and drops the future
 * one. setUp must create the board before the tests use boardId, and must add Sprint to the
 * Default Screen before any test writes the field.
 */
package it.com.tormevex.greenhopper.api.rest.jira.issue;

import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.rest.api.util.StringList;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

@Restore("empty-jira.zip")
public class SprintCFTypeTest extends AbstractPublicRestApiTest {

    /**
     * Captures the digits after "id=", so a value containing "id=12" yields 12.
     */
    private final Pattern stringIdPattern = Pattern.compile("id=(\\d+)");
    private IssueClient issueClient;
    private String issueKey;

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        // Sets boardId, which every sprintClient call in the tests depends on.
        createDefaultBoard();
        this.issueClient = new IssueClient(getEnvironmentData());
        this.issueKey = clientUtils().createIssue("Story", "PR", "Issue").key;

        backdoor().screens().addFieldToScreen("Default Screen", "Sprint");
    }

    @Test
    public void assignIssueToSprint() {
        // The issue is placed in closed sprint 1 and future sprint 2, while sprint 3 is created
        // empty.
        Long closedSprintIdInIssue = sprintClient().createSprint("sprint 1", "closed", boardId, issueKey).getId();
        sprintClient().createSprint("sprint 2", "future", boardId, issueKey).getId();
        Long sprintToAddId = sprintClient().createSprint("sprint 3", boardId).getId();

        Response response = setSprint(issueKey, sprintToAddId);

        ResponseStatusCodeMatcher.assertNoContent(response);
        // contains checks order and size: closed sprint 1 stays, future sprint 2 is gone, and
        // sprint 3 is added.
        MatcherAssert.assertThat(getSprintIds(issueKey), Matchers.contains(closedSprintIdInIssue, sprintToAddId));
    }

    @Test
    public void unassignIssueFromSprint() {
        Long closedSprintIdInIssue = sprintClient().createSprint("sprint 1", "closed", boardId, issueKey).getId();
        sprintClient().createSprint("sprint 2", "future", boardId, issueKey).getId();

        Response response = setSprint(issueKey, null);

        ResponseStatusCodeMatcher.assertNoContent(response);
        // Clearing with null removes only future sprint 2, and closed sprint 1 remains on the
        // issue.
        MatcherAssert.assertThat(getSprintIds(issueKey), Matchers.contains(closedSprintIdInIssue));
    }

    @Test
    public void errorCodesAreTransformedToBadRequest() {
        // The id is sent as the string "123" for a sprint never created here, and the resulting
        // server error must come back as 400.
        String notExistingSprint = "123";
        Response response = setSprint(issueKey, notExistingSprint);
        ResponseStatusCodeMatcher.assertBadRequest(response);
    }

    @Test
    public void assignIssueToSprintDuringIssueCreation() {
        Long sprintToAddId = sprintClient().createSprint("sprint 3", boardId).getId();
        IssueFields fields = new IssueFields()
                .project(ResourceRef.withKey("PR"))
                .summary("Issue")
                .issueType(ResourceRef.withName("Story"))
                .customField(EmptyJiraDataSet.SPRINT_CUSTOM_FIELD_ID, sprintToAddId);

        String issueKey = issueClient.create(new IssueUpdateRequest().fields(fields)).key;

        MatcherAssert.assertThat(getSprintIds(issueKey), Matchers.contains(sprintToAddId));
    }

    private Response setSprint(String issueKey, Object value) {
        IssueFields fields = new IssueFields()
                .customField(EmptyJiraDataSet.SPRINT_CUSTOM_FIELD_ID, value);
        IssueUpdateRequest issueUpdateRequest = new IssueUpdateRequest().fields(fields);
        return issueClient.updateResponse(issueKey, issueUpdateRequest);
    }

    // Sprint values come back as strings; the id is taken from their "id=..." part.
    private Iterable<Long> getSprintIds(String issueKey) {
        ArrayList<String> sprintCustomFieldValue = getSprintCustomFieldValue(issueKey);
        // An absent field value yields null, not an empty list, which contains would then reject.
        if (sprintCustomFieldValue == null) {
            return null;
        }
        return sprintCustomFieldValue.stream()
                .map(sprintToString -> {
                    Matcher matcher = stringIdPattern.matcher(sprintToString);
                    if (matcher.find()) {
                        return Long.parseLong(matcher.group(1));
                    }
                    // An entry with no "id=" part becomes a null element rather than being
                    // dropped, so it still counts in contains.
                    return null;
                }).collect(Collectors.toList());
    }

    public ArrayList<String> getSprintCustomFieldValue(String issueKey) {
        final String fieldKey = "customfield_" + EmptyJiraDataSet.SPRINT_CUSTOM_FIELD_ID;
        // Only the Sprint field is fetched, which keeps the returned fields map to that one key.
        Issue partially = issueClient.getPartially(issueKey, StringList.fromList(fieldKey));
        // The value under the key is cast to a list of strings, or is null if the issue has no
        // sprint value.
        return (ArrayList<String>) partially.fields.get(fieldKey);
    }
}
