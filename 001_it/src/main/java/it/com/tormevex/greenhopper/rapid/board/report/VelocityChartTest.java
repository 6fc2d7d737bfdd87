/*
 * Browser-driven integration tests for the velocity chart report, run against data restored from
 * the named backup. Each test opens the chart through goToVelocityChart, then checks either an
 * empty state or a populated chart, its velocity summary and its sprint table. The happy path
 * creates and completes sprints through REST clients, moves their dates back with the backdoor
 * client, then switches date ranges and the max-sprint setting. Helpers build row matchers and
 * format instants in the user's timezone so expected cells match what the page renders.
 */
package it.com.tormevex.greenhopper.rapid.board.report;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidChartClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintBackdoorClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.StartSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.EditSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.Charts;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.VelocityChartView;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.hamcrest.Matcher;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.NO_CONTENT;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static java.time.temporal.ChronoUnit.DAYS;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasProperty;
import static org.junit.Assert.assertThat;

/**
 * The no-sprints-in-timeframe test deletes nothing, so it relies on every sprint in this backup
 * lying outside the chart's default date range.
 */
@Restore("eight-complete-sprints.zip")
public class VelocityChartTest extends AbstractGreenHopperWebTest
{
    @Inject
    protected static GreenHopperNavigator navigator;
    @Inject
    private ClientUtils clientUtils;
    @Inject
    private StartSprintClient startSprintClient;
    @Inject
    private SprintBackdoorClient sprintBackdoorClient;
    @Inject
    private SprintClient sprintClient;

    /**
     * These two clients are not injected; prepare builds them from the environment data.
     */
    private RapidChartClient rapidChartClient;
    private CompleteSprintClient completeSprintClient;

    /**
     * Two-digit day, abbreviated month, two-digit year and a 12-hour clock with AM/PM marker,
     * matching the start and end date cells of the velocity table.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd/MMM/yy h:mm a");
    /**
     * Etc zone names invert the sign, so this zone is UTC+5.
     */
    private static final String USER_TIMEZONE_GMT_PLUS_5 = "Etc/GMT-5";
    private static final ZoneId USER_ZONE_ID = ZoneId.of(USER_TIMEZONE_GMT_PLUS_5);

    /**
     * Reassigned on every goToVelocityChart call.
     */
    ReportMode reportMode;

    @Override
    public void prepare()
    {
        this.completeSprintClient = new CompleteSprintClient(this.getEnvironmentData());
        this.rapidChartClient = new RapidChartClient(this.getEnvironmentData());
        super.prepare();
    }

    @Test
    public void testEmptyStateNoSprintsAtAll()
    {
        // Sprints must be gone before navigating so the page renders the no-sprints message rather
        // than the wrong-timeframe one.
        removeAllSprints();
        final VelocityChartView velocityChart = goToVelocityChart();

        final VelocityChartView.EmptyState emptyState = velocityChart.getEmptyState();
        assertThat(emptyState.getImgUrl(), equalTo(getEnvironmentData().getBaseUrl() + "/images/empty-states/no-results.svg"));
        assertThat(emptyState.getHeaderContent(), equalTo("We couldn't find any sprints"));
        assertThat(emptyState.getDetailsContent(), equalTo("Once your team completes a sprint, we'll show your velocity here."));

        // In an empty state the date picker and viewing options remain usable while the chart,
        // table and feedback button are hidden.
        waitUntilTrue(velocityChart.dateRangePickerPresent());
        waitUntilFalse(velocityChart.feedbackCollectorButtonPresent());
        waitUntilFalse(velocityChart.chartIsPresent());
        waitUntilTrue(velocityChart.viewingOptionsVisible());
        waitUntilFalse(velocityChart.velocityTablePresent());
    }

    @Test
    public void testEmptyStateNoSprintsInTimeframe()
    {
        final VelocityChartView velocityChart = goToVelocityChart();

        final VelocityChartView.EmptyState emptyState = velocityChart.getEmptyState();
        assertThat(emptyState.getImgUrl(), equalTo(getEnvironmentData().getBaseUrl() + "/images/empty-states/no-results.svg"));
        assertThat(emptyState.getHeaderContent(), equalTo("We couldn't find any sprints"));
        assertThat(emptyState.getDetailsContent(), equalTo("Choose a different timeframe, and we'll look again."));

        waitUntilTrue(velocityChart.dateRangePickerPresent());
        waitUntilFalse(velocityChart.feedbackCollectorButtonPresent());
        waitUntilFalse(velocityChart.chartIsPresent());
        waitUntilTrue(velocityChart.viewingOptionsVisible());
        waitUntilFalse(velocityChart.velocityTablePresent());
    }

