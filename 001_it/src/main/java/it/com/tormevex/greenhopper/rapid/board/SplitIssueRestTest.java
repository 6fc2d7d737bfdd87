/*
 * Calls the split-issue REST endpoint and checks through the testkit backdoor what the split did
 * to the original issue and the issues it created. prepare() enables issue linking, creates a
 * scrum project with key SP and one story, and builds the REST clients. Each test relies on that
 * story being SP-1, so the issues made by a split, or an epic made in the test, take the next keys
 * SP-2 and SP-3 in creation order. The tests cover how summaries and estimates are written, split
 * links, rank order, when a comment is added, epic field copying, which fields a new issue starts
 * with and a 403 when permission is missing.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.functest.greenhopper.rest.api.EpicClient;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicUpdateJson;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.SplitIssueClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.SplitIssueRequest;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.greenhopper.matchers.IssueLinkMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.JiraPermissionHolderType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.startsWith;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

/**
 * The keys the tests use, such as SP-1 and SP-2, assume each test starts from this empty instance
 * with no earlier SP issues.
 */
@Restore ("empty-jira.zip")
public class SplitIssueRestTest extends AbstractGreenHopperRestTest
{
    // The same story points field in two forms: the string key for JSON field lookups and split
    // requests, and the numeric id for ClientUtils.setCustomFieldValue.
    private static final String STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME = "customfield_10002";
    private static final Long STORY_POINT_CUSTOM_FIELD_ID = 10002L;

    // Rank values are read as strings and compared to check the order of the original issue and
    // its split parts.
    private static final String RANK_CUSTOM_FIELD_ID = "customfield_10520";
    private static final String PROJECT_KEY = "SP";
    private static final String ISSUE_LINK_TYPE_NAME = "Issue split";
    private static final String ISSUE_ORIGINAL_SUMMARY = "[SPLIT] My first story";
    private static final String ISSUE_NEW_1_SUMMARY = "My first story - part 1";
    private static final String ISSUE_NEW_2_SUMMARY = "My first story - part 2";

    private SplitIssueClient splitIssueClient;
    private EpicClient epicClient;
    private ClientUtils clientUtils;
    // The numeric id of the story created in prepare(); the split endpoint takes an id, while the
    // backdoor lookups use keys from issueKey.
    private String issueId;

    @Before
    @Override
    public void prepare()
    {
        // Linking must be on, because the tests expect the split to add "Issue split" links
        // between the issues.
        backdoor().issueLinking().enable();

        final WelcomeClient welcomeClient = new WelcomeClient(getEnvironmentData());
        final WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Scrum project")
                .withKey(PROJECT_KEY)
                .withLead("abcd")
                .withPreset("scrum")
                .build();
        // The story created next is the first issue in this project, so its key is SP-1.
        welcomeClient.putCreateProject(request);

        final IssueCreateResponse issueCreateResponse = backdoor().issues().createIssue(PROJECT_KEY, "My first story", "admin", "Major", "Story");
        issueId = issueCreateResponse.id();

        splitIssueClient = new SplitIssueClient(getEnvironmentData());
        epicClient = new EpicClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
    }

    @Test
    public void shouldUpdateOriginalIssueWhenNoSplitIsSpecified()
    {
        // GIVEN
        final String issueSummary = "My first story - updated";
        // Let's add a comment before splitting the issue
        backdoor().issues().commentIssueWithVisibility(issueKey(1),
                "Add some comment so we have an existing comment...", "role", "Administrators");
        Issue originalIssue = backdoor().issues().getIssue(issueKey(1));
        assertThat(originalIssue.fields.comment.getComments().size(), is(1));

        // WHEN
        SplitIssueRequest request = new SplitIssueRequest.Builder(Optional.<String>empty())
                .withOriginalIssue(issueSummary)
                .build();
        splitIssueClient.splitIssue(this.issueId, request);

        // THEN
        originalIssue = backdoor().issues().getIssue(issueKey(1));
        assertThat(originalIssue.fields.summary, is(issueSummary));
        // Still one comment, so no split comment was added.
        assertThat(originalIssue.fields.comment.getComments().size(), is(1));
    }

