/*
 * Integration tests for the start-sprint REST endpoints, run against a restored dataset on the
 * SCRUM board. Most tests either pick an existing sprint or create one, and may edit it through
 * the sprint client. They then fetch the start-sprint model, which holds the suggested name, dates
 * and goal, the issue lists and the flags, and either check it directly or turn it into a start
 * request and check the started sprint. All tests share the clients and the date format that
 * prepare builds from the environment data. Some tests switch the synced-sprints dark feature for
 * the whole site before they create or start a sprint.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.StartSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CreateSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.UpdateSprintRequest;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.emptyCollectionOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The tests assume what this archive sets up: the SCRUM board, project key PRO, sprint id 3 and
 * the estimate field customfield_10002 used further down.
 */
@Restore("active-sprint-data.zip")
public class StartSprintResourceTest extends AbstractGreenHopperRestTest
{
    /**
     * Used as the workflow transition that moves an issue to done in
     * testStartSprintModelContainsOnlyNotDoneIssue; the model is expected to leave out the issue
     * moved by it.
     */
    private final String TRANSITION_ID_DONE = "5";

    private StartSprintClient startSprintClient;

    private SprintClient sprintClient;

    private SimpleDateFormat simpleDateFormat;

    private ClientUtils clientUtils;

    private RapidViewConfigClient rapidViewConfigClient;

    /**
     * Builds every client and the date format on each call, which is why these fields are assigned
     * here rather than made final.
     */
    @Override
    public void prepare()
    {
        super.prepare();
        startSprintClient = new StartSprintClient(getEnvironmentData());
        sprintClient = new SprintClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        // The pattern must match the strings the server returns, because several tests compare
        // them exactly; for example 2020-03-13T12:23:34 renders as 13/Mar/20 12:23 PM, dropping
        // seconds. The English locale keeps month and AM/PM text fixed whatever the JVM default
        // locale is.
        simpleDateFormat = new SimpleDateFormat("dd/MMM/yy h:mm aa", Locale.ENGLISH);
    }

