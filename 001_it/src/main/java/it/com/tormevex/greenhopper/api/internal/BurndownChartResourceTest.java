/*
 * Integration tests for the sprint burndown report, run against a dataset restored from
 * active-sprint-data.zip. Each test changes board or sprint state through REST clients, fetches
 * the ScopeChangeBurndownModel for a board and sprint, then checks its changes, issue summaries,
 * open/close entries or warning message. The warning tests build a fresh scrum board over a saved
 * filter that excludes chosen issues, then query sprint 3 on that board. The clients are rebuilt
 * in prepare before each test, so every helper depends on prepare having run first.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.DetailsViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidChartClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.BurndownChangeModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.ScopeChangeBurndownModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.ScopeChangeBurndownModel.BurndownOpenCloseChange;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.UpdateFieldRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.UpdateSprintRequest;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.atlassian.jira.testkit.client.restclient.Worklog;
import com.atlassian.jira.testkit.client.restclient.WorklogClient;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

/**
 * Integration tests for BurndownChartResource
 */
@Restore ("active-sprint-data.zip")
public class BurndownChartResourceTest extends AbstractGreenHopperRestTest
{
	// Formats sprint start and end dates for the update-sprint request: day, abbreviated month,
	// two-digit year, then a 12-hour clock with an AM/PM marker.
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MMM/yy h:mm a");

	private static final DateTimeFormatter DATE_TIME_ISO_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private Logger log = LoggerFactory.getLogger(BurndownChartResourceTest.class);

	// Each client field is reassigned in prepare before every test, so helpers always use clients
	// built for the current run.
	private ClientUtils clientUtils;

	private SprintClient sprintClient;

	private RapidChartClient rapidChartClient;

	private CompleteSprintClient completeSprintClient;

	private DetailsViewClient detailsViewClient;

	private TransitionsClient transitionsClient;

	private RapidViewConfigClient rapidViewConfigClient;

	private WorklogClient worklogClient;

	private RapidViewClient rapidViewClient;

	@Override
	@Before
	public void prepare()
	{
		// Base-class setup runs first; every client below is then created from
		// getEnvironmentData().
		super.prepare();
		clientUtils = new ClientUtils(getEnvironmentData());
		sprintClient = new SprintClient(getEnvironmentData());
		completeSprintClient = new CompleteSprintClient(getEnvironmentData());
		rapidChartClient = new RapidChartClient(getEnvironmentData());
		detailsViewClient = new DetailsViewClient(getEnvironmentData());
		transitionsClient = new TransitionsClient(getEnvironmentData());
		rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
		worklogClient = new WorklogClient(getEnvironmentData());
		rapidViewClient = new RapidViewClient(getEnvironmentData());
	}