    @Test
    public void shouldUpdateOriginalIssueAndCreateNewOnesWhenIssueIsSplit()
    {
        // GIVEN
        SplitIssueRequest request = new SplitIssueRequest.Builder(Optional.of(STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME))
                .withOriginalIssue(ISSUE_ORIGINAL_SUMMARY, "8")
                .withNewIssue(ISSUE_NEW_1_SUMMARY, "2")
                .withNewIssue(ISSUE_NEW_2_SUMMARY, "3")
                .build();

        // WHEN
        splitIssueClient.splitIssue(this.issueId, request);

        // THEN
        // Let's verify that the original issue has been updated
        Issue originalIssue = backdoor().issues().getIssue(issueKey(1));
        assertThat(originalIssue.fields.summary, is(ISSUE_ORIGINAL_SUMMARY));
        // The value is compared to the Double 8.0, so it has to come back as a Double; an Integer
        // 8 would not be equal.
        assertThat(originalIssue.fields.get(STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME), is(8D));
        assertThat(originalIssue, allOf(
                IssueLinkMatcher.hasOutwardIssueLink(ISSUE_LINK_TYPE_NAME, issueKey(2)),
                IssueLinkMatcher.hasOutwardIssueLink(ISSUE_LINK_TYPE_NAME, issueKey(3))
        ));

        // Let's verify that a split issue has been created
        Issue splitIssue1 = backdoor().issues().getIssue(issueKey(2));
        assertThat(splitIssue1.fields.summary, is(ISSUE_NEW_1_SUMMARY));
        assertThat(splitIssue1.fields.get(STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME), is(2D));
        assertThat(splitIssue1, IssueLinkMatcher.hasInwardIssueLink(ISSUE_LINK_TYPE_NAME, issueKey(1)));

        Issue splitIssue2 = backdoor().issues().getIssue(issueKey(3));
        assertThat(splitIssue2.fields.summary, is(ISSUE_NEW_2_SUMMARY));
        assertThat(splitIssue2.fields.get(STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME), is(3D));
        assertThat(splitIssue2, IssueLinkMatcher.hasInwardIssueLink(ISSUE_LINK_TYPE_NAME, issueKey(1)));

        // Let's verify we have the right rank order
        List<String> sortedIssueKeysByRank = Stream.of(splitIssue2, splitIssue1, originalIssue)
                .sorted((i1, i2) -> String.CASE_INSENSITIVE_ORDER.compare(
                        i1.fields.get(RANK_CUSTOM_FIELD_ID), i2.fields.get(RANK_CUSTOM_FIELD_ID))
                )
                .map(i -> i.key)
                .collect(Collectors.toList());
        assertThat(sortedIssueKeysByRank, equalTo(Arrays.asList(issueKey(1), issueKey(2), issueKey(3))));

        // Let's verify no comments has been added when the issue is split
        assertThat(originalIssue.fields.comment.getComments().isEmpty(), is(true));
    }

    @Test
    public void shouldUpdateTheCorrectEstimateField()
    {
        // GIVEN
        SplitIssueRequest request = new SplitIssueRequest.Builder(Optional.of("timeoriginalestimate"))
                .withOriginalIssue(ISSUE_ORIGINAL_SUMMARY, "8h")
                .withNewIssue(ISSUE_NEW_1_SUMMARY, "2h")
                .withNewIssue(ISSUE_NEW_2_SUMMARY, "3h")
                .build();

        // WHEN
        splitIssueClient.splitIssue(this.issueId, request);

        // THEN
        // Let's verify that the original issue has been updated
        Issue originalIssue = backdoor().issues().getIssue(issueKey(1));
        assertThat(originalIssue.fields.summary, is(ISSUE_ORIGINAL_SUMMARY));
        assertThat(originalIssue.fields.timetracking.originalEstimate, is("8h"));
        // The remaining estimate must match the original estimate, here 8h, and the same holds for
        // each new part below.
        assertThat(originalIssue.fields.timetracking.remainingEstimate, is("8h"));
        assertThat(originalIssue, allOf(
                IssueLinkMatcher.hasOutwardIssueLink(ISSUE_LINK_TYPE_NAME, issueKey(2)),
                IssueLinkMatcher.hasOutwardIssueLink(ISSUE_LINK_TYPE_NAME, issueKey(3))
        ));

        // Let's verify that a split issue has been created
        Issue splitIssue1 = backdoor().issues().getIssue(issueKey(2));
        assertThat(splitIssue1.fields.summary, is(ISSUE_NEW_1_SUMMARY));
        assertThat(splitIssue1.fields.timetracking.originalEstimate, is("2h"));
        assertThat(splitIssue1.fields.timetracking.remainingEstimate, is("2h"));

        assertThat(splitIssue1, IssueLinkMatcher.hasInwardIssueLink(ISSUE_LINK_TYPE_NAME, issueKey(1)));

        Issue splitIssue2 = backdoor().issues().getIssue(issueKey(3));
        assertThat(splitIssue2.fields.summary, is(ISSUE_NEW_2_SUMMARY));
        assertThat(splitIssue2.fields.timetracking.originalEstimate, is("3h"));
        assertThat(splitIssue2.fields.timetracking.remainingEstimate, is("3h"));
        assertThat(splitIssue2, IssueLinkMatcher.hasInwardIssueLink(ISSUE_LINK_TYPE_NAME, issueKey(1)));

        // Let's verify we have the right rank order
        List<String> sortedIssueKeysByRank = Stream.of(splitIssue2, splitIssue1, originalIssue)
                .sorted((i1, i2) -> String.CASE_INSENSITIVE_ORDER.compare(
                        i1.fields.get(RANK_CUSTOM_FIELD_ID), i2.fields.get(RANK_CUSTOM_FIELD_ID))
                )
                .map(i -> i.key)
                .collect(Collectors.toList());
        assertThat(sortedIssueKeysByRank, equalTo(Arrays.asList(issueKey(1), issueKey(2), issueKey(3))));

        // Let's verify no comments has been added when the issue is split
        assertThat(originalIssue.fields.comment.getComments().isEmpty(), is(true));
    }

