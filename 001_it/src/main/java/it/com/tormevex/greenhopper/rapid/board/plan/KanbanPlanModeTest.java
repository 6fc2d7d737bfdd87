/*
 * Drives the Kanban board's plan mode in a browser and checks the board menu items, backlog and
 * selected-for-development ordering and moves, issue context menus, quick filters, keyboard
 * shortcuts, card layout fields, and the epics and versions panels. Before any test runs, the
 * class turns on a site dark feature and converts the project board to plan mode. Before each test
 * it opens that plan mode again, builds a version helper and closes any open flags. Many tests
 * change shared board or issue state through REST clients and then re-render plan mode with
 * reRenderKanbanPlanMode, switching to work mode and back, so the page shows those changes.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.CardLayoutConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.functest.framework.backdoor.VersionControl;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.dialogs.LabelsDialog;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Version;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.CommentsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.comment.ActivityComment;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.RapidTextAreaField;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.EpicPanel;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.InlineIssueCreate;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.KanbanSelectedForDevelopmentContainer;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.VersionsPanel;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.QuickFilter;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.dialog.CreateBoardDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.AssignDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.DotDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.JiraDialogs;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickEditDialog;
import com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;
import com.google.common.collect.Iterables;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static java.util.Objects.nonNull;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.iterableWithSize;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The archive is restored once for the whole class, not before each test, so issue ranks,
 * statuses, card fields and board settings left by one test are what the next test sees; tests
 * that add issues, fields or versions remove them again at their end.
 */
@RestoreOnce ("active-sprint-data.zip")
@EnableAUIFlags
public class KanbanPlanModeTest extends AbstractGreenHopperWebTest {

    // Used as the sprint id of the selected-for-development container: its string form is checked
    // with hasSprintAction, and the Long itself is passed to getSendToSprintAction.
    private static final Long SELECTED_FOR_DEVELOPMENT_SPRINT_ID = -1L;

    // Static so that the static prepareOnce method can call it before any test instance exists.
    @Inject private static KanbanPlanModeResourceClient kanbanPlanModeResourceClient;
    @Inject private CardLayoutConfigClient cardLayoutConfigClient;
    @Inject private ClientUtils clientUtils;
    @Inject private RapidViewConfigClient rapidViewConfigClient;

    private KanbanPlanModePage planModePage;
    @Inject protected AtlassianWebDriver driver;
    // Static like the resource client; setup reads its environment data, and tests use it for the
    // base URL and for going to the home page.
    @Inject protected static JiraTestedProduct jira;
    @Inject private AUIFlags flags;
    // Created in setup from the tested product's environment data; only the versions test uses it,
    // to create and delete a project version.
    private VersionControl versionControl;

    @BeforeClass
    public static void prepareOnce() {
        // Turns on, for the whole site, the dark feature named by the editable details view's
        // emergency-disabled key; commentShortcutShouldWork turns it off for its own run and turns
        // it on again in a finally block, so every other test sees it on.
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        // Converts the project board to Kanban plan mode once, since most tests open plan mode on
        // that board.
        kanbanPlanModeResourceClient.autoConvertKanPlan(ActiveSprintDataSet.RapidViews.PROJECT.id);
    }

    @Before
    public void setup() {
        // Reopens plan mode on the project board before each test, so a test starts from that page
        // wherever the previous test ended; tests that navigate away either reassign this field or
        // use it again after going back to the recent board.
        planModePage = prepareKanbanPlanMode(ActiveSprintDataSet.RapidViews.PROJECT.name, ActiveSprintDataSet.RapidViews.PROJECT.id);
        versionControl = new VersionControl(jira.environmentData());
        // Closes flags left open by earlier actions so each test starts with none showing.
        flags.closeAllFlags();
    }

    @Test
    public void configureBoardButtonShouldLeadToConfigureBoardPage() {
        planModePage.getPlanControls().getConfigureItem().click();
        // Binding the configuration page object does not wait on its own; the Poller below keeps
        // checking isAt until it turns true or times out.
        RapidViewConfigurationPage rapidViewConfigurationPage = navigator.bind(RapidViewConfigurationPage.class);
        Poller.waitUntilTrue("Click on configure board should lead to Configure Board page", rapidViewConfigurationPage.isAt());
    }

    @Test
    public void copyBoardButtonShouldFunctionProperly() {
        planModePage.getPlanControls().getCopyItem().click();
        RapidViewConfigurationPage rapidViewConfigurationPage = navigator.bind(RapidViewConfigurationPage.class);
        Poller.waitUntilTrue("Click on copy board should lead to Configure Board page", rapidViewConfigurationPage.isAt());

        // The copy must be named with the prefix, so for a board named "X" the expected name is
        // "Copy of X".
        assertThat("Copied board should be prefix with Copy of", rapidViewConfigurationPage.getCurrentViewName(), equalTo("Copy of " + ActiveSprintDataSet.RapidViews.PROJECT.name));
    }