	/**
	 * Create a sprint with issues. Start the sprint with a certain start and end date and ensure the scope change burndown
	 * model contains the correct details.
	 * <ul>
	 * <li>Setup
	 * <ul>
	 * <li>Transition PRO-11</li>
	 * <li>Complete sprint 3</li>
	 * <li>Estimate points set on PRO-5, PRO-6, PRO-7  -
	 * <ul>
	 * <li>Issue - PRO-5, Story Points: 5</li>
	 * <li>Issue - PRO-6, Story Points: 6</li>
	 * <li>Issue - PRO-7, Story Points: 7</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * </li>
	 * <li>Create and start a sprint containing PRO-5, PRO-6 and PRO-7</li>
	 * <li>update the sprint start and end dates</li>
	 * <li>Get the scope change burndown model for the sprint and validate the changes, ensuring there are no changes
	 * after the sprint start.</li>
	 * </ul>
	 */
	@Test
	public void testBurndownChartHappyPath()
	{
		// The existing sprint is completed before a new sprint is created and started on the same
		// SCRUM board.
		completeExistingSprint();
		// Story points are set before the new sprint exists, so these edits happen before its
		// start time and must not show up as changes after it.
		setStoryPoints("PRO-5", "5");
		setStoryPoints("PRO-6", "6");
		setStoryPoints("PRO-7", "7");
		// Both dates are read from the clock now: start is now plus two minutes, end is now plus
		// one week.
		DateTime startDate = getSprintStartDate();
		DateTime endDate = getSprintEndDate();
		SprintModel newSprint = clientUtils.createAndStartSprint("Sprint for Scope Change", ActiveSprintDataSet.RapidViews.SCRUM.id, "PRO-5", "PRO-6", "PRO-7");

		UpdateSprintRequest updateSprintRequest = new UpdateSprintRequest();
		// The sprint keeps its generated name; only the start and end dates change, sent as
		// strings in the DATE_TIME_FORMATTER pattern.
		updateSprintRequest.name = newSprint.name;
		updateSprintRequest.startDate = DATE_TIME_FORMATTER.print(startDate);
		updateSprintRequest.endDate = DATE_TIME_FORMATTER.print(endDate);
		// assertOk fails the test on a non-OK status and returns the updated sprint, which
		// replaces the one returned by createAndStartSprint.
		newSprint = ResponseStatusCodeMatcher.assertOk(sprintClient.updateSprint(newSprint.id, updateSprintRequest));

		assertThat(newSprint, notNullValue());

		// The body is read without a status check, so a missing model is caught by the null
		// assertion that follows.
		final ScopeChangeBurndownModel scopeChangeBurndownModel = rapidChartClient.getBurndownChartModel(ActiveSprintDataSet.RapidViews.SCRUM.id, newSprint.id).body;

		assertThat(scopeChangeBurndownModel, notNullValue());
		assertThat(scopeChangeBurndownModel.changes, notNullValue());

		// no changes should have occurred after the sprint start time
		assertNoChangesAfterSprintStart(scopeChangeBurndownModel);

		assertThat(scopeChangeBurndownModel.issueToSummary, notNullValue());
		// Exactly three summaries are expected, one for each issue added to the sprint, with
		// titles taken from the restored dataset.
		assertThat(scopeChangeBurndownModel.issueToSummary.entrySet(), hasSize(3));
		assertThat(scopeChangeBurndownModel.issueToSummary, hasEntry("PRO-5", "A story"));
		assertThat(scopeChangeBurndownModel.issueToSummary, hasEntry("PRO-6", "Another story"));
		assertThat(scopeChangeBurndownModel.issueToSummary, hasEntry("PRO-7", "An important story"));
	}

	@Test
	public void testBurndownAuditEntryValues() throws Exception
	{
		// The sprint holds a single issue: the first backlog story in the dataset.
		final String issueKey = ActiveSprintDataSet.BACKLOG_STORIES[0];
		SprintModel sprintModel = clientUtils.createAndStartSprint("Audit log test sprint", ActiveSprintDataSet.RapidViews.SCRUM.id, issueKey);
		ScopeChangeBurndownModel burndownModel = rapidChartClient.getBurndownChartModelWithTransformedAuditLog(ActiveSprintDataSet.RapidViews.SCRUM.id, sprintModel.id);

		// Straight after the sprint starts, there is one open/close entry, and both the earliest
		// and latest transformed entries are OPEN.
		assertBurndownModelOpenCloseChanges(
				burndownModel,
				1,
				burndownModel.lastUserWhoClosedHtml,
				BurndownOpenCloseChange.Operation.OPEN,
				BurndownOpenCloseChange.Operation.OPEN
		);

		// Completing the sprint should record a second entry, a CLOSE.
		ResponseStatusCodeMatcher.assertOk(completeSprintClient.postCompleteSprint(sprintModel.id, ActiveSprintDataSet.RapidViews.SCRUM.id));

		burndownModel = rapidChartClient.getBurndownChartModelWithTransformedAuditLog(ActiveSprintDataSet.RapidViews.SCRUM.id, sprintModel.id);

		// After completion there are two entries, the earliest OPEN and the latest CLOSE, and the
		// closing-user HTML must contain "admin".
		assertBurndownModelOpenCloseChanges(
				burndownModel,
				2,
				"admin",
				BurndownOpenCloseChange.Operation.OPEN,
				BurndownOpenCloseChange.Operation.CLOSE
		);
	}