    /**
     * No assertion is needed: parse throws ParseException when a suggested date is missing from
     * the pattern's form, and that exception fails the test.
     */
    @Test
    public void testDatesAreSuggestedForSprintWithNoDates() throws ParseException
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);
        // The arguments are name, start date, end date, goal and a flag; empty start and end
        // strings leave the sprint undated, which is the case under test.
        final UpdateSprintRequest updateSprintRequest = new UpdateSprintRequest("Sprint", "", "", "", false);
        sprintClient.updateSprint(sprint.body.id, updateSprintRequest);

        final Response<StartSprintModel> startSprintModel = getStartSprintModel(sprint.body.id);
        simpleDateFormat.parse(startSprintModel.body.defaultStartDate);
        simpleDateFormat.parse(startSprintModel.body.defaultEndDate);
    }

    /**
     * Both dates are formatted with the shared pattern, so they carry minute precision only and
     * the server is expected to return these exact strings as the defaults.
     */
    @Test
    public void testDatesAreNotSuggestedForSprintWithDates()
    {
        final DateTime startDate = DateTime.now();
        final DateTime endDate = startDate.plusWeeks(2);
        final String startDateString = simpleDateFormat.format(startDate.toDate());
        final String endDateString = simpleDateFormat.format(endDate.toDate());

        final UpdateSprintRequest updateSprintRequest =
                new UpdateSprintRequest("Sprint", startDateString, endDateString, "", false);
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);
        sprintClient.updateSprint(sprint.body.id, updateSprintRequest);

        final Response<StartSprintModel> startSprintModel = getStartSprintModel(sprint.body.id);

        assertThat(startSprintModel.body.defaultStartDate, equalTo(startDateString));
        assertThat(startSprintModel.body.defaultEndDate, equalTo(endDateString));

    }

    /**
     * The sprint is given every issue from the dataset before it starts, and the name is changed
     * only in the request, so the response name shows that the request value wins over the stored
     * one.
     */
    @Test
    public void testChangeNameDuringStartingSprint()
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);
        clientUtils.addIssuesToSprint(sprint.body.id, ActiveSprintDataSet.ALL_ISSUES);

        final StartSprintRequest startSprintRequest = getStartSprintRequest(sprint.body);
        startSprintRequest.name = "JustNewName";

        final Response<SprintModel> sprintModelResponse = startSprintClient.startSprint(startSprintRequest);

        assertThat(sprintModelResponse.body.name, equalTo("JustNewName"));
    }

    /**
     * Sprint 3 comes from the restored data; the request is built straight from the model without
     * changes, so it uses exactly the server's suggested values.
     */
    @Test
    public void testStartSprint()
    {
        final Response<StartSprintModel> startSprintModel = getStartSprintModel(3L);

        final StartSprintRequest startSprintRequest = StartSprintRequest.create(startSprintModel.body);

        final Response<SprintModel> response = startSprintClient.startSprint(startSprintRequest);

        ResponseStatusCodeMatcher.assertOk(response);
    }

    /**
     * assertOk returns the body once the status is OK; the flag is changed on that model before
     * create copies it into the request.
     */
    @Test
    public void testStartSprintWithAutoStartStop()
    {
        final StartSprintModel startSprintModel = ResponseStatusCodeMatcher.assertOk(getStartSprintModel(3L));

        startSprintModel.autoStartStop = true;

        final StartSprintRequest startSprintRequest = StartSprintRequest.create(startSprintModel);

        final SprintModel sprint = ResponseStatusCodeMatcher.assertOk(startSprintClient.startSprint(startSprintRequest));

        assertTrue("AutoStartStop should be set to true as requested", sprint.autoStartStop);
    }

    /**
     * Parsed without a zone, so DateTime uses the JVM default zone. Expected strings are traced
     * through the pattern: 12:23:34 on 2020-03-13 gives 13/Mar/20 12:23 PM, with hour 12 shown
     * under h as 12 and seconds dropped.
     */
    @Test
    public void testGetStartSprintModelWithAutoStartStop()
    {
        final String GOAL = "goal 1";
        final String NAME = "name 1";
        final DateTime START_DATE = DateTime.parse("2020-03-13T12:23:34");
        final DateTime END_DATE = DateTime.parse("2021-03-13T12:23:34");
        final String START_DATE_EXPECTED = "13/Mar/20 12:23 PM";
        final String END_DATE_EXPECTED = "13/Mar/21 12:23 PM";

        // The builder sets every field the model is later checked against, so each assertion below
        // maps to one builder call.
        CreateSprintRequest createSprintRequest = CreateSprintRequest
            .builder()
            .autoStartStop(true)
            .name(NAME)
            .endDate(END_DATE)
            .startDate(START_DATE)
            .goal(GOAL)
            .build();

        SprintModel sprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id, createSprintRequest));

        final StartSprintModel startSprintModel = ResponseStatusCodeMatcher.assertOk(getStartSprintModel(sprint.getId()));

        assertTrue("AutoStartStop should be set to true as provided", startSprintModel.autoStartStop);
        assertThat("Name should be as provided", startSprintModel.defaultName, equalTo("name 1"));
        assertThat("End date should be as provided", startSprintModel.defaultEndDate, equalTo(END_DATE_EXPECTED));
        assertThat("Start date of the sprint should be as provided", startSprintModel.defaultStartDate, equalTo(START_DATE_EXPECTED));
        assertThat("Goal should be as provided", startSprintModel.goal, equalTo("goal 1"));
    }

    /**
     * Always queries the SCRUM board; the argument is the sprint id, so every model fetch in this
     * class is scoped to that board.
     */
    private Response<StartSprintModel> getStartSprintModel(long existingSprintId)
    {
        return startSprintClient.getStartSprintModel(ActiveSprintDataSet.RapidViews.SCRUM.id, existingSprintId);
    }

    /**
     * A new sprint has no goal, and the model is expected to give an empty string rather than
     * null.
     */
    @Test
    public void testEditSprintGoalEmptyShouldReturnEmptyString()
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        final Response<StartSprintModel> startSprintModel = getStartSprintModel(sprint.body.id);

        assertThat(startSprintModel.body.goal, equalTo(""));

    }

    @Test
    public void testEditSprintGoalShouldReturnEditedString()
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        // victory is passed as the fourth argument, the goal; the dates stay empty.
        final UpdateSprintRequest updateSprintRequest = new UpdateSprintRequest("Sprint", "", "", "victory", false);
        sprintClient.updateSprint(sprint.body.id, updateSprintRequest);

        final Response<StartSprintModel> startSprintModel = getStartSprintModel(sprint.body.id);

        assertThat(startSprintModel.body.goal, equalTo("victory"));

    }

    /**
     * The sprint is started through the internal client but read back through the public API
     * client, so the activated date is checked in the public representation.
     */
    @Test
    public void testStartSprintSetsActivatedDate()
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        StartSprintRequest startSprintRequest = getStartSprintRequest(sprint.body);
        startSprintClient.startSprint(startSprintRequest);

        // Fully qualified because its simple name clashes with the internal SprintClient imported
        // above.
        final com.atlassian.functest.greenhopper.rest.api.SprintClient publicRestClient = new com.atlassian.functest.greenhopper.rest.api.SprintClient(getEnvironmentData());
        Response<SprintJson> response1 = publicRestClient.getSprint(sprint.body.id);
        assertNotNull(response1.body.getActivatedDate());
    }

    /**
     * emptyCollectionOf also fails on a null list, so this checks that the list is present and has
     * no entries.
     */
    @Test
    public void testEmptySprintStartModelContainsNoIssues()
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        final Response<StartSprintModel> response = getStartSprintModel(sprint.body.id);

        assertThat(response.body.issuesForSprint, emptyCollectionOf(String.class));
    }

    /**
     * Both issues are added to the sprint before one is moved to done, so the done one is in the
     * sprint but should be filtered out of the model.
     */
    @Test
    public void testStartSprintModelContainsOnlyNotDoneIssue()
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        final String doneIssueKey = clientUtils.createIssue("Task", "PRO", "done task").key;
        final String notDoneIssueKey = clientUtils.createIssue("Task", "PRO", "not done task").key;

        clientUtils.addIssuesToSprint(sprint.body.id, doneIssueKey, notDoneIssueKey);
        clientUtils.transitionIssue(doneIssueKey, TRANSITION_ID_DONE);

        final Response<StartSprintModel> response = getStartSprintModel(sprint.body.id);

        // contains needs exactly this one element, so this alone already excludes the done issue;
        // the next line states that exclusion explicitly.
        assertThat(response.body.issuesForSprint, contains(notDoneIssueKey));
        assertThat(response.body.issuesForSprint, not(contains(doneIssueKey)));
    }

    /**
     * Only the parent is added; the subtask is created under it but is expected to stay out of the
     * model's issue list.
     */
    @Test
    public void testStartSprintModelContainsOnlyParentIssue()
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        final String parent = clientUtils.createIssue("Task", "PRO", "parent not done task").key;
        final String subtask = clientUtils.createSubTask(parent, "not done subtask").key;

        clientUtils.addIssuesToSprint(sprint.body.id, parent);

        final Response<StartSprintModel> response = getStartSprintModel(sprint.body.id);

        assertThat(response.body.issuesForSprint, contains(parent));
        assertThat(response.body.issuesForSprint, not(contains(subtask)));
    }

    /**
     * The same sprint is queried before and after deletion, so the first assertion proves the
     * issue was listed and the second that deletion removes it.
     */
    @Test
    public void testStartSprintModelContainsNoIssuesWhenIssueDeleted()
    {
        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        final String issue = clientUtils.createIssue("Task", "PRO", "parent not done task").key;

        clientUtils.addIssuesToSprint(sprint.body.id, issue);

        final Response<StartSprintModel> response = getStartSprintModel(sprint.body.id);

        assertThat(response.body.issuesForSprint, contains(issue));
        clientUtils.deleteIssue(issue);
        final Response<StartSprintModel> afterDeletionResponse = getStartSprintModel(sprint.body.id);

        assertThat(afterDeletionResponse.body.issuesForSprint, not(contains(issue)));
    }

    /**
     * With the board set to estimate by customfield_10002 and track by time estimate, three
     * stories cover the cases. Points 20 on the field: estimated but no tracking value. No values:
     * in both lists. Original estimate 20m: tracked but not estimated. All three still appear in
     * issuesForSprint.
     */
    @Test
    public void testStartSprintModelContainsAllStoriesWhenRemainingEstimateIsSetUp()
    {
        // Must run before the sprint and issues are created, since the model's estimate lists
        // depend on the board configuration.
        setRemainingTimeEstimateForBoardConfig();

        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        final String estimatedStory = clientUtils.createStoryWithPoints("PRO", "estimated task", "20", "customfield_10002").key;
        final String notEstimatedStory = clientUtils.createIssue("Story", "PRO", "not estimated task").key;
        final String timeRemainingButNotEstimatedStory = clientUtils.createStoryWithPoints("PRO", "not estimated task with time remaining set", "20m", "timeoriginalestimate").key;

        clientUtils.addIssuesToSprint(sprint.body.id, notEstimatedStory, estimatedStory, timeRemainingButNotEstimatedStory);

        final Response<StartSprintModel> response = getStartSprintModel(sprint.body.id);

        assertThat(response.body.noTrackingEstimateIssues, containsInAnyOrder(estimatedStory, notEstimatedStory));
        assertThat(response.body.noTrackingEstimateIssues, not(contains(timeRemainingButNotEstimatedStory)));

        assertThat(response.body.issuesNotEstimated, containsInAnyOrder(timeRemainingButNotEstimatedStory, notEstimatedStory));
        assertThat(response.body.issuesNotEstimated, not(contains(estimatedStory)));

        assertThat(response.body.issuesForSprint, containsInAnyOrder(estimatedStory, notEstimatedStory, timeRemainingButNotEstimatedStory));
    }

    /**
     * Covers the empty case under the same board configuration: only an OK response is required,
     * with no issues to classify.
     */
    @Test
    public void testNoIssuesSprintCanBeEditedFromDialogWhenRemainingEstimateIsSetUp()
    {
        setRemainingTimeEstimateForBoardConfig();

        final Response<SprintModel> sprint = sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        ResponseStatusCodeMatcher.assertOk(getStartSprintModel(sprint.body.id));
    }

    /**
     * The request is built before the feature is enabled, but the sprint is created after, so
     * creation and the model fetch both run with synced sprints on; synced true should give
     * canUpdateDates false.
     */
    @Test
    public void testCannotUpdateDatesForSyncedSprints()
    {
        final DateTime startDate = DateTime.now();
        final DateTime endDate = startDate.plusWeeks(2);
        CreateSprintRequest createSprintRequest = CreateSprintRequest
                .builder()
                .name("synced sprint")
                .endDate(endDate)
                .startDate(startDate)
                .goal("GOAL")
                .synced(true)
                .build();
        // We need it to check if it disables updating start date correctly
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SYNCED_SPRINTS);

        final SprintModel sprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id, createSprintRequest));

        final StartSprintModel sprintModel = ResponseStatusCodeMatcher.assertOk(getStartSprintModel(sprint.getId()));

        assertThat("Can not update dates for synced sprints", sprintModel.canUpdateDates, equalTo(false));

    }

    /**
     * Same setup as the synced case but with synced false, which should leave canUpdateDates true;
     * the sprint name is reused even though this sprint is not synced.
     */
    @Test
    public void testCanUpdateDatesForNotSyncedSprints()
    {
        final DateTime startDate = DateTime.now();
        final DateTime endDate = startDate.plusWeeks(2);
        CreateSprintRequest createSprintRequest = CreateSprintRequest
                .builder()
                .name("synced sprint")
                .endDate(endDate)
                .startDate(startDate)
                .goal("GOAL")
                .synced(false)
                .build();
        // We need it to check if it disables updating start date correctly
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SYNCED_SPRINTS);

        final SprintModel sprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id, createSprintRequest));

        final StartSprintModel sprintModel = ResponseStatusCodeMatcher.assertOk(getStartSprintModel(sprint.getId()));

        assertThat("Can update dates for standard sprints", sprintModel.canUpdateDates, equalTo(true));
    }

    /**
     * createSyncSprint leaves the feature disabled, so it is enabled again here before the start
     * request is built and sent.
     */
    @Test
    public void testStartSprintCannotUnsyncSprintWithSyncedSprintsEnabled()
    {
        final SprintModel syncSprint = createSyncSprint();
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SYNCED_SPRINTS);

        final StartSprintRequest startSprintRequest = getStartSprintRequest(syncSprint);

        final Response<SprintModel> sprintSprintResponse = startSprintClient.startSprint(startSprintRequest);

        SprintModel startedSprint = ResponseStatusCodeMatcher.assertOk(sprintSprintResponse);

        assertThat("Start sprint can not unsync sprint", startedSprint.synced, equalTo(true));
    }

    /**
     * The feature stays disabled from createSyncSprint onward; starting must still keep the stored
     * synced flag true.
     */
    @Test
    public void testStartSprintCannotUnsyncSprintWithSyncedSprintsDisabled()
    {
        final SprintModel syncSprint = createSyncSprint();
        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.SYNCED_SPRINTS);

        final StartSprintRequest startSprintRequest = getStartSprintRequest(syncSprint);
        final Response<SprintModel> startSprintResponse = startSprintClient.startSprint(startSprintRequest);
        SprintModel startedSprint = ResponseStatusCodeMatcher.assertOk(startSprintResponse);

        assertThat("Start sprint can not unsync sprint", startedSprint.synced, equalTo(true));
    }

    /**
     * Enables synced sprints only around creation and disables them afterwards, so callers always
     * receive the sprint with the feature off. The sprint starts one week from now and ends one
     * week after that.
     */
    private SprintModel createSyncSprint()
    {
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.SYNCED_SPRINTS);
        final DateTime startDate = DateTime.now().plusWeeks(1);
        final DateTime endDate = startDate.plusWeeks(1);

        final CreateSprintRequest createSprintRequest = CreateSprintRequest
                .builder()
                .name("synced sprint")
                .endDate(endDate)
                .startDate(startDate)
                .goal("GOAL")
                .synced(true)
                .build();

        final SprintModel sprintModel = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id, createSprintRequest));

        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.SYNCED_SPRINTS);

        return sprintModel;
    }

    /**
     * Works for any sprint despite the parameter name: it fetches the model for the sprint's id
     * and builds a request from the server's defaults, which callers may then change.
     */
    private StartSprintRequest getStartSprintRequest(final SprintModel syncSprint)
    {
        final Response<StartSprintModel> startSprintModel = getStartSprintModel(syncSprint.id);
        return StartSprintRequest.create(startSprintModel.body);
    }

    /**
     * Both ids carry the field_ prefix; estimation uses the custom field that
     * createStoryWithPoints fills with points, and tracking uses the time estimate field.
     */
    private void setRemainingTimeEstimateForBoardConfig()
    {
        final String estimationStatisticId = "field_customfield_10002";
        final String trackingStatisticId = "field_timeestimate";
        rapidViewConfigClient.putEstimationConfig(ActiveSprintDataSet.RapidViews.SCRUM.id, estimationStatisticId,
                trackingStatisticId);
    }
}