    @Test
    public void createBoardButtonShouldShowDialog() {
        planModePage.getPlanControls().getCreateBoardItem().click();
        CreateBoardDialog createBoardDialog = navigator.bind(CreateBoardDialog.class);
        assertThat("Click on create board should show Create Board Dialog", createBoardDialog.isVisible(), is(true));
    }

    @Test
    public void openAndCloseIssueDetailViewShouldWork() {
        Backlog backlog = planModePage.getBacklog();
        // Uses the first key of the data set's issue list, which must be in the backlog for
        // getIssueByKey to find it.
        BacklogIssue issue = backlog.getIssueByKey(ActiveSprintDataSet.ALL_ISSUES[0]);
        issue.openDetailsView();

        FixedDetailsView detailsView = planModePage.getDetailsView(issue.getKey());
        assertThat("Selected issue should be opened", issue.getKey(), is(detailsView.getIssueKey()));
        assertThat("Summary field should show in detail view", detailsView.getSummaryField().getDisplayedText(), is(issue.getSummary()));

        detailsView.closeDetailsView();
        // After the details view closes, the issue must stay selected in the backlog, which the
        // next assertion checks.
        assertFalse("Details view should be closed", planModePage.isDetailsView());
        assertTrue("Issue should be selected", issue.isSelected());
    }

    @Test
    public void updateSummaryFieldInDetailViewShouldWork() {
        Backlog backlog = planModePage.getBacklog();
        BacklogIssue issue = backlog.getIssueByKey(ActiveSprintDataSet.ALL_ISSUES[0]);
        issue.openDetailsView();

        FixedDetailsView detailsView = planModePage.getDetailsView(issue.getKey());
        String newSummary = "New Summary";

        RapidTextAreaField summaryField = detailsView.getSummaryField();

        // The chain starts an inline edit, replaces the text, submits with Return and waits for
        // the save to succeed, so the displayed text read below is the saved value.
        summaryField.startInlineEdit()
                .clear()
                .type(newSummary)
                .submitByReturn()
                .waitForSuccess();

        assertThat("Change summary should work", detailsView.getSummaryField().getDisplayedText(), equalTo(newSummary));
        // Opens the Edit option from the details view tools menu; binding QuickEditDialog confirms
        // the dialog appeared, and cancelling it leaves no dialog open for later tests. The new
        // summary stays on the shared issue.
        detailsView.openToolsMenu().selectOption("Edit");

        QuickEditDialog editDialog = navigator.bind(QuickEditDialog.class);
        editDialog.cancel();
    }

    @Test
    public void canReorderIssuesInBacklog() {
        Backlog backlog = planModePage.getBacklog();
        // The backlog needs at least two issues, because get(1) below throws on a shorter list.
        List<BacklogIssue> backlogIssues = backlog.getIssues();
        BacklogIssue issue0 = backlogIssues.get(0);
        BacklogIssue issue1 = backlogIssues.get(1);

        // With backlog order [A, B], ranking A below B gives [B, A], so A is expected at index 1.
        issue0.reRankBelow(issue1);

        assertThat(backlog.getIssues().get(1).getKey(), is(issue0.getKey()));

        // Ranking A above B again gives [A, B], putting the shared backlog back in its starting
        // order for later tests.
        issue0.reRankAbove(issue1);

        assertThat(backlog.getIssues().get(0).getKey(), is(issue0.getKey()));
    }

    @Test
    public void canDragIssueFromBacklogToSelectedForDevelopment() {
        Backlog backlog = planModePage.getBacklog();
        int originalBacklogSize = backlog.getIssueCount();

        // Takes the last backlog issue; with 7 issues that is index 6.
        BacklogIssue issue = backlog.getIssues().get(originalBacklogSize - 1);
        int issueId = issue.getId();
        String issueKey = issue.getKey();

        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
        int issueCountBefore = selectedForDevelopmentContainer.issueCount();

        // Drags the issue into the selected-for-development container, then waits for the count to
        // grow by one before checking, because the move shows up on the page after a delay.
        issue.addToSprint(selectedForDevelopmentContainer);
        selectedForDevelopmentContainer.waitUntilHasIssueCount(issueCountBefore + 1);
        assertThat("Issue should have been added to Kanban First Column", selectedForDevelopmentContainer.containsIssue(issueId), is(true));

        // The backlog card object no longer points at the moved card, so the issue is looked up
        // again inside the container before it is dragged.
        issue = selectedForDevelopmentContainer.getIssueByKey(issueKey);
        // Once the issue has left, the backlog holds originalBacklogSize - 1 issues, so index
        // originalBacklogSize - 2 is its last card; with 7 issues at the start, get(5) is the last
        // of the 6 left, and dropping below it puts the issue back at the bottom and the count
        // back to 7.
        issue.reRankBelow(backlog.getIssues().get(originalBacklogSize - 2));

        backlog.waitUntilHasIssueCount(originalBacklogSize);
        assertThat("Issue should have been moved to backlog", selectedForDevelopmentContainer.containsIssue(issueId), is(false));
        assertBacklogContainsIssues(backlog, issueKey);
    }