	@Test
	public void testBurndownChartWarningMessageIfOnlySubTasksInSprint()
	{
		// The new board's filter excludes every key in SPRINT_ISSUES; the expected warning for
		// sprint 3 is the only-subtasks message.
		final String[] issuesToFilter = ActiveSprintDataSet.SPRINT_ISSUES;
		final String expectedMessagePropertyKey = "gh.report.sprint.only.subtasks.present";

		final Long boardId = createBoardForIssues(issuesToFilter);

		// Sprint 3 is queried on the newly created board, not on the dataset's SCRUM board.
		ScopeChangeBurndownModel scopeChangeBurndownModel = ResponseStatusCodeMatcher.assertOk(rapidChartClient.getBurndownChartModel(boardId, Long.valueOf(3)));

		assertScopeChangeBurndownModelWarningMessage(scopeChangeBurndownModel, expectedMessagePropertyKey);
		assertScopeChangeBurndownModelHasNoData(scopeChangeBurndownModel);
	}

	@Test
	public void testBurndownChartWarningMessageIfNoIssues()
	{
		// Excluding ALL_ISSUES leaves the board filter matching none of the dataset's issues, so
		// the no-issues warning is expected.
		final String[] issuesToFilter = ActiveSprintDataSet.ALL_ISSUES;
		final String expectedMessagePropertyKey = "gh.report.sprint.no.issues.present";

		final Long boardId = createBoardForIssues(issuesToFilter);

		ScopeChangeBurndownModel scopeChangeBurndownModel = ResponseStatusCodeMatcher.assertOk(rapidChartClient.getBurndownChartModel(boardId, Long.valueOf(3)));

		assertScopeChangeBurndownModelWarningMessage(scopeChangeBurndownModel, expectedMessagePropertyKey);
		assertScopeChangeBurndownModelHasNoData(scopeChangeBurndownModel);
	}

	@Test
	public void testBurndownChartWarningMessageIfNoIssuesForJiraTimeTracking()
	{
		final String[] issuesToFilter = ActiveSprintDataSet.ALL_ISSUES;
		final String expectedMessagePropertyKey = "gh.report.sprint.no.issues.present";

		final Long boardId = createBoardForIssues(issuesToFilter);
		// The board's estimation is switched to the two time-tracking fields before the fetch, so
		// the same no-issues warning and empty changes are checked under that estimation.
		rapidViewConfigClient.putEstimationConfig(boardId, "field_timeoriginalestimate", "field_timeestimate");

		ScopeChangeBurndownModel scopeChangeBurndownModel = ResponseStatusCodeMatcher.assertOk(rapidChartClient.getBurndownChartModel(boardId, Long.valueOf(3)));

		assertScopeChangeBurndownModelWarningMessage(scopeChangeBurndownModel, expectedMessagePropertyKey);
		assertScopeChangeBurndownModelHasNoData(scopeChangeBurndownModel);
	}

	/**
	 * Utility function - checks that the model contains no changes
	 *
	 * @param scopeChangeBurndownModel model to validate
	 */
	private void assertScopeChangeBurndownModelHasNoData(ScopeChangeBurndownModel scopeChangeBurndownModel)
	{
		// The changes map must be present and hold no timestamps at all.
		assertThat(scopeChangeBurndownModel.changes.size(), is(0));
	}

	/**
	 * Utility function to create a saved filter to filter out some issues, and then create a board over it. This is used
	 * to simulate not having estimate or other issues for some tests.
	 *
	 * @param issuesToFilter the issues to filter out from a standard dataset
	 * @return the id of a new saved board
	 */
	private Long createBoardForIssues(final String[] issuesToFilter)
	{
		// The filter is created first because the board is built over it. The board name embeds
		// the filter id, so filter 10100 gives "Scrum board with filter 10100".
		final Long filterId = createSavedFilterToFilterIssues(issuesToFilter);

		final CreateAdvancedRequest createAdvancedRequest = new CreateAdvancedRequest().
				name("Scrum board with filter " + filterId).
				filterId(filterId).
				methodology("scrum");
		final CreateResponse createResponse = ResponseStatusCodeMatcher.assertOk(rapidViewClient.postCreateViewAdvanced(createAdvancedRequest));
		// Callers pass this board id straight into getBurndownChartModel.
		return createResponse.id;
	}

