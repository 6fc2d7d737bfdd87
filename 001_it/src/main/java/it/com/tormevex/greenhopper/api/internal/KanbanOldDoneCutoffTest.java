/*
 * Checks that kanban boards hide done issues whose last update is older than a per-board cutoff,
 * which defaults to two weeks. The cutoff can be changed or set to NONE through the board
 * configuration, and a feature flag switches the hiding off everywhere. Scrum boards are never
 * affected. Before each test, prepare backdates three issues to 9, 16 and 30 days ago, so each
 * cutoff value splits them at a known point. Each test then reads the board's work data and checks
 * which of those keys are present.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.WorkClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkData;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.greenhopper.util.EnableFeatureFlag;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@Restore("active-sprint-data.zip")
public class KanbanOldDoneCutoffTest extends AbstractGreenHopperRestTest {

    /**
     * Selects done issues not updated within the last two weeks, that is exactly the issues the
     * default cutoff hides; the Done column links to it so hidden issues stay reachable.
     */
    private final String EXPECTED_KANBAN_QUERY = "project = Project AND (fixVersion in unreleasedVersions(Project) OR fixVersion is EMPTY) AND status in (\"5\", \"6\") AND NOT (updated >= -2w OR statusCategory != Done) ORDER BY Rank ASC";

    private final Long KANBAN_BOARD_ID = ActiveSprintDataSet.RapidViews.PROJECT.id;

    private final Long SCRUM_BOARD_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;

    private WorkClient workClient;

    private RapidViewConfigClient rapidViewConfigClient;

    /**
     * Backdated to 9 days, past a one-week cutoff but inside the default two weeks.
     */
    private String moreThanOneWeekIssueKey = "PRO-4";

    /**
     * Backdated to 16 days: hidden by the default cutoff, shown with a four-week cutoff.
     */
    private String moreThanTwoWeeksIssueKey = "PRO-8";

    /**
     * Backdated to 30 days, beyond every cutoff the tests use.
     */
    private String moreThanFourWeeksIssueKey = "PRO-9";

    /**
     * Not in the done category, so the cutoff must never hide it however old it is.
     */
    private String oldNotDoneIssue = "PRO-7";

    @Override
    @Before
    public void prepare() {
        // Runs the base preparation before the clients are built and the issue timestamps are
        // rewritten.
        super.prepare();

        this.workClient = new WorkClient(getEnvironmentData());
        this.rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());

        backdoor().issues().changeUpdated(moreThanOneWeekIssueKey, daysAgo(9));
        backdoor().issues().changeUpdated(moreThanTwoWeeksIssueKey, daysAgo(16));
        backdoor().issues().changeUpdated(moreThanFourWeeksIssueKey, daysAgo(30));
    }

    private Date daysAgo(int days) {
        // Goes back whole calendar days in the system time zone; daysAgo(16) is sixteen days
        // before now to the millisecond, leaving a wide margin on both sides of a -2w cutoff.
        return new Date(ZonedDateTime.now().minusDays(days).toInstant().toEpochMilli());
    }

    private boolean isPresentOnBoard(final String issueKey, final WorkData workData) {
        // Calls equals on the known key so an issue without a key simply does not match.
        return workData.issuesData.issues.stream()
                .anyMatch(issue -> issueKey.equals(issue.key));
    }

    @Test
    public void shouldBeEnabledByDefault() {
        WorkData workData = workClient.getWorkData(KANBAN_BOARD_ID).body;

        assertTrue(isPresentOnBoard(moreThanOneWeekIssueKey, workData));
        // Default -2w cutoff: the 9-day issue stays and the 16-day issue is hidden.
        assertFalse(isPresentOnBoard(moreThanTwoWeeksIssueKey, workData));
    }

    @Test
    public void shouldContainLimitJql() {
        WorkData workData = workClient.getWorkData(KANBAN_BOARD_ID).body;
        assertThat(workData.columnsData.columns.get(2).name, is("Done"));
        // The link is the base URL, then /issues/?jql=, then the raw query text, compared without
        // URL encoding.
        assertThat(workData.columnsData.columns.get(2).limitJql, is(getEnvironmentData().getBaseUrl() + "/issues/?jql=" + EXPECTED_KANBAN_QUERY));
    }

    @Test
    @EnableFeatureFlag("com.atlassian.jira.agile.darkfeature.kanban.hide.old.done.issues.disabled")
    public void canBeDisabledByDarkFeature() {
        WorkData workData = workClient.getWorkData(KANBAN_BOARD_ID).body;

        assertTrue(isPresentOnBoard(moreThanOneWeekIssueKey, workData));
        assertTrue(isPresentOnBoard(moreThanFourWeeksIssueKey, workData));
    }

    @Test
    public void shouldHideOnlyDoneIssues() {
        // Backdated here, not in prepare, so that only this test depends on an old issue that is
        // not done.
        backdoor().issues().changeUpdated(oldNotDoneIssue, daysAgo(100));
        WorkData workData = workClient.getWorkData(KANBAN_BOARD_ID).body;

        assertFalse(isPresentOnBoard(moreThanFourWeeksIssueKey, workData));
        assertTrue(isPresentOnBoard(oldNotDoneIssue, workData));
    }

    @Test
    public void cutoffCanBeConfigured() {
        Response<RapidViewEditModel> editModelResponse = rapidViewConfigClient.getEditModel(KANBAN_BOARD_ID);
        assertThat(editModelResponse.body.isOldDoneIssuesCutoffConfigurable, is(true));
        // A kanban board starts with the configurable default of -2w.
        assertThat(editModelResponse.body.oldDoneIssuesCutoff, is("-2w"));

        rapidViewConfigClient.putOldDoneCutoff(KANBAN_BOARD_ID, "-1w");

        Response<RapidViewEditModel> modifiedEditModelResponse = rapidViewConfigClient.getEditModel(KANBAN_BOARD_ID);
        assertThat(modifiedEditModelResponse.body.oldDoneIssuesCutoff, is("-1w"));
    }

    @Test
    public void changedCutoffWorks() {
        // A four-week cutoff keeps the 16-day issue while still hiding the 30-day one.
        rapidViewConfigClient.putOldDoneCutoff(KANBAN_BOARD_ID, "-4w");

        WorkData workData = workClient.getWorkData(KANBAN_BOARD_ID).body;
        assertTrue(isPresentOnBoard(moreThanTwoWeeksIssueKey, workData));
        assertFalse(isPresentOnBoard(moreThanFourWeeksIssueKey, workData));
    }

    @Test
    public void cutoffCanBeDisabledForBoard() {
        rapidViewConfigClient.putOldDoneCutoff(KANBAN_BOARD_ID, "NONE");

        WorkData workData = workClient.getWorkData(KANBAN_BOARD_ID).body;
        assertTrue(isPresentOnBoard(moreThanFourWeeksIssueKey, workData));
    }

    @Test
    public void shouldNotConfigureBadCutOff() {
        // -8w is not an accepted value, so the stored cutoff must remain at the -2w default.
        rapidViewConfigClient.putOldDoneCutoff(KANBAN_BOARD_ID, "-8w");

        Response<RapidViewEditModel> modifiedEditModelResponse = rapidViewConfigClient.getEditModel(KANBAN_BOARD_ID);
        assertThat(modifiedEditModelResponse.body.oldDoneIssuesCutoff, is("-2w"));
    }

    @Test
    public void shouldNotHideDoneIssuesInScrum() {
        Response<RapidViewEditModel> editModelResponse = rapidViewConfigClient.getEditModel(SCRUM_BOARD_ID);
        // Scrum boards report NONE and cannot be changed, which is why the 30-day issue stays
        // visible there.
        assertThat(editModelResponse.body.oldDoneIssuesCutoff, is("NONE"));
        assertThat(editModelResponse.body.isOldDoneIssuesCutoffConfigurable, is(false));
    }

    @Test
    public void cutoffShouldNotAffectScrum() {
        WorkData workData = workClient.getWorkData(SCRUM_BOARD_ID).body;
        assertTrue(isPresentOnBoard(moreThanFourWeeksIssueKey, workData));
    }

    @Test
    public void shouldNotContainLimitJqlInScrum() {
        WorkData workData = workClient.getWorkData(SCRUM_BOARD_ID).body;
        assertThat(workData.columnsData.columns.get(2).name, is("Done"));
        // Without a cutoff the Scrum Done column carries no link to hidden issues.
        assertNull(workData.columnsData.columns.get(2).limitJql);
    }
}