    @Test
    public void canDragIssuesFromBacklogToSelectedForDevelopment() {
        Backlog backlog = planModePage.getBacklog();

        // shiftSelect adds each issue to a multi-selection, so dragging issue0 below moves both
        // issues, which is why the container count is expected to grow by two.
        BacklogIssue issue0 = backlog.getIssues().get(0).shiftSelect();
        int issue0Id = issue0.getId();
        String issue0Key = issue0.getKey();

        BacklogIssue issue1 = backlog.getIssues().get(1).shiftSelect();
        int issue1Id = issue1.getId();
        String issue1Key = issue1.getKey();

        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
        int issueCountBefore = selectedForDevelopmentContainer.issueCount();

        issue0.addToSprint(selectedForDevelopmentContainer);
        selectedForDevelopmentContainer.waitUntilHasIssueCount(issueCountBefore + 2);


        assertThat(selectedForDevelopmentContainer.containsIssue(issue0Id), is(true));
        assertThat(selectedForDevelopmentContainer.containsIssue(issue1Id), is(true));

        // Both issues go through transition id "301" after the checks; other tests use the same
        // closing step after issues enter the container, since the data is shared across the
        // class.
        clientUtils.transitionIssue(issue0Key, "301");
        clientUtils.transitionIssue(issue1Key, "301");
    }