	/**
	 * Utility test helper function to ensure the ScopeChangeBurndownModel validates against certain standard assumptions
	 * for all tests in this class. Checks for a valid model and warning message.
	 *
	 * @param scopeChangeBurndownModel the model being tested
	 * @param expectedMessagePropertyKey warning message property being checked against
	 */
	private void assertScopeChangeBurndownModelWarningMessage(ScopeChangeBurndownModel scopeChangeBurndownModel, String expectedMessagePropertyKey)
	{
		assertThat("Model should not be null", scopeChangeBurndownModel, notNullValue());
		assertThat("Warning message should not be null", scopeChangeBurndownModel.warningMessage, notNullValue());
		final String actualMessage = scopeChangeBurndownModel.warningMessage;
		// The expected text is resolved through the backdoor i18n lookup for English_US, so the
		// test compares against the localized string rather than the property key.
		final String expectedMessage = backdoor().i18n().getText(expectedMessagePropertyKey, "English_US");
		assertThat("Warning message string is as expected", actualMessage, is(expectedMessage));
	}

	/**
	 * Utility function to create a saved filter that excludes the given issues
	 */
	private Long createSavedFilterToFilterIssues(String... issueKeys)
	{
		// Keys PRO-1 and PRO-2 give the JQL "project = Project AND key not in (PRO-1,PRO-2) ORDER
		// BY Rank" and the filter name "Filter Out PRO-1,PRO-2". The filter is created as admin,
		// and the returned id string is parsed to a Long, so a non-numeric id throws
		// NumberFormatException.
		return Long.parseLong(backdoor().searchRequests().createFilter("admin", "project = Project AND key not in (" + StringUtils.join(issueKeys, ",") + ") ORDER BY Rank",
				"Filter Out " + StringUtils.join(issueKeys, ",") , ""));
	}

	private void calculateRemainingTimeEstimate(ScopeChangeBurndownModel model)
	{
		for (final List<BurndownChangeModel> changes : model.changes.values())
		{
			for (final BurndownChangeModel change : changes)
			{
				if (change.timeC == null || change.timeC.timeSpent == null)
				{
					break;
				}
				final Long oldEstimate = change.timeC.oldEstimate;
				final Long newEstimate = change.timeC.newEstimate;
				final Long timeSpent = change.timeC.timeSpent;

				System.out.println("oldEstimate: " + oldEstimate + ", newEstimate: " + newEstimate + ", timeSpent: " + timeSpent);
			}
		}
	}

	/**
	 * Util to log work on an issue
	 *
	 * @param issue the issue key
	 */
	private Worklog logWork(final String issue, final String timeSpent, final DateTime startedTime)
	{
		Worklog worklog = new Worklog();
		worklog.comment = "Logged work : " + timeSpent;
		worklog.timeSpent = timeSpent;
		worklog.started = DATE_TIME_ISO_FORMATTER.print(startedTime);
		worklog = ResponseStatusCodeMatcher.assertCreated(worklogClient.post(issue, worklog));
		return worklog;
	}

	private Worklog changeWorklogTimeSpent(final String issueKey, final Worklog worklogToChange, final String timeSpent)
	{
		final Worklog worklog = new Worklog();
		worklog.id = worklogToChange.id;
		worklog.timeSpent = timeSpent;
		DateTime startedWork = new DateTime();
		startedWork = startedWork.minusMinutes(1);
		worklog.started = DATE_TIME_ISO_FORMATTER.print(startedWork);
		return ResponseStatusCodeMatcher.assertOk(worklogClient.put(issueKey, worklog));
	}