    @Test
    public void shouldCommentOnTheOriginalIssueWhenItHasExistingComments()
    {
        // GIVEN
        backdoor().issues().commentIssueWithVisibility(issueKey(1),
                "Add some comment so we have an existing comment...", "role", "Administrators");
        // Unlike the test above, the original already has a comment before the split, which is the
        // case where a split comment is expected.
        Issue originalIssue = backdoor().issues().getIssue(issueKey(1), Issue.Expand.renderedFields);
        assertThat(originalIssue.fields.comment.getComments().size(), is(1));

        // WHEN
        SplitIssueRequest request = new SplitIssueRequest.Builder(Optional.of(STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME))
                .withOriginalIssue(ISSUE_ORIGINAL_SUMMARY, "8")
                .withNewIssue(ISSUE_NEW_1_SUMMARY, "2")
                .withNewIssue(ISSUE_NEW_2_SUMMARY, "3")
                .build();
        splitIssueClient.splitIssue(this.issueId, request);

        // THEN
        // Let's verify that a comment has been added
        originalIssue = backdoor().issues().getIssue(issueKey(1), Issue.Expand.renderedFields);
        // There is one comment more than before, and comments come in order, so the one at index 1
        // is the new comment.
        assertThat(originalIssue.fields.comment.getComments().size(), is(2));
        assertThat(originalIssue.fields.comment.getComments().get(1).body, startsWith("Issue split into:"));
    }

    @Test
    public void shouldNotBeAbleToSplitWhenUserHasInsufficientPermission()
    {
        // GIVEN
        backdoor().permissionSchemes().removePermission(10000L, ProjectPermissions.CREATE_ISSUES, JiraPermissionHolderType.APPLICATION_ROLE).getRequest();
        SplitIssueRequest request1 = new SplitIssueRequest.Builder(Optional.of(STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME))
                .withOriginalIssue(ISSUE_ORIGINAL_SUMMARY, "8")
                .withNewIssue(ISSUE_NEW_1_SUMMARY, "2")
                .withNewIssue(ISSUE_NEW_2_SUMMARY, "3")
                .build();

        // WHEN
        Response<Void> response = splitIssueClient.splitIssue(this.issueId, request1);

        // THEN
        assertThat(response.statusCode, is(403));
    }

