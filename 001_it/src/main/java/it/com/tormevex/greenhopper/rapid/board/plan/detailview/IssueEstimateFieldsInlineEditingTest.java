/*
 * Tests inline editing of estimate fields in the plan-mode detail view of a scrum board restored
 * from a dataset. Each test checks the value shown in the detail view and how it appears on the
 * backlog card. A static class setup logs in as admin, adds Story Points to the default screen,
 * and configures the board's estimation and plan card layout. Each test then opens the board,
 * selects an issue and takes its time tracking section. It drives an EstimatePicker through start
 * edit, type, submit by return and wait for success before asserting. The tests share the restored
 * data and board configuration, and some of them change it, so state can carry from one test into
 * the next.
 */
package it.com.tormevex.greenhopper.rapid.board.plan.detailview;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.TimeTracking;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.TimeTrackingSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.EstimatePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.CardEstimatePane;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.CardLayoutPane;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigurationTabs;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

/**
 * Test for editing estimate fields on detail view
 *
 */
@RestoreOnce("active-sprint-data.zip")
public class IssueEstimateFieldsInlineEditingTest extends AbstractGreenHopperWebTest {
    /**
     * The scrum board from the restored dataset; the setup configures it and every test opens it.
     */
    public static final Long BOARD_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;
    /**
     * This is an instance field, so the static setup cannot reach it. Only
     * addingTrackingValuePopulatesBothFields uses it.
     */
    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    /**
     * Runs once before the tests in this class, so the board configuration it makes is shared by
     * all of them.
     */
    @BeforeClass
    public static void setup() {
        configureTheBoard();
    }

    /**
     * Logs in as admin before using the backdoor and the configuration page. Time tracking is
     * enabled and story points become the estimate statistic. Adding timeestimate and
     * aggregatetimeestimate to the PLAN card layout is what lets later tests find "Remaining
     * Estimate" and "Σ Remaining Estimate" lines on backlog cards.
     */
    private static void configureTheBoard() {
        login("admin");
        jira.backdoor().flags().clearFlags();
        backdoor().screensControl().addFieldToScreen("Default Screen", "Story Points");
        navigator.gotoConfigureBoard(BOARD_ID);
        final RapidViewConfigurationPage boardConfigPage = navigator.bind(RapidViewConfigurationPage.class);
        final ConfigurationTabs tabs = boardConfigPage.getTabs();
        final CardEstimatePane estimatePane = tabs.getEstimatePane();
        estimatePane.enableTimetracking();
        estimatePane.selectStoryPointForEstimateStatistic();
        final CardLayoutPane cardLayoutPane = tabs.getCardLayoutPane();
        cardLayoutPane.addField(RapidViewEditModel.CardLayoutFieldMode.PLAN, "timeestimate");
        cardLayoutPane.addField(RapidViewEditModel.CardLayoutFieldMode.PLAN, "aggregatetimeestimate");
    }

    @Test
    public void editStoryPointField() {
        navigator.gotoConfigureBoard(BOARD_ID);
        // Story points are selected again because addingTrackingValuePopulatesBothFields switches
        // the estimate statistic through REST. JUnit does not fix the order of the tests.
        navigator.bind(RapidViewConfigurationPage.class).getTabs().getEstimatePane().selectStoryPointForEstimateStatistic();
        ScrumPlanModePage view = navigator.gotoRapidBoard(BOARD_ID).getScrumPlanMode();
        final BacklogIssue issueCard = view.selectIssue("PRO-5");
        final EditableDetailsView detailsView = view.getDetailsView();
        final TimeTrackingSection trackingSection = detailsView.getTimeTrackingSection();
        final EstimatePicker storyPointField = trackingSection.getEstimateField("customfield_10002");
        // Waiting for success before reading the value means the assertion sees the saved estimate
        // rather than the text still in the editor.
        storyPointField.startInlineEdit().
                type("12").submitByReturn().waitForSuccess();

        assertThat(storyPointField.getValue(), equalTo("12"));
        // The badge shows "12" only while the board estimates with story points, which is why
        // this test selects story points as the estimate statistic before editing.
        issueCard.expectStatisticBadgeValue("12");
    }

    @Test
    public void editRemainingEstimateOnNormalIssue() {
        // This test changes no board settings and relies on the time tracking and card layout from
        // the setup.
        ScrumPlanModePage view = navigator.gotoRapidBoard(BOARD_ID).getScrumPlanMode();
        final BacklogIssue issueCard = view.selectIssue("PRO-5");
        final EditableDetailsView detailsView = view.getDetailsView();
        final TimeTrackingSection trackingSection = detailsView.getTimeTrackingSection();
        final EstimatePicker remainingEstimateField = trackingSection.getRemainingEstimateField();
        remainingEstimateField.startInlineEdit().
                type("1w").submitByReturn().waitForSuccess();

        // The detail view keeps the short form "1w", while the card below spells it out as "1
        // week".
        assertThat(remainingEstimateField.getValue(), equalTo("1w"));

        issueCard.expectCardFieldExist("Remaining Estimate: 1 week", "The new remaining estimate must appear on the card");
        // For PRO-5 the Σ figure equals the issue's own 1 week.
        issueCard.expectCardFieldExist("Σ Remaining Estimate: 1 week", "The new Σ Remaining Estimate must appear on the card");

        // This field is expected to be absent on PRO-5. In editRemainingEstimateOnParentIssue,
        // adding a subtask makes it appear.
        final PageElement aggregateTimeEstimateField = trackingSection.getAggregateTimeEstimateField();
        assertThat("The aggregate time estimate field must not exist", aggregateTimeEstimateField.isPresent(), equalTo(false));
    }