    @Test
    public void testHappyPath()
    {
        // Table dates are rendered in this zone, and formatDateForUser uses the same zone to build
        // the expected strings.
        backdoor().userProfile().changeUserTimezone("admin", USER_TIMEZONE_GMT_PLUS_5);
        // Points 1 and 2 give Happy1 a committed total of 3, of which only the finished story's 1
        // counts as completed.
        final IssueCreateResponse storyFinished = clientUtils.createStoryWithPoints("PRO", "finished", "1", "customfield_10002");
        final IssueCreateResponse storyNotFinished = clientUtils.createStoryWithPoints("PRO", "not finished", "2", "customfield_10002");
        final EditSprintModel sprint1 = createSprintAndCloseIt("Happy1", storyFinished.key, storyNotFinished.key);
        final Long sprint2Id = createSprintAndCloseIt("Happy2");
        final Long sprint3Id = createSprintAndCloseIt("Happy3");
        final Long sprint4Id = createSprintAndCloseIt("Happy4");
        final Long sprint5Id = createSprintAndCloseIt("Happy5");

        // Day counts stand in for months: 124, 217 and 341 days fall inside a 12-month range, 403
        // days does not, and only 124 days falls inside 6 months.
        final Instant nowAfterSprints = Instant.now();
        final Instant nowMinus4months = nowAfterSprints.minus(124, DAYS);
        final Instant nowMinus7months = nowAfterSprints.minus(217, DAYS);
        final Instant nowMinus11months = nowAfterSprints.minus(341, DAYS);
        final Instant nowMinus13months = nowAfterSprints.minus(403, DAYS);

        // Happy1 keeps its real completion time, so it is the only sprint inside the default
        // range.
        updateCompletedDate(sprint2Id, nowMinus4months);
        updateCompletedDate(sprint3Id, nowMinus7months);
        updateCompletedDate(sprint4Id, nowMinus11months);
        updateCompletedDate(sprint5Id, nowMinus13months);

        final VelocityChartView velocityChart = goToVelocityChart();

        velocityChart.waitUntilChartIsLoaded();
        assertNonEmptyViewElements(velocityChart);

        // Only one sprint is in range, so no cap is hit and no warning shows.
        waitUntilFalse(velocityChart.maxSprintsWarningPresent());
        assertThat(velocityChart.getVelocityTable().getRows().stream().map(VelocityChartView.VelocityTableRow::getSprintName).collect(Collectors.toList()),
                contains("Happy1"));


        final VelocityChartView.DateRangePicker dateRangePicker = velocityChart.getDateRangePicker();
        dateRangePicker.selectFixedRange(VelocityChartView.DateRangePicker.FixedDateRange.MONTHS_12);
        assertNonEmptyViewElements(velocityChart);

        // Over 12 months the sprints are Happy4, Happy3, Happy2 and Happy1, completing 0, 0, 0 and
        // 1 points: 1 / 4 = 0.25.
        final VelocityChartView.VelocityInfo velocityInfo = velocityChart.getVelocityInfo();
        assertThat(velocityInfo.getHeader(), equalTo("Average velocity"));
        assertThat(velocityInfo.getContent(), equalTo("Story Points: 0.25"));

        assertTable(sprint1, nowMinus4months, nowMinus7months, nowMinus11months, velocityChart);

        // With the cap at 1, the 6-month range holds Happy2 and Happy1, which exceeds it and
        // triggers the warning quoted below.
        rapidChartClient.setVelocityMaxSprintNumber(1);

        dateRangePicker.selectFixedRange(VelocityChartView.DateRangePicker.FixedDateRange.MONTHS_6);

        assertNonEmptyViewElements(velocityChart);

        waitUntilTrue(velocityChart.maxSprintsWarningHasText("Wow, you've been busy!\n" +
                "We can only show the latest 1 sprint and it looks like your team completed 2 sprints in this timeframe. Try shortening the range a bit."));

        assertThat(velocityChart.getVelocityTable().getRows().stream().map(VelocityChartView.VelocityTableRow::getSprintName).collect(Collectors.toList()),
                contains("Happy1"));

        // The same VelocityInfo object is read again after the range change; only Happy1 is shown,
        // so the average is 1 / 1 = 1.
        assertThat(velocityInfo.getHeader(), equalTo("Average velocity"));
        assertThat(velocityInfo.getContent(), equalTo("Story Points: 1"));
    }

    private void assertNonEmptyViewElements(final VelocityChartView velocityChart)
    {
        waitUntilTrue(velocityChart.feedbackCollectorButtonPresent());
        waitUntilTrue(velocityChart.viewingOptionsVisible());
        waitUntilFalse(velocityChart.emptyStatePresent());
    }