    @Test
    public void testAvailableSendToOptionsInContextMenuForIssuesInBacklog() throws Exception {
        Backlog backlog = planModePage.getBacklog();
        BacklogIssue issue0 = backlog.getIssues().get(0);


        // The first backlog issue offers sending to the top or bottom of the backlog and to the
        // selected-for-development sprint, but not plain send-to-backlog; the menu is closed with
        // Escape before the next one opens.
        IssueContextMenu issueContextMenu = issue0.activateContextMenu();
        assertFalse(issueContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_BACKLOG).now());
        assertTrue(issueContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_BOTTOM_OF_BACKLOG).now());
        assertTrue(issueContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_TOP_OF_BACKLOG).now());
        assertTrue(issueContextMenu.hasSprintAction(SELECTED_FOR_DEVELOPMENT_SPRINT_ID.toString()).now());
        issueContextMenu.cancelByEscape();

        // The issue at index 1 is treated as a subtask, and for it only the sprint action is
        // expected, with none of the three backlog actions.
        BacklogIssue subtaskIssue = backlog.getIssues().get(1);
        IssueContextMenu subtaskContextMenu = subtaskIssue.activateContextMenu();
        assertFalse(subtaskContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_BACKLOG).now());
        assertFalse(subtaskContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_BOTTOM_OF_BACKLOG).now());
        assertFalse(subtaskContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_TOP_OF_BACKLOG).now());
        assertTrue(subtaskContextMenu.hasSprintAction(SELECTED_FOR_DEVELOPMENT_SPRINT_ID.toString()).now());
    }

    @Test
    public void testAvailableSendToOptionsInContextMenuForIssuesSelectedForDevelopment() throws Exception {
        String issueKey = "PRO-3";
        String subtaskKey = "PRO-11";
        // Puts the parent issue and its subtask through transition id "4", then re-renders,
        // because the container below must list both keys.
        clientUtils.transitionIssue(issueKey, "4");
        clientUtils.transitionIssue(subtaskKey, "4");

        reRenderKanbanPlanMode();

        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
        // In the container, a subtask offers only plain send-to-backlog, with neither top nor
        // bottom of backlog and no sprint action.
        IssueContextMenu subtaskContextMenu = selectedForDevelopmentContainer.getIssueByKey(subtaskKey).activateContextMenu();
        assertTrue(subtaskContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_BACKLOG).now());
        assertFalse(subtaskContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_BOTTOM_OF_BACKLOG).now());
        assertFalse(subtaskContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_TOP_OF_BACKLOG).now());
        assertFalse(subtaskContextMenu.hasSprintAction(SELECTED_FOR_DEVELOPMENT_SPRINT_ID.toString()).now());
        subtaskContextMenu.cancelByEscape();

        // The parent issue in the container shows the reverse set: top and bottom of backlog, but
        // no plain send-to-backlog and no sprint action.
        IssueContextMenu issueContextMenu = selectedForDevelopmentContainer.getIssueByKey(issueKey).activateContextMenu();
        assertFalse(issueContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_BACKLOG).now());
        assertTrue(issueContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_BOTTOM_OF_BACKLOG).now());
        assertTrue(issueContextMenu.hasAction(IssueContextMenu.Action.SEND_TO_TOP_OF_BACKLOG).now());
        assertFalse(issueContextMenu.hasSprintAction(SELECTED_FOR_DEVELOPMENT_SPRINT_ID.toString()).now());

        // The closing transitions handle the subtask before its parent.
        clientUtils.transitionIssue(subtaskKey, "301");
        clientUtils.transitionIssue(issueKey, "301");
    }

    @Test
    public void canUseContextMenuToMoveIssueBetweenBacklogAndSelectedForDevelopment() throws Exception {
        String issueKey = "PRO-3";
        String subtaskKey = "PRO-11";
        Backlog backlog = planModePage.getBacklog();

        // Sends both issues to the selected-for-development sprint through their context menus,
        // then re-renders so the container reflects the moves.
        backlog.getIssueByKey(issueKey).activateContextMenu().getSendToSprintAction(SELECTED_FOR_DEVELOPMENT_SPRINT_ID).click();
        backlog.getIssueByKey(subtaskKey).activateContextMenu().getSendToSprintAction(SELECTED_FOR_DEVELOPMENT_SPRINT_ID).click();

        reRenderKanbanPlanMode();

        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
        // Compares only unresolved container issues, in any order, so both keys must be there and
        // no other unresolved issue.
        assertThat(selectedForDevelopmentContainer.getUnresolvedIssues().stream().map(BacklogIssue::getKey).collect(Collectors.toList()), containsInAnyOrder(issueKey, subtaskKey));

        // The subtask goes back with plain send-to-backlog, while the parent below uses
        // send-to-top, matching the actions each one offers in the container.
        selectedForDevelopmentContainer.getIssueByKey(subtaskKey).activateContextMenu().getSendToBacklogAction().click();

        reRenderKanbanPlanMode();

        selectedForDevelopmentContainer.getIssueByKey(issueKey).activateContextMenu().getSendToTopOfBacklogAction().click();

        reRenderKanbanPlanMode();
        // Re-rendering replaces the page content, so the backlog object is fetched again before
        // the final check.
        backlog = planModePage.getBacklog();
        assertBacklogContainsIssues(backlog, issueKey, subtaskKey);
    }

    private void assertBacklogContainsIssues(Backlog backlog, String... issueKeys) {
        // hasItems needs each given key to be among the issues not in future sprints, in any order
        // and with any other issues present.
        assertThat(backlog.getIssuesNotInFutureSprints().stream().map(BacklogIssue::getKey).collect(Collectors.toList()), hasItems(issueKeys));
    }

    @Test
    public void canStatusTransitionFromBacklogToSelectedForDevelopment() {
        Backlog backlog = planModePage.getBacklog();
        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
        int issueCountBefore = selectedForDevelopmentContainer.issueCount();

        // Transitions the first backlog issue through REST with id "4" instead of dragging it,
        // then re-renders and waits for the container count to grow by one.
        BacklogIssue issueToTransition = backlog.getIssues().get(0);
        int issueToTransitionId = issueToTransition.getId();
        String issueToTransitionKey = issueToTransition.getKey();
        clientUtils.transitionIssue(issueToTransitionKey, "4");

        reRenderKanbanPlanMode();

        selectedForDevelopmentContainer.waitUntilHasIssueCount(issueCountBefore + 1);
        assertThat(selectedForDevelopmentContainer.containsIssue(issueToTransitionId), is(true));

        clientUtils.transitionIssue(issueToTransitionKey, "301");
    }

    @Test
    public void canReorderIssuesInSelectedForDevelopment() {
        // Creates two new stories in PRO so the reorder works on known issues, and deletes both at
        // the end.
        IssueCreateResponse response = clientUtils.createIssue("Story", "PRO", "First 1");
        IssueCreateResponse resp2 = clientUtils.createIssue("Story", "PRO", "First 2");


        clientUtils.transitionIssue(response.key, "4");
        clientUtils.transitionIssue(resp2.key, "4");

        reRenderKanbanPlanMode();

        KanbanSelectedForDevelopmentContainer selectedForDevelopmentContainer = planModePage.getKanbanSelectedForDevelopmentContainer();
        BacklogIssue issue0 = selectedForDevelopmentContainer.getIssueByKey(response.key);
        BacklogIssue issue1 = selectedForDevelopmentContainer.getIssueByKey(resp2.key);

        // The two new issues are expected in creation order, first at index 0 and second at index
        // 1.
        assertThat(selectedForDevelopmentContainer.getIssues().get(0).getKey(), is(issue0.getKey()));
        assertThat(selectedForDevelopmentContainer.getIssues().get(1).getKey(), is(issue1.getKey()));

        // Ranking the first below the second swaps them, so the second story's key is expected at
        // index 0.
        issue0.reRankBelow(issue1);

        assertThat(selectedForDevelopmentContainer.getIssues().get(0).getKey(), is(issue1.getKey()));

        clientUtils.deleteIssue(response.key);
        clientUtils.deleteIssue(resp2.key);
    }

    @Test
    public void addCardLayoutShouldShowOnIssues() {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        // Adds the assignee field to the plan-mode card layout of the project board; assertOk
        // checks the status and gives the created entry, whose id is used to remove the field at
        // the end.
        RapidViewEditModel.CardLayoutFieldEntry fieldEntry = assertOk(cardLayoutConfigClient.postAddField(ActiveSprintDataSet.RapidViews.PROJECT.id, modeName, "assignee"));

        reRenderKanbanPlanMode();

        BacklogIssue issue = planModePage.getBacklog().getIssues().get(0);
        List<PageElement> extraFields = issue.getExtraFields();
        // The first extra field of the first card must carry a tooltip that, in lower case,
        // mentions assignee.
        assertThat(extraFields.get(0).getAttribute("data-tooltip").toLowerCase(), containsString("assignee"));

        cardLayoutConfigClient.deleteField(ActiveSprintDataSet.RapidViews.PROJECT.id, modeName, fieldEntry.id);
    }

    @Test
    public void togglingQuickFilterShouldWork() {
        String filterName = "Only My Issues";

        QuickFilter quickFilter = planModePage.getPlanControls().getQuickFilterByName(filterName);

        // ensureSelected sets a known start, so oldState is true and the toggle is expected to
        // make it false.
        quickFilter.ensureSelected();
        boolean oldState = quickFilter.isSelected();

        quickFilter.toggle();
        boolean newState = quickFilter.isSelected();
        assertThat("Filter state should have changed", newState, not(oldState));

        // Reopens the most recent board to check that the filter state is kept across page loads,
        // not only in the open page.
        navigator.gotoRecentRapidBoard();

        quickFilter = planModePage.getPlanControls().getQuickFilterByName(filterName);
        assertThat("Filter state not remembered", quickFilter.isSelected(), is(newState));

        // Toggles back to the starting state and checks after another reload that this is kept
        // too, which leaves the filter selected for later tests.
        quickFilter.toggle();

        navigator.gotoRecentRapidBoard();

        quickFilter = planModePage.getPlanControls().getQuickFilterByName(filterName);
        assertThat("Filter state not remembered", quickFilter.isSelected(), is(oldState));
    }

    @Test
    public void quickFilterShouldFilterOutIssues() {
        String modeName = RapidViewEditModel.CardLayoutFieldMode.PLAN.getModeName();
        // Adds the assignee card field so each card exposes its assignee in a tooltip, then
        // reloads the board to show it.
        RapidViewEditModel.CardLayoutFieldEntry fieldEntry = assertOk(cardLayoutConfigClient.postAddField(ActiveSprintDataSet.RapidViews.PROJECT.id, modeName, "assignee"));

        navigator.gotoRecentRapidBoard();

        QuickFilter quickFilter = planModePage.getPlanControls().getQuickFilterByName("Only My Issues");
        quickFilter.ensureSelected();

        Backlog backlog = planModePage.getBacklog();

        List<BacklogIssue> issues = backlog.getIssues();

        // Every remaining card's first extra field tooltip must end with "admin"; Iterables.all
        // also returns true for an empty list, so the check passes if no issue is shown.
        assertThat(Iterables.all(issues, issue -> issue.getExtraFields().get(0).getAttribute("data-tooltip").endsWith("admin")), is(true));

        // Unselects the filter and removes the added field so later tests see every issue with the
        // default card layout.
        quickFilter.ensureUnselected();

        cardLayoutConfigClient.deleteField(ActiveSprintDataSet.RapidViews.PROJECT.id, modeName, fieldEntry.id);
    }

    @Test
    public void keyboardShortcutsForIssueActionsShouldWork() {
        RapidBoardPage board = navigator.bind(RapidBoardPage.class);
        JiraDialogs jiraDialogs = board.getJiraDialogs();

        Backlog backlog = planModePage.getBacklog();

        BacklogIssue issue = backlog.getIssues().get(0);
        // Shortcuts act on the selected issue, so the first backlog issue is selected first.
        issue.select();

        // The dot shortcut opens the dot dialog, and its "assign" command must open the assign
        // dialog, which is then cancelled.
        board.typeKeyboardShortcut(KeyboardShortcut.DOT);

        DotDialog dotDialog = jiraDialogs.getDotDialog();
        dotDialog.executeCommand("assign");

        AssignDialog assignDialog = jiraDialogs.getAssignDialog();
        assignDialog.cancel();

        // The direct assign shortcut must open the same dialog without going through the dot
        // dialog.
        board.typeKeyboardShortcut(KeyboardShortcut.ASSIGN);

        assignDialog = jiraDialogs.getAssignDialog();
        assignDialog.cancel();
    }

    @Test
    public void commentShortcutShouldWork() {
        // Turns the site dark feature off for this test only; the finally block turns it on again
        // even when a step throws, since every other test depends on it being on.
        backdoor().darkFeatures().disableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        try {
            // Reopens the board after the feature change and reassigns planModePage so the rest of
            // the test works on the reloaded page.
            planModePage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.PROJECT.id).getKanbanPlanMode();

            BacklogIssue issue = planModePage.getBacklog().getIssues().get(0);
            RapidBoardPage board = navigator.bind(RapidBoardPage.class);

            issue.select();

            EditableDetailsView detailsView = board.getKanbanPlanMode().getDetailsView(issue.getKey());
            // Waits for the details view of the selected issue before typing the comment shortcut.
            detailsView.waitUntilVisible();

            board.typeKeyboardShortcut(KeyboardShortcut.COMMENT);

            CommentsSection commentsSection = detailsView.goToCommentsSection();
            // Brings the comment field into the viewport before typing into it.
            commentsSection.ensureTextFieldInViewPort();

            final String expectedComment = "hello, world!";
            commentsSection
                    .getAddCommentModule()
                    .typeIntoCommentField(expectedComment)
                    .submitComment();

            // Goes back to the comments section after submitting, then expects exactly the new
            // comment.
            detailsView.goToCommentsSection();
            commentsSection.assertHasCommentsInOrder(expectedComment);
            ActivityComment activityComment = commentsSection.getAllComments().get(0);
            // edit returns the comment object after its text is changed, and that object is
            // deleted, so the final assertion, given no texts, follows the removal of the only
            // comment added.
            ActivityComment blah = activityComment.edit("blah");
            blah.delete();

            commentsSection.assertHasCommentsInOrder();
        } finally {
            backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        }
    }

    @Test
    public void labelShortcutShouldWork() {
        RapidBoardPage board = navigator.bind(RapidBoardPage.class);
        BacklogIssue issue = planModePage.getBacklog().getIssues().get(0);

        // select returns the issue object, which replaces the old reference before its selected
        // state is checked.
        issue = issue.select();
        assertThat("Issue should be selected", issue.isSelected(), is(true));

        board.typeKeyboardShortcut(KeyboardShortcut.LABEL);
        JiraDialogs jiraDialogs = board.getJiraDialogs();
        LabelsDialog labelDialog = jiraDialogs.getLabelsDialog();
        String dialogTitle = labelDialog.getTitle();

        // Checks only that the dialog title starts with "Label".
        assertThat(dialogTitle, startsWith("Label"));
    }

    @Test
    public void viewIssueShortcutShouldWork() {
        RapidBoardPage board = navigator.bind(RapidBoardPage.class);
        BacklogIssue issue = planModePage.getBacklog().getIssues().get(0);
        issue.select();

        final String issueKey = issue.getKey();
        board.typeKeyboardShortcut(KeyboardShortcut.VIEWISSUE);
        // Binding the view issue page waits for it to load; the URL must then be the base URL plus
        // "/browse/" plus the key, for example "/browse/PRO-1" after the base.
        navigator.bind(ViewIssuePage.class, issueKey);
        assertEquals("Should have navigated to the view issue page", jira.getProductInstance().getBaseUrl() + "/browse/" + issueKey, board.getCurrentUrl());
    }

    @Test
    public void editIssueShortcutShouldWork() {
        RapidBoardPage board = navigator.bind(RapidBoardPage.class);
        BacklogIssue issue = planModePage.getBacklog().getIssues().get(0);

        issue.select();

        board.typeKeyboardShortcut(KeyboardShortcut.EDITISSUE);

        // Binding waits for the quick edit dialog, and cancelling it leaves the issue unchanged.
        QuickEditDialog editDialog = navigator.bind(QuickEditDialog.class);
        editDialog.cancel();
    }

    @Test
    public void inlineCreateIssueShouldWork() {
        Backlog backlog = planModePage.getBacklog();
        int issueCount = backlog.getIssueCount();
        InlineIssueCreate inlineIssueCreate = backlog.getInlineIssueCreate();

        inlineIssueCreate.createIssue("Test issue");

        // Waits for the backlog to grow by one before checking that a card with the summary "Test
        // issue" is present.
        backlog.waitUntilHasIssueCount(issueCount + 1);
        assertThat(backlog.getIssues(), hasItem(hasProperty("summary", equalTo("Test issue"))));

        // The key is found by summary so the created issue can be deleted; the hasItem check above
        // has already shown such an issue exists, so findFirst returns a value.
        String createdKey = backlog.getIssues().stream().filter(i -> "Test issue".equals(i.getSummary())).findFirst().get().getKey();
        clientUtils.deleteIssue(createdKey);
    }

    @Test
    public void allColumnsMappedToBacklogShouldWork() throws Exception {
        // Creates a new Kanban board in the data set's project, named after the test, so changing
        // its columns does not touch the shared project board.
        long kanbanBoardId = clientUtils.createKanbanBoard("KanbanPlanModeTest#allColumnsMappedToBacklogShouldWork Kanban Board", ActiveSprintDataSet.PROJECT_ID);

        moveAllStatusesToBacklog(kanbanBoardId);

        KanbanPlanModePage kanbanPlanModePage = navigator.goToRapidBoardKanbanPlanMode(kanbanBoardId);
        // The page must report being at plan mode right away after loading a board whose statuses
        // all sit in the backlog column.
        assertThat("Kanplan page should load correctly", kanbanPlanModePage.isAt().now(), is(true));
    }

    @Test
    public void shouldShowEpicPanelWhenShowEpicAsPanelEnabledForBoard() {
        RapidBoardPage board = navigator.bind(RapidBoardPage.class);

        // The project board shows the epics panel in plan mode by default, which the next test
        // also relies on.
        assertThat(board.getKanbanPlanMode().getEpicsPanel().isVisible().now(), is(true));
    }

    @Test
    public void shouldHideEpicPanelWhenShowEpicAsPanelDisabledForBoard() {
        RapidBoardPage board = navigator.bind(RapidBoardPage.class);

        assertThat(board.getKanbanPlanMode().getEpicsPanel().isVisible().now(), is(true));
        // This setting is restored at the end, so later tests still see the epics panel.
        rapidViewConfigClient.putShowEpicAsPanel(ActiveSprintDataSet.RapidViews.PROJECT.id, false);

        board = navigator.gotoRecentRapidBoard();
        // The board is reopened after the setting change, since the panel is expected to be hidden
        // only on the new page.
        assertThat(board.getKanbanPlanMode().getEpicsPanel().isVisible().now(), is(false));

        rapidViewConfigClient.putShowEpicAsPanel(ActiveSprintDataSet.RapidViews.PROJECT.id, true);
    }

    @Test
    public void shouldLoadCorrectStateOnRefreshAfterDisablingEpicsPanel() throws MalformedURLException, InterruptedException {
        RapidBoardPage board = navigator.bind(RapidBoardPage.class);
        EpicPanel epicsPanel = board.getKanbanPlanMode().getEpicsPanel();
        assertThat(epicsPanel.isVisible().now(), is(true));
        // Opens the epic column if it is closed, so the board URL carries the epics parameter
        // checked below.
        if (epicsPanel.isOpen().now().equals(false)) {
            epicsPanel.toggleEpicColumn();
        }
        assertThat(epicsPanel.isOpen().now(), is(true));

        // Leaves the board and records the home page URL, which the browser back step at the end
        // must return to.
        jira.gotoHomePage();

        String urlInHistory = driver.getCurrentUrl();

        navigator.gotoRecentRapidBoard();

        URL url = new URL(driver.getCurrentUrl());
        String queryString = url.getQuery();
        // Reopening the recent board must bring back the open epics panel in the URL query as
        // "epics=visible".
        assertThat(queryString.contains("epics=visible"), is(true));

        // Turns the epics panel setting off on the server and refreshes, so the reloaded page must
        // hide the panel and drop the parameter.
        rapidViewConfigClient.putShowEpicAsPanel(ActiveSprintDataSet.RapidViews.PROJECT.id, false);

        driver.navigate().refresh();

        url = new URL(driver.getCurrentUrl());
        queryString = url.getQuery();
        assertFalse(epicsPanel.isVisible().now());
        assertFalse(queryString.contains("epics=visible"));

        // Browser back must land on the recorded home page URL.
        driver.navigate().back();


        assertTrue("updating state does not prevent going back in history", driver.getCurrentUrl().equals(urlInHistory));

        // Turns the epics panel setting on again for later tests.
        rapidViewConfigClient.putShowEpicAsPanel(ActiveSprintDataSet.RapidViews.PROJECT.id, true);
    }

    @Test
    public void shouldLoadCorrectStateOnRefreshWhenVersionIsSelectedAfterDisablingEpicsAndVersionFeatureFlag() throws MalformedURLException, InterruptedException {
        // Starts as null so the finally block deletes the version only if creating it succeeded.
        Version createdVersion = null;
        try {
            // Creates the version in project PRO; its id is used to find it in the panel, check
            // the URL and delete it.
            createdVersion = versionControl.createVersion("version 1", "version 1 description", "PRO");

            // Act: assign the created version to the first two stories
            Stream.of("PRO-1", "PRO-2").forEach(key -> backdoor().issues().addFixVersion(key, "version 1"));

            // Act: go to KanbanPlan mode and see the versions section
            goToKanbanPlanMode(ActiveSprintDataSet.RapidViews.PROJECT.id);
            RapidBoardPage board = navigator.bind(RapidBoardPage.class);
            VersionsPanel versionsPanel = board.getKanbanPlanMode().getVersionsPanel();
            EpicPanel epicsPanel = board.getKanbanPlanMode().getEpicsPanel();
            // Expands the versions panel so the created version can be found and selected.
            versionsPanel.expand();

            // Act: filter by the created version
            com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Version boardVersion = versionsPanel.getVersionById(createdVersion.id);
            // Selecting the version filters plan mode to the issues that have it as fix version.
            boardVersion.select();

            // Records the home page URL, then reopens the recent board, whose URL must keep the
            // version state.
            jira.gotoHomePage();
            String urlInHistory = driver.getCurrentUrl();
            navigator.gotoRecentRapidBoard();

            // Assert: URL contains the version specific params
            URL versionsUrl = new URL(driver.getCurrentUrl());
            String versionsQueryString = versionsUrl.getQuery();
            assertTrue(versionsQueryString.contains("versions=visible"));
            // With a version id of 10001, the query must contain "selectedVersion=10001".
            assertTrue(versionsQueryString.contains(String.format("selectedVersion=%d", createdVersion.id)));
            // Assert: when there is a selection, the issue board displays only the assigned issues
            // Assert: exactly 2 stories displayed
            assertThat(board.getKanbanPlanMode().getFilteredIssues(), iterableWithSize(2));

            // Act: disable the feature flag
            backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.KANPLAN_EPICS_AND_VERSIONS);

            // Reloads the board after the feature flag is turned off, so the versions panel and
            // the version filter must both be gone.
            driver.navigate().refresh();

            // Assert: URL doesn't contain the version specific params and disregards the version selection
            // URL query doesn't contain versions param
            // URL query doesn't contain selectedVersion param
            URL versionsUrlAfter = new URL(driver.getCurrentUrl());
            String versionsQueryStringAfter = versionsUrlAfter.getQuery();
            assertFalse(versionsPanel.isToggleButtonVisible().now());
            assertFalse(epicsPanel.isVisible().now());
            assertFalse(versionsQueryStringAfter.contains("versions=visible"));
            assertFalse(versionsQueryStringAfter.contains(String.format("selectedVersion=%d", createdVersion.id)));
            // Assert: the issue board should display issues from other versions as well - 7 issues instead of 2
            assertThat(board.getKanbanPlanMode().getFilteredIssues(), iterableWithSize(7));

            driver.navigate().back();
            // Browser back must return to the home page URL recorded before the board was
            // reopened.
            assertTrue("updating state does not prevent going back in history", driver.getCurrentUrl().equals(urlInHistory));

        } finally {
            // Turns the feature flag on again and deletes the version even when an assertion
            // fails, since both are shared with later tests.
            backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.KANPLAN_EPICS_AND_VERSIONS);
            if (nonNull(createdVersion)) {
                versionControl.deleteVersion(createdVersion.id);
            }
        }
    }

    // Moves every status mapping into the first column so the board's backlog column holds them
    // all and the other columns hold none.
    private void moveAllStatusesToBacklog(long boardId) {
        RapidViewEditModel editModel = rapidViewConfigClient.getEditModel(boardId).body;
        List<RapidListConfig.Column> columns = editModel.rapidListConfig.mappedColumns;

        // Treats the first mapped column as the Kanban backlog column.
        RapidListConfig.Column kanbanBacklogColumn = columns.get(0);

        // For columns A {s1}, B {s2, s3}, C {s4}, the loop makes A {s1, s2, s3, s4} and leaves B
        // and C empty; each column's statuses are copied before its list is replaced.
        for (int col = 1; col < columns.size(); col++) {
            RapidListConfig.Column column = columns.get(col);
            kanbanBacklogColumn.mappedStatuses.addAll(column.mappedStatuses);

            column.mappedStatuses = Collections.emptyList();
        }

        // Sends the changed column configuration back to the server; until this call the changes
        // exist only in the local edit model.
        rapidViewConfigClient.putRapidListConfig(editModel.rapidListConfig);
    }

    // Switches the board to work mode and back to plan mode so plan mode is rendered again and
    // shows changes made through REST clients.
    private void reRenderKanbanPlanMode() {
        final RapidBoardPage rapidBoardPage = navigator.bind(RapidBoardPage.class);
        rapidBoardPage.getWorkMode();
        rapidBoardPage.getKanbanPlanMode();
    }
}
