/*
 * Integration tests for the board planning-mode REST resource, run against a restored data set.
 * prepare builds one client per REST area and turns the parallel sprints toggle on before each
 * test. Each test sets up its own data through these clients (estimation config, issues, subtasks,
 * versions, sprints, new kanban projects or boards) and then checks the planning data,
 * single-issue, sprint-action or kanban plan responses. ResponseStatusCodeMatcher.assertOk is used
 * both to check the status and to take the response body. Each kanban test creates a project or
 * board of its own, under a distinct key or name.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.CardLayoutConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.KanbanPlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.IssueDetailView;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintActionsResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionInListModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.dataset.EightSprintDataSet;
import com.atlassian.greenhopper.matchers.IssueKeyMatcher;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.greenhopper.matchers.WebItemActionMatcher;
import com.atlassian.greenhopper.matchers.WebItemSectionMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.Version;
import com.atlassian.jira.testkit.client.restclient.VersionClient;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Description;
import org.hamcrest.Matchers;
import org.hamcrest.TypeSafeMatcher;
import org.hamcrest.collection.IsCollectionWithSize;
import org.hamcrest.collection.IsEmptyCollection;
import org.hamcrest.core.IsEqual;
import org.joda.time.LocalDate;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.hamcrest.core.IsCollectionContaining;

@RestoreOnce("eight-complete-sprints.zip")
public class PlanningModeResourceTest extends AbstractGreenHopperRestTest {
    private PlanningModeClient planningModeClient;
    private RapidViewConfigClient rapidViewConfigClient;
    private ClientUtils clientUtils;
    private FeaturesClient featuresClient;
    private VersionClient versionClient;
    private SprintClient sprintClient;
    private CompleteSprintClient completeSprintClient;
    private WelcomeClient welcomeClient;
    private KanbanPlanModeResourceClient kanbanPlanModeResourceClient;
    private CardLayoutConfigClient cardLayoutConfigClient;
    private RapidViewClient rapidViewClient;

    @Override
    @Before
    public void prepare() {
        super.prepare();
        // Most clients are built from the environment data; the kanban plan and card layout
        // clients take the jira instance instead.
        planningModeClient = new PlanningModeClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        featuresClient = new FeaturesClient(getEnvironmentData());
        versionClient = new VersionClient(getEnvironmentData());
        sprintClient = new SprintClient(getEnvironmentData());
        completeSprintClient = new CompleteSprintClient(getEnvironmentData());
        welcomeClient = new WelcomeClient(getEnvironmentData());
        kanbanPlanModeResourceClient = new KanbanPlanModeResourceClient(jira);
        cardLayoutConfigClient = new CardLayoutConfigClient(jira);
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        // Set before every test. testSprintActions starts a second sprint while another one is
        // still started.
        featuresClient.putParallelSprintsToggle(true);
    }

    @Test
    public void testEstimateAndTrackingStatisticValues() {
        // The raw field id is used when setting values on the issue, while the estimation config
        // takes the same id with a field_ prefix.
        String fieldId = "customfield_10002";
        String fieldConfigId = "field_" + fieldId; // long storypoint id used in estimatestatistics configuration REST resource
        String trackingFieldConfigId = "field_timeestimate"; // tracking id used in estimatestatistics configuration REST resource
        rapidViewConfigClient.putEstimationConfig(Long.valueOf(2L), fieldConfigId, trackingFieldConfigId);

        Response<PlanningData> planningDataResponse = planningModeClient.getData(Long.valueOf(2L));
        // Uses the first issue on board 2 after the config change; the test needs the board to
        // have at least one issue.
        RapidBoardIssue issue = planningDataResponse.body.issues.get(0);

        clientUtils.setStatisticValue(issue.key, fieldId, "10");
        clientUtils.setStatisticValue(issue.key, "timeestimate", "5h"); // Use the normal tracking ID here

        // The single issue is read again by board and issue id, so the asserted texts are the
        // values set above as rendered by the resource.
        RapidBoardIssue issueResult = planningModeClient.getIssue(2L, issue.id).body;
        Assert.assertEquals("10", issueResult.estimateStatistic.statFieldValue.text);
        Assert.assertEquals("5h", issueResult.trackingStatistic.statFieldValue.text);
    }

    @Test
    public void testTrackingStatisticAggregate() {
        String fieldConfigId = "field_customfield_10002"; // long storypoint id used in estimatestatistics configuration REST resource
        String trackingFieldConfigId = "field_timeestimate"; // tracking id used in estimatestatistics configuration REST resource
        rapidViewConfigClient.putEstimationConfig(Long.valueOf(2L), fieldConfigId, trackingFieldConfigId);

        Response<PlanningData> planningDataResponse = planningModeClient.getData(Long.valueOf(2L));
        // Index 1 is used, so board 2 must list at least two issues.
        RapidBoardIssue issue = planningDataResponse.body.issues.get(1);

        clientUtils.setStatisticValue(issue.key, "timeestimate", "1d"); // Use the normal tracking ID here

        IssueCreateResponse subtaskCreateResponse = clientUtils.createSubTask(issue.key, "First Child");

        clientUtils.setStatisticValue(subtaskCreateResponse.key, "timeestimate", "3h"); // Use the normal tracking ID here

        RapidBoardIssue issueResult = planningModeClient.getIssue(2L, issue.id).body;
        // The parent's tracking text combines its own 1d with the subtask's 3h, giving "1d 3h"
        // rather than the parent's value alone.
        Assert.assertEquals("1d 3h", issueResult.trackingStatistic.statFieldValue.text);
    }

    @Test
    public void testVersionsInBacklogWhenFeatureIsOn() {
        Version r1 = new Version();
        // R1 has a release date and R2 has none; they are created in that order, R1 first.
        r1.project("PRO").name("R1").releaseDate(new LocalDate(2013, 7, 1));

        Version r2 = new Version();
        r2.project("PRO").name("R2");

        versionClient.create(r1);
        versionClient.create(r2);

        Response<PlanningData> response = planningModeClient.getVersions(2L);
        ResponseStatusCodeMatcher.assertOk(response);

        Map<Long, List<VersionInListModel>> versionsPerProject = response.body.versionData.versionsPerProject;
        // Matchers.contains requires the list to hold exactly these two versions in this order, R1
        // then R2, and the size check requires the map to have a single project entry.
        Assert.assertThat(versionsPerProject, Matchers.hasValue(Matchers.contains(VersionInListModelMatcher.version("R1"), VersionInListModelMatcher.version("R2"))));
        Assert.assertThat(versionsPerProject.size(), Matchers.is(1));
    }

    @Test
    public void testSprintActions() throws Exception {
        IssueCreateResponse story1 = clientUtils.createIssue("Story", "PRO", "Story 1");
        IssueCreateResponse story2 = clientUtils.createIssue("Story", "PRO", "Story 2");
        long rapidViewId = 2L;

        // Created but not started, so this sprint is the future one.
        SprintModel futureSprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(Long.valueOf(2L)));
        // The current time in the name keeps sprint names distinct between runs.
        SprintModel activeSprint = clientUtils.createAndStartSprint("ASprint" + System.currentTimeMillis(), Long.valueOf(2L), story1.key());

        SprintModel completedSprint = clientUtils.createAndStartSprint("CSprint" + System.currentTimeMillis(), Long.valueOf(2L), story2.key());

        // This sprint is started and then completed, so the three sprints cover the future, active
        // and completed states.
        ResponseStatusCodeMatcher.assertOk(completeSprintClient.postCompleteSprint(completedSprint.id, Long.valueOf(2L)));

        Response<SprintActionsResponse> futureActionsResponse = planningModeClient.getSprintActions(2L, futureSprint.id);
        SprintActionsResponse actions = ResponseStatusCodeMatcher.assertOk(futureActionsResponse);
        // As admin the future sprint offers move up and move down, and the delete section holds
        // the enabled delete action without the disabled one.
        Assert.assertThat(actions.sections, Matchers.hasItems(WebItemSectionMatcher.webItemSection("sprint-move-actions", new WebItemActionMatcher("gh-sprint-move-up"), new WebItemActionMatcher("gh-sprint-move-down")),
                WebItemSectionMatcher.webItemSection("sprint-delete-action", new WebItemActionMatcher("gh-sprint-delete")),
                WebItemSectionMatcher.webItemSectionWithAbsentActions("sprint-delete-action", new WebItemActionMatcher("gh-sprint-delete-disabled"))));


        Response<SprintActionsResponse> activeActionsResponse = planningModeClient.getSprintActions(2L, activeSprint.id);
        actions = ResponseStatusCodeMatcher.assertOk(activeActionsResponse);
        // Active and completed sprints are only checked for the add-goal action.
        Assert.assertThat(actions.sections, Matchers.hasItems(WebItemSectionMatcher.webItemSection("sprint-add-goal-action", new WebItemActionMatcher("gh-sprint-add-goal"))));


        Response<SprintActionsResponse> completedActionsResponse = planningModeClient.getSprintActions(2L, completedSprint.id);
        actions = ResponseStatusCodeMatcher.assertOk(completedActionsResponse);
        Assert.assertThat(actions.sections, Matchers.hasItems(WebItemSectionMatcher.webItemSection("sprint-add-goal-action", new WebItemActionMatcher("gh-sprint-add-goal"))));

        try {
            // loginAs changes the user on the shared client, so the same future sprint is read as
            // a non-admin user.
            Response<SprintActionsResponse> futureActionsResponse2 = planningModeClient.loginAs("notadmin").getSprintActions(2L, futureSprint.id);
            actions = ResponseStatusCodeMatcher.assertOk(futureActionsResponse2);
            // For the non-admin the delete section holds only the disabled delete action, while
            // the move actions stay the same as for admin.
            Assert.assertThat(actions.sections, Matchers.hasItems(WebItemSectionMatcher.webItemSection("sprint-move-actions", new WebItemActionMatcher("gh-sprint-move-up"), new WebItemActionMatcher("gh-sprint-move-down")),
                    WebItemSectionMatcher.webItemSection("sprint-delete-action", new WebItemActionMatcher("gh-sprint-delete-disabled")),
                    WebItemSectionMatcher.webItemSectionWithAbsentActions("sprint-delete-action", new WebItemActionMatcher("gh-sprint-delete"))));

        } finally {
            // Runs even when an assertion fails, so later calls on this client go out as admin
            // again.
            planningModeClient.loginAs("admin");
        }
    }

    @Test
    public void testKanbanPlanData() {
        // The kanban preset with sample data gives the project the issues, version and columns
        // asserted below.
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Kanban project").withKey("KP").withLead("admin")
                .withPreset("kanban").withSampleData(true).build();

        CreatedProjectAndBoard createdProjectAndBoard = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(request));
        // The board is converted before reading, and the data is then read through the same
        // getData call that the scrum tests use.
        kanbanPlanModeResourceClient.autoConvertKanPlan(createdProjectAndBoard.rapidView.id);

        PlanningData data = ResponseStatusCodeMatcher.assertOk(planningModeClient.getData(createdProjectAndBoard.rapidView.id));

        // Exactly five issues, and hasItems requires each of KP-1 to KP-5 among them.
        Assert.assertThat(data.issues.size(), Matchers.is(5));
        Assert.assertThat(data.issues, IsCollectionContaining.hasItems(new IssueKeyMatcher("KP-1"), new IssueKeyMatcher("KP-2"),
                new IssueKeyMatcher("KP-3"), new IssueKeyMatcher("KP-4"), new IssueKeyMatcher("KP-5")));

        Assert.assertThat(data.rankCustomFieldId, IsEqual.equalTo(10204L));

        Assert.assertThat(data.sprints, IsEmptyCollection.empty());

        Assert.assertThat(data.projects.size(), Matchers.is(1));
        Assert.assertThat(data.projects.get(0).key, IsEqual.equalTo("KP"));

        // A converted kanban board returns no sprints and cannot manage them, but issue creation
        // is allowed.
        Assert.assertThat(data.canManageSprints, Matchers.is(false));
        Assert.assertThat(data.canCreateIssue, Matchers.is(true));

        Assert.assertThat(data.epicData.epics, IsEmptyCollection.empty());

        // The sample data yields one project whose version list is exactly [1.0].
        Assert.assertThat(data.versionData.versionsPerProject, Matchers.hasValue(Matchers.contains(VersionInListModelMatcher.version("1.0"))));
        Assert.assertThat(data.versionData.versionsPerProject.size(), Matchers.is(1));

        // Each plan column must map to a single status id, given here with its expected name.
        Assert.assertThat(data.backlogColumn.statusIds.size(), Matchers.is(1));
        Assert.assertThat(data.backlogColumn.statusIds, CoreMatchers.hasItem("10000"));
        Assert.assertThat(data.backlogColumn.name, IsEqual.equalTo("Backlog"));

        Assert.assertThat(data.selectedForDevelopmentColumn.statusIds.size(), Matchers.is(1));
        Assert.assertThat(data.selectedForDevelopmentColumn.statusIds, CoreMatchers.hasItem("10001"));
        Assert.assertThat(data.selectedForDevelopmentColumn.name, IsEqual.equalTo("Selected for Development"));
    }

    /**
     * Hamcrest matcher that compares only the name of a VersionInListModel. Objects.equals lets a
     * null expected name match a null actual name, and describeTo prints the text name= followed
     * by the expected value, for example name="R1", in a failure message. Instances come from the
     * static version factory because the constructor is private.
     */
    static class VersionInListModelMatcher extends TypeSafeMatcher<VersionInListModel> {
        private final String expectedName;

        public static VersionInListModelMatcher version(String expectedName) {
            return new VersionInListModelMatcher(expectedName);
        }

        private VersionInListModelMatcher(String expectedName) {
            this.expectedName = expectedName;
        }


        @Override
        public boolean matchesSafely(VersionInListModel actual) {
            return Objects.equals(expectedName, actual.name);
        }

        @Override
        public void describeTo(Description description) {
            description.appendText("name=")
                    .appendValue(expectedName);
        }
    }

    @Test
    public void testGetSingleIssueUsesPlanCardLayoutForKanbanBoard() {
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Another kanban project").withKey("AKP").withLead("admin")
                .withPreset("kanban").withSampleData(true).build();

        CreatedProjectAndBoard createdProjectAndBoard = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(request));
        kanbanPlanModeResourceClient.autoConvertKanPlan(createdProjectAndBoard.rapidView.id);

        // Adds the status field to the planMode card layout of this board; the single-issue call
        // below must return it as an extra field.
        cardLayoutConfigClient.postAddField(createdProjectAndBoard.rapidView.id, "planMode", "status");

        Issue issue = backdoor().issues().getIssue("AKP-2");

        // The testkit issue id is a string, so it is parsed to the long that getIssue takes.
        RapidBoardIssue rapidBoardIssue = ResponseStatusCodeMatcher.assertOk(planningModeClient.getIssue(createdProjectAndBoard.rapidView.id, Long.parseLong(issue.id)));

        // Only the added field is expected, and its text is the issue's status name as shown on
        // the board.
        Assert.assertThat(rapidBoardIssue.extraFields, IsCollectionWithSize.hasSize(1));
        IssueDetailView.FieldEntry statusFieldEntry = rapidBoardIssue.extraFields.get(0);

        Assert.assertThat(statusFieldEntry.id, IsEqual.equalTo("status"));
        Assert.assertThat(statusFieldEntry.text, IsEqual.equalTo("Selected for Development"));
    }

    @Test
    public void shouldFillMissingParentsForParentsOfSubtasksOnKanbanBacklog() {
        final String PROJECT_KEY = "KPS";
        final String PARENT_KEY = "KPS-7";

        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Kanban project with subtasks").withKey("KPS").withLead("admin")
                .withPreset("kanban").withSampleData(true).build();

        CreatedProjectAndBoard createdProjectAndBoard = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(request));
        kanbanPlanModeResourceClient.autoConvertKanPlan(createdProjectAndBoard.rapidView.id);

        // Give KPS-7 a subtask so that it is expected among the missing parents
        backdoor().issues().createSubtask(createdProjectAndBoard.project.id + "", PARENT_KEY, "summary");

        KanbanPlanningData planningData = ResponseStatusCodeMatcher.assertOk(planningModeClient.getKanplanData(createdProjectAndBoard.rapidView.id));

        // Exactly one missing parent is expected, and its key and summary must match the issue the
        // subtask was created under.
        Assert.assertThat(planningData.missingParents, IsCollectionWithSize.hasSize(1));
        RapidBoardIssue missingParent = planningData.missingParents.get(0);

        Assert.assertThat(missingParent.summary, Matchers.is(backdoor().issues().getIssue(PARENT_KEY).fields.summary));
        Assert.assertThat(missingParent.key, Matchers.is(PARENT_KEY));
    }

    @Test
    public void shouldNotReturnEpicIssueForEnabledShowEpicAsPanelKanbanBoard() {
        // Kept outside the try so the finally block can delete the board created inside it.
        Long kanbanBoardId = null;
        try {
            // The KANPLAN feature is switched on for the whole site before the kanban board is
            // created and converted.
            backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.KANPLAN.featureKey());

            kanbanBoardId = clientUtils.createKanbanBoard("Kanban board", EightSprintDataSet.Projects.PROJECT_ID);
            kanbanPlanModeResourceClient.autoConvertKanPlan(kanbanBoardId);
            IssueCreateResponse epicCreateResponse = clientUtils.createEpic("PRO", "Sample Epic Summary", EightSprintDataSet.EPIC_CUSTOM_FIELD_ID, "Sample Epic");
            PlanningData data = ResponseStatusCodeMatcher.assertOk(planningModeClient.getData(kanbanBoardId));
            // With the board's default config the epic must be absent from the issues; after
            // showEpicAsPanel is set to false it must be present.
            Assert.assertThat("Should not return epic issue when showEpicAsPanel is enabled",
                    data.issues.stream().noneMatch(issue -> issue.key.equals(epicCreateResponse.key)), Matchers.is(true));

            // Disable showEpicAsPanel and confirm returned epic
            rapidViewConfigClient.putShowEpicAsPanel(kanbanBoardId, false);
            data = ResponseStatusCodeMatcher.assertOk(planningModeClient.getData(kanbanBoardId));
            Assert.assertThat("Should return epic issue when showEpicAsPanel is disabled",
                    data.issues.stream().anyMatch(issue -> issue.key.equals(epicCreateResponse.key)), Matchers.is(true));
        } finally {
            // The site-wide feature is disabled and the board deleted even if an assertion fails,
            // so later tests run without them.
            backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.KANPLAN.featureKey());
            rapidViewClient.deleteView(kanbanBoardId);
        }
    }
}