    /**
     * Rows are expected oldest first; Happy5, backdated 403 days, is outside the 12-month range
     * and must not appear.
     */
    private void assertTable(final EditSprintModel sprint1, final Instant nowMinus4months, final Instant nowMinus7months, final Instant nowMinus11months, final VelocityChartView velocityChart)
    {
        final VelocityChartView.VelocityTable table = velocityChart.getVelocityTable();
        assertThat(table.getTableHeader(), rowMatches("Sprint", "Committed", "Completed", "Start date", "End date", "Sprint goal"));
        assertThat(table.getRows(), contains(
                rowMatches("Happy4", "0", "0", formatDateForUser(getActivatedDateFromCompleteDate(nowMinus11months)), formatDateForUser(nowMinus11months), ""),
                rowMatches("Happy3", "0", "0", formatDateForUser(getActivatedDateFromCompleteDate(nowMinus7months)), formatDateForUser(nowMinus7months), ""),
                rowMatches("Happy2", "0", "0", formatDateForUser(getActivatedDateFromCompleteDate(nowMinus4months)), formatDateForUser(nowMinus4months), ""),
                rowMatches("Happy1", "3", "1", sprint1.sprint.activatedDate, sprint1.sprint.completeDate, "Be happy!")));
    }

    private String formatDateForUser(Instant instant)
    {
        // Converting to a local date-time in the user zone before formatting lets the zone-less
        // pattern print the wall-clock time the user sees.
        return FORMATTER.format(instant.atZone(USER_ZONE_ID).toLocalDateTime());
    }

    private void updateCompletedDate(final Long sprintId, final Instant completeDate)
    {
        // Sends four epoch-millisecond values at three, two and one days before completion and at
        // completion itself; the second is the activation date the table shows as the start date.
        final Response<Void> response = sprintBackdoorClient.updateDates(sprintId,
                completeDate.minus(3, DAYS).toEpochMilli(),
                getActivatedDateFromCompleteDate(completeDate).toEpochMilli(),
                completeDate.minus(1, DAYS).toEpochMilli(),
                completeDate.toEpochMilli());
        // The backdoor answers 204 No Content on success; any other status fails the test at once.
        assertThat(response, NO_CONTENT);
    }

    /**
     * Shared by updateCompletedDate and assertTable, so the written start date and the expected
     * start date cell cannot drift apart.
     */
    private Instant getActivatedDateFromCompleteDate(final Instant completeDate)
    {
        return completeDate.minus(2, DAYS);
    }

    /**
     * hasProperty reads bean getters, so the row type must expose these six names as properties.
     */
    private Matcher<VelocityChartView.VelocityTableRow> rowMatches(final String sprintName, final String committed, final String completed, final String startDate, final String endDate, final String goal) {
        return allOf(
                hasProperty("sprintName", equalTo(sprintName)),
                hasProperty("committed", equalTo(committed)),
                hasProperty("completed", equalTo(completed)),
                hasProperty("startDate", equalTo(startDate)),
                hasProperty("endDate", equalTo(endDate)),
                hasProperty("sprintGoal", equalTo(goal))
        );
    }

    private Long createSprintAndCloseIt(final String sprintName)
    {
        // These sprints hold PRO-1 on board 2, and the table expects 0 committed and 0 completed
        // for them.
        final SprintModel sprint = clientUtils.createAndStartSprint(sprintName, 2L, "PRO-1");
        assertOk(completeSprintClient.postCompleteSprint(sprint.id, 2L));
        return sprint.id;
    }

    private EditSprintModel createSprintAndCloseIt(final String sprintName, final String issueKeyFinished, final String issueKeyNotFinished)
    {
        final SprintModel sprint = clientUtils.createAndStartSprint(sprintName, null, null, 2L, "Be happy!", issueKeyFinished, issueKeyNotFinished);
        // The finished story is transitioned before completion so it counts as completed, while
        // the other stays open and counts only as committed.
        clientUtils.transitionIssue(issueKeyFinished, "5");
        assertOk(completeSprintClient.postCompleteSprint(sprint.id, 2L));
        // Reloaded after completion so the activated and complete date strings are the ones the
        // server now reports.
        return sprintClient.getEditSprintModel(sprint.id).body;
    }

    private VelocityChartView goToVelocityChart()
    {
        reportMode = prepareReportMode("test", 2L, true);
        // Selects the velocity chart in report mode before the typed view object is fetched.
        reportMode.getChartByName(Charts.VELOCITY_CHART);
        return reportMode.<VelocityChartView>getChart(VelocityChartView.class);
    }

    private void removeAllSprints()
    {
        // The range end is exclusive, so ids 1 to 9 are deleted; a sprint with id 10 or above
        // would survive, and the responses are not checked.
        LongStream.range(1L, 10L)
                .forEach(sprintId -> sprintClient.deleteSprint(sprintId, null));
    }


}