	private Worklog changeWorklogStartTime(final String issueKey, final Worklog worklogToChange, final DateTime startTime)
	{
		final Worklog worklog = new Worklog();
		worklog.id = worklogToChange.id;
		worklog.timeSpent = worklogToChange.timeSpent;
		worklog.started = DATE_TIME_ISO_FORMATTER.print(startTime);
		return ResponseStatusCodeMatcher.assertOk(worklogClient.put(issueKey, worklog));
	}

	/**
	 * Util to complete the current sprint
	 */
	private void completeExistingSprint()
	{
		// Transition PRO-11
		ResponseStatusCodeMatcher.assertNoContent(transitionsClient.postResponse("PRO-11", new IssueUpdateRequest().transition(ResourceRef.withId("2"))));
		// Complete the sprint
		ResponseStatusCodeMatcher.assertOk(completeSprintClient.postCompleteSprint(Long.valueOf(3), ActiveSprintDataSet.RapidViews.SCRUM.id));
	}

	// The value is sent as a string to customfield_10002 through the details-view endpoint, and
	// the test fails unless the response is OK.
	private void setStoryPoints(final String issueIdOrKey, final String number)
	{
		final UpdateFieldRequest updateRequest = new UpdateFieldRequest().issueIdOrKey(issueIdOrKey).fieldId("customfield_10002").newValue(number);
		ResponseStatusCodeMatcher.assertOk(detailsViewClient.putUpdateFieldResponse(updateRequest));
	}

	private DateTime getSprintStartDate()
	{
		// start the sprint a few minutes from now
		DateTime start = new DateTime();
		// A call made at time t returns t plus two minutes; this value later becomes the sprint's
		// start date.
		start = start.plusMinutes(2);
		return start;
	}

	private DateTime getSprintEndDate()
	{
		// sprint can end a week from now
		DateTime end = new DateTime();
		// A call made at time t returns t plus one week; this value later becomes the sprint's end
		// date.
		end = end.plusWeeks(1);
		return end;
	}

	private void assertNoChangesAfterSprintStart(final ScopeChangeBurndownModel model)
	{
		// Each key is a change timestamp compared with model.startTime. A key strictly greater
		// fails the test, and the message includes that timestamp and its changes. A change
		// exactly at the start time passes.
		for (Long timestamp : model.changes.keySet())
		{
			if (timestamp > model.startTime)
			{
				fail(format("Found a change at time '%d' in the burndown model which occurred after sprint start: %s",
						timestamp, model.changes.get(timestamp)));
			}
		}

	}

	private void assertBurndownModelOpenCloseChanges(ScopeChangeBurndownModel burndownModel, int size,
			String expectedLastClosingUser, BurndownOpenCloseChange.Operation firstOperation,
			BurndownOpenCloseChange.Operation lastOperation)
	{
		// the transformed open/close changes map each timestamp to a list; take the first change of the earliest and latest entries
		final BurndownOpenCloseChange firstChange = burndownModel.transformedOpenCloseChanges.firstEntry().getValue().get(0);
		// lastEntry is the latest timestamp in the transformed map; when several changes share
		// that timestamp, only the first is checked.
		final BurndownOpenCloseChange lastChange = burndownModel.transformedOpenCloseChanges.lastEntry().getValue().get(0);

		// The count is taken from the untransformed openCloseChanges, while the operations are
		// read from the transformed map.
		assertThat("The correct number of entries is present.", burndownModel.openCloseChanges.size(), is(size));
		assertThat("The first operation is correct.", firstChange.operation, is(firstOperation));
		assertThat("The last operation is correct.", lastChange.operation, is(lastOperation));

		// A null expected user skips the check. Otherwise it is a substring test on the HTML, so
		// "admin" passes whenever the HTML contains it anywhere.
		if (expectedLastClosingUser != null)
		{
			assertThat("Last closing user is correct.", StringUtils.contains(burndownModel.lastUserWhoClosedHtml,
					expectedLastClosingUser), is(true));
		}
	}
}