    @Test
    public void addingTrackingValuePopulatesBothFields() {
        // Makes original estimate the estimation field and remaining estimate the tracking field.
        // This persists for the tests that run after it.
        rapidViewConfigClient.putEstimationConfig(BOARD_ID, "field", "timeoriginalestimate", "field", "timeestimate");

        ScrumPlanModePage view = navigator.gotoRapidBoard(BOARD_ID).getScrumPlanMode();
        final BacklogIssue issueCard = view.selectIssue("PRO-7");
        final EditableDetailsView detailsView = view.getDetailsView();
        final TimeTrackingSection trackingSection = detailsView.getTimeTrackingSection();
        final EstimatePicker originalEstimateField = trackingSection.getOriginalEstimateField();
        final EstimatePicker remainingEstimateField = trackingSection.getRemainingEstimateField();

        // Both fields must start unestimated for the copy checked below to be meaningful.
        assertThat("Original Tracking field should show 'Unestimated'", originalEstimateField.getValue(), is("Unestimated"));
        assertThat("Remaining Tracking field should show 'Unestimated'", remainingEstimateField.getValue(), is("Unestimated"));

        originalEstimateField.startInlineEdit().type("1w").submitByReturn().waitForSuccess();

        // With remaining estimate empty, setting original to 1w also fills remaining with 1w.
        assertThat(originalEstimateField.getValue(), equalTo("1w"));
        assertThat(remainingEstimateField.getValue(), equalTo("1w"));

        issueCard.expectCardFieldExist("Remaining Estimate: 1 week", "The new remaining estimate must appear on the card");
        issueCard.expectCardFieldExist("Σ Remaining Estimate: 1 week", "The new Σ Remaining Estimate must appear on the card");

        // if my original estimate is changed, and I don't touch the remaining estimate it is left alone
        originalEstimateField.startInlineEdit().type("2w").submitByReturn().waitForSuccess();
        // Original changes to 2w while remaining stays at 1w, because remaining was already set.
        assertThat(originalEstimateField.getValue(), equalTo("2w"));
        assertThat(remainingEstimateField.getValue(), equalTo("1w"));

        // if I unset the original estimate but leave the remaining, the updates are independent
        originalEstimateField.startInlineEdit().type("").submitByReturn().waitForSuccess();
        assertThat(originalEstimateField.getValue(), equalTo("Unestimated"));
        assertThat(remainingEstimateField.getValue(), equalTo("1w"));

        // if I edit the remaining, both fields are always updated
        remainingEstimateField.startInlineEdit().type("3d").submitByReturn().waitForSuccess();
        // Original had been cleared to Unestimated, so reading 3d here shows the remaining edit
        // was copied into it.
        assertThat(originalEstimateField.getValue(), equalTo("3d"));
        assertThat(remainingEstimateField.getValue(), equalTo("3d"));
    }

    @Test
    public void editRemainingEstimateOnParentIssue() {
        final String parentIssue = "PRO-6";

        // A new subtask is created under PRO-6 on each run. PROJECT_ID + "" turns the id into the
        // String the backdoor takes.
        final IssueCreateResponse subtask = backdoor().issues().createSubtask(ActiveSprintDataSet.PROJECT_ID + "", parentIssue, "subtask with remaining estimate");
        // The card asserts a 3 weeks sum. That equals the parent's new 2 weeks plus 1 week
        // contributed by this subtask.
        backdoor().issues().setIssueFields(subtask.key, new IssueFields().timeTracking(new TimeTracking("2w", "1w")));

        ScrumPlanModePage view = navigator.gotoRapidBoard(BOARD_ID).getScrumPlanMode();
        final BacklogIssue issueCard = view.selectIssue(parentIssue);
        final EditableDetailsView detailsView = view.getDetailsView();
        final TimeTrackingSection trackingSection = detailsView.getTimeTrackingSection();
        final EstimatePicker remainingEstimateField = trackingSection.getRemainingEstimateField();
        remainingEstimateField.startInlineEdit().
                type("2w").submitByReturn().waitForSuccess();

        assertThat(remainingEstimateField.getValue(), equalTo("2w"));

        // The card shows the parent's own remaining estimate in long form, "2 weeks".
        issueCard.expectCardFieldExist("Remaining Estimate: 2 weeks", "The new remaining estimate must appear on the card");
        issueCard.expectCardFieldExist("Σ Remaining Estimate: 3 weeks", "The new Σ Remaining Estimate must appear on the card");

        final PageElement aggregateTimeEstimateField = trackingSection.getAggregateTimeEstimateField();
        // The field appears here because the parent now has a subtask. It uses the short form
        // "3w", while the card says "3 weeks".
        assertThat("The aggregate time estimate field must exist", aggregateTimeEstimateField.isPresent(), equalTo(true));
        assertThat(aggregateTimeEstimateField.getText(), equalTo("3w"));
    }
}