    @Test
    public void shouldCopyEpicFieldsWhenSplittingAnEpic()
    {
        // GIVEN
        final Long epicId = epicClient.createEpic(PROJECT_KEY, "EpicName");
        // The epic gets a summary and color before the split, so the copied values can be compared
        // with values that were set on purpose.
        final EpicUpdateJson epicUpdateJson = new EpicUpdateJson(null, "EpicSummary", new EpicJson.ColorJson("color_5"), true);
        final Response<EpicJson> epicJsonResponse = epicClient.updateEpicPartially(epicId, epicUpdateJson);
        assertOk(epicJsonResponse);

        final SplitIssueRequest request = new SplitIssueRequest.Builder(Optional.of(STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME))
                .withOriginalIssue(ISSUE_ORIGINAL_SUMMARY, "8")
                .withNewIssue(ISSUE_NEW_1_SUMMARY, "2")
                .build();

        // WHEN
        splitIssueClient.splitIssue(epicId.toString(), request);

        // THEN
        // Let's verify that a split epic has been created with the same epic fields
        final Issue originalEpic = backdoor().issues().getIssue(issueKey(2), Issue.Expand.renderedFields);
        final Issue newEpic = backdoor().issues().getIssue(issueKey(3), Issue.Expand.renderedFields);
        // The new epic must carry the same epic label, the same color and the same
        // customfield_10422 value as the epic it was split from.
        assertThat(newEpic.fields.get("customfield_" + EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID),
                equalTo(originalEpic.fields.get("customfield_" + EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID)));
        assertThat(newEpic.fields.get("customfield_" + EmptyJiraDataSet.EPIC_COLOR_CUSTOM_FIELD_ID),
                equalTo(originalEpic.fields.get("customfield_" + EmptyJiraDataSet.EPIC_COLOR_CUSTOM_FIELD_ID)));
        assertThat(newEpic.fields.get("customfield_10422"),
                equalTo(originalEpic.fields.get("customfield_10422")));
    }

    @Test
    public void shouldSetCorrectFieldsWhenSplittingAnIssue()
    {
        // GIVEN
        backdoor().screensControl().addFieldToScreen("SP: Scrum Default Issue Screen", "Story Points");
        // The story gets 10 story points, so the test can show that the value is not copied to the
        // new issue.
        clientUtils.setCustomFieldValue(issueKey(1), STORY_POINT_CUSTOM_FIELD_ID, 10);
        epicClient.createEpic(PROJECT_KEY, "EpicName");
        // The story is linked to epic SP-2 created on the line above, so the test can check that
        // the link carries over to the split part.
        clientUtils.addIssueToEpic(issueId, EmptyJiraDataSet.EPIC_LINK_CUSTOM_FIELD_ID, issueKey(2));

        // The estimate field is the time estimate, not story points, so the story points value is
        // left out of the split; the new issue will be SP-3.
        SplitIssueRequest request = new SplitIssueRequest.Builder(Optional.of("timeoriginalestimate"))
                .withOriginalIssue(ISSUE_ORIGINAL_SUMMARY, "8h")
                .withNewIssue(ISSUE_NEW_1_SUMMARY, "2h")
                .build();

        // WHEN
        splitIssueClient.splitIssue(this.issueId, request);

        // THEN
        final Issue originalIssue = backdoor().issues().getIssue(issueKey(1));
        final Issue newIssue = backdoor().issues().getIssue(issueKey(3));
        assertThat(newIssue.fields.summary, is(ISSUE_NEW_1_SUMMARY));
        assertThat(newIssue.fields.timetracking.originalEstimate, is("2h"));
        assertThat(newIssue.fields.timetracking.remainingEstimate, is("2h"));
        // A new issue starts unresolved, with no time spent, no votes and one watcher.
        assertThat(newIssue.fields.resolution, equalTo(null));
        assertThat(newIssue.fields.resolutiondate, equalTo(null));
        assertThat(newIssue.fields.timetracking.timeSpent, equalTo(null));
        assertThat(newIssue.fields.votes.votes, equalTo(0));
        assertThat(newIssue.fields.watches.watchCount, equalTo(1L));
        // Creation times are compared in milliseconds, so the new issue must be created strictly
        // after the original.
        assertThat(new DateTime(newIssue.fields.created).getMillis(), greaterThan(new DateTime(originalIssue.fields.created).getMillis()));
        // Story points are not copied to the new issue, but the epic link is.
        assertThat(newIssue.fields.get(STORY_POINT_CUSTOM_FIELD_ID_FULL_NAME), equalTo(null));
        assertThat(newIssue.fields.get("customfield_" + EmptyJiraDataSet.EPIC_LINK_CUSTOM_FIELD_ID), equalTo(issueKey(2)));
    }

    private String issueKey(final int issueNumber)
    {
        // For example, issueKey(3) gives "SP-3".
        return PROJECT_KEY + "-" + issueNumber;
    }
}
