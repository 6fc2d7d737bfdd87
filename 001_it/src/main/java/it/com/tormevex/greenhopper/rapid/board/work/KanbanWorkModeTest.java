/*
 * Drives the Kanban board's work view in a browser and asserts what the page shows after each user
 * action. The actions covered are loading, selecting, swimlane collapse, quick filters, keyboard
 * shortcuts for ranking, assigning, commenting, labelling, viewing and editing, releases, quick
 * create, drag and drop, and the link to old done issues. Every test relies on prepare having
 * opened the ALL_RANK board in work mode, bound page and board, and closed flags. The one test
 * that turns on the editable details view sets a field so the After method can switch the dark
 * feature off again. Private helpers at the end hold repeated assertions and the data setup the
 * release tests need.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.config.EnableAnalytics;
import com.atlassian.jira.pageobjects.dialogs.LabelsDialog;
import com.atlassian.jira.pageobjects.framework.util.TimedQueryFactory;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.IssueAddedNotification;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.CommentsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.MultiSwimlaneColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.QuickFilter;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.dialog.ReleaseIssuesDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.AssignDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.CommentDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.DotDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.JiraDialogs;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickEditDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.util.EnableFeatureFlag;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.By;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Functional / integration tests for the "Work" section of the RapidBoard on a Kanban board.
 */
@RestoreOnce("test-data.zip")
@EnableAUIFlags
public class KanbanWorkModeTest extends AbstractGreenHopperWebTest
{
    /**
     * Work mode of the board opened in prepare; the editable details view test reassigns it after
     * preparing work mode a second time.
     */
    private WorkMode page;
    /**
     * Page object for the whole board page, used for keyboard shortcuts, dialogs, the view actions
     * menu and re-reading work mode.
     */
    private RapidBoardPage board;

    @Inject
    private ClientUtils clientUtils;

    @Inject
    private GlobalMessageHandler globalMessageHandler;

    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    @Inject
    private AUIFlags flags;

    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    TimedQueryFactory queryFactory;

    /**
     * Set to true only by the test that enables the editable details view dark feature, so the
     * After method disables that feature only when this test turned it on.
     */
    private boolean isEditableDetailsViewEnabled;

    /**
     * First breadcrumb entry expected in the details view of issues from this project.
     */
    private static final String PROJECT_NAME = "Full";
    /**
     * Parent issue of SUBTASK_1_KEY, as the breadcrumb test expects it in the subtask's
     * breadcrumb.
     */
    private static final String PARENT_KEY = "FULL-5";
    private static final String SUBTASK_1_KEY = "FULL-6";
    private static final String SUBTASK_2_KEY = "FULL-7";

    @Override
    public void prepare()
    {
        // Base setup runs first, before the board is opened through the navigator.
        super.prepare();
        // Opens the ALL_RANK board by name and id and returns its work mode page object.
        page = prepareWorkMode(DefaultDataSet.RapidViews.ALL_RANK.name, DefaultDataSet.RapidViews.ALL_RANK.id);
        board = navigator.bind(RapidBoardPage.class);
        // Closing open flags here keeps notifications from covering elements that tests later
        // click.
        flags.closeAllFlags();
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void disableEditableDetailsViewDarkFeature() {
        if(isEditableDetailsViewEnabled) {
            // Disables the feature for the whole site, undoing the enableForSite call in the
            // comment shortcut test.
            backdoor().darkFeatures()
                    .disableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getKey());
            // Cleared so a second call does nothing.
            isEditableDetailsViewEnabled = false;
        }
    }

    @Test
    public void testRapidBoardLoadsWithoutErrors()
    {
        // Passing requires the board's reported error text to be empty or null.
        String errors = board.getRapidBoard().getErrors();
        assertThat("There were errors on the page:\n" + errors, errors, isEmptyOrNullString());

        final Pool pool = page.getPool();
        // These three checks fail fast if the restored data produced an empty board.
        assertThat("We should at least see one swimlane", pool.getSwimlaneCount(), greaterThan(0));
        assertThat("There should be at least one column", pool.getColumnCount(), greaterThan(0));
        assertThat("We should have at least one issue", pool.getTotalIssueCount(), greaterThan(0));
    }

    @Test
    public void testIssuesCanBeSelected()
    {
        final Pool pool = page.getPool();
        // Two issues are needed because the test selects one after the other.
        assertThat("Not enough issues to test", pool.getTotalIssueCount(), greaterThanOrEqualTo(2));

        // pick the first two issues and click them
        WorkIssue issue1 = pool.getIssueAtIndex(0);
        WorkIssue issue2 = pool.getIssueAtIndex(1);

        issue1.select();
        issue2.select();

        // Selecting the second issue must clear the first, so the board holds a single selection.
        assertThat("Issue should not be selected", issue1.isSelected(), is(false));
    }

    @Test
    public void parentBreadcrumbShouldBeDisplayedForSubtask()
    {
        final Pool pool = page.getPool();

        WorkIssue parentIssue = pool.getIssueByKey(PARENT_KEY);
        WorkIssue subtaskIssue = pool.getIssueByKey(SUBTASK_1_KEY);

        // Open the parent issue to see a breadcrumb with no collapsed elements (no ellipsis breadcrumb).
        AbstractDetailsView detailsView1 = parentIssue.openDetailsView();
        // The poller re-evaluates the condition until it holds or times out, so the check waits
        // for the details view to render. For a top-level issue the two middle slots are empty.
        Poller.waitUntilTrue(detailsView1.getBreadcrumbs().getBreadcrumbCondition(PROJECT_NAME, "", "", PARENT_KEY));

        // Open the subtask issue to see a breadcrumb with a collapsed element (with ellipsis breadcrumb).
        AbstractDetailsView detailsView2 = subtaskIssue.openDetailsView();
        // For a subtask the parent key fills the slot before the subtask key, and the ellipsis
        // fills the slot before that.
        Poller.waitUntilTrue(detailsView2.getBreadcrumbs().getBreadcrumbCondition(PROJECT_NAME, "...", PARENT_KEY, SUBTASK_1_KEY));
    }

    @Test
    public void testIndividualSwimlanesCollapseAndExpand()
    {
        List<Swimlane> swimlanes = page.getPool().getSwimlanes();

        // Guards the loop below, which would otherwise pass without checking anything.
        assertThat(swimlanes.isEmpty(), is(false));

        for (Swimlane swimlane : swimlanes)
        {
            // Toggling twice leaves each swimlane in its starting state; the test passes as long
            // as both toggles complete.
            swimlane.toggleCollapsed();
            swimlane.toggleCollapsed();
        }
    }

    @Test
    public void testAllSwimlanesExpandAndCollapse()
    {
        // The view actions menu is opened anew before every action.
        board.getViewActions().open().expandAllSwimlanes();
        assertAllSwimlanesExpanded();
        board.getViewActions().open().collapseAllSwimlanes();
        assertAllSwimlanesCollapsed();
        // Repeating collapse on swimlanes that are already collapsed must leave them collapsed.
        board.getViewActions().open().collapseAllSwimlanes();
        assertAllSwimlanesCollapsed();
        board.getViewActions().open().expandAllSwimlanes();
        assertAllSwimlanesExpanded();
    }

    @Test
    public void testQuickFilterToggling()
    {
        List<QuickFilter> filters = page.getWorkControls().getQuickFilters();
        // Needs at least one quick filter on the board, otherwise get(0) throws.
        QuickFilter filter = filters.get(0);
        boolean initialState = filter.isSelected();

        filter.toggle();
        boolean state1 = filter.isSelected();
        // Fails if toggling did not flip the selection.
        assertThat("Filter state should have changed", state1, not(initialState));

        // verify the filter state through a reload
        navigator.gotoRecentRapidBoard();
        filter = filters.get(0);
        // After reloading the board the filter must keep the toggled state.
        assertThat("Filter state not remembered", filter.isSelected(), is(state1));

        // reset the filter to its initial state
        filter.toggle();
        navigator.gotoRecentRapidBoard();
        filter = filters.get(0);
        // Ends with the filter back in its starting state, so later tests see the board as
        // restored.
        assertThat("Filter state not remembered", filter.isSelected(), is(initialState));
    }

    @Test
    @EnableFeatureFlag("com.atlassian.jira.agile.darkfeature.kanban.hide.old.done.issues.disabled")
    public void testRanking() {
        // Takes the first column of the first swimlane; the send-to-top and send-to-bottom
        // shortcuts reorder issues within this column.
        final IssueColumn column = page.getPool()
                .getSwimlanes()
                .get(0)
                .getIssueColumns()
                .get(0) ;

        assertThat("Tests requires at least one issue on the board", column, notNullValue());

        // Test the "send to top" and "send to bottom" keyboard shortcuts

        final WorkIssue issue = column.getIssues().get(0).select();

        // The success message containing "the bottom" is waited for before the column is re-read,
        // so the order is checked after the rank change has been applied.
        board.typeKeyboardShortcut(KeyboardShortcut.SEND_TO_BOTTOM);
        globalMessageHandler.waitForSuccessMessageAndDismiss("Not a success message", "the bottom");
        WorkIssue lastIssue = Iterables.getLast(column.getIssues());
        // Issues are compared by id, so the assertion holds even though the column's issue list is
        // fetched again.
        assertThat("Issue was moved to bottom", lastIssue.getId(), is(issue.getId()));

        // After moving to the bottom the issue may be out of view, so it is scrolled back and
        // selected again before the next shortcut.
        issue.scrollIntoView();
        issue.select();
        board.typeKeyboardShortcut(KeyboardShortcut.SEND_TO_TOP);
        globalMessageHandler.waitForSuccessMessageAndDismiss("Not a success message", "the top");
        WorkIssue firstIssue = column.getIssues().get(0);
        // The same issue must now head the column.
        assertThat("Issue was moved to top", firstIssue.getId(), is(issue.getId()));
    }

    @Test
    public void testAssignIssueShortcut()
    {
        final JiraDialogs jiraDialogs = board.getJiraDialogs();

        final WorkIssue issue = page.getPool().getIssueAtIndex(0);
        issue.select();

        // The dot shortcut opens a command dialog; running its "assign" command opens the assign
        // dialog.
        board.typeKeyboardShortcut(KeyboardShortcut.DOT);
        DotDialog dotDialog = jiraDialogs.getDotDialog();
        dotDialog.executeCommand("assign");
        AssignDialog assignDialog = jiraDialogs.getAssignDialog();
        assignDialog.changeAssignee();
        // Passes if both routes to the assign dialog open, take a change and submit without error.
        assignDialog.submit();

        // Open the same dialog again with the assign shortcut and submit it.
        board.typeKeyboardShortcut(KeyboardShortcut.ASSIGN);
        assignDialog = jiraDialogs.getAssignDialog();
        assignDialog.changeAssignee();
        assignDialog.submit();
    }

    @Test
    public void testReleaseIssuesToday()
    {
        // The release dialog needs issues in the last column to release.
        ensureThereAreSomeIssuesToRelease();

        // Close any flags before opening the release dialog
        flags.closeAllFlags();

        ReleaseIssuesDialog dialog = board.openReleaseDialog();
        // The timestamp suffix gives each run a different release name.
        final Long time = System.currentTimeMillis();
        dialog.typeReleaseName("Release Test 1 " + time.toString());
        dialog.clickSubmitButton();
        // Waits for the release success text; the test fails if it never appears.
        globalMessageHandler.waitForSuccessMessageAndDismiss("Should have seen release success message", "Versions created and released successfully");
    }

    @Test
    public void testReleaseIssuesWithCalendarPopup()
    {
        ensureThereAreSomeIssuesToRelease();

        ReleaseIssuesDialog dialog = board.openReleaseDialog();
        final Long time = System.currentTimeMillis();
        dialog.typeReleaseName("Release Test 2 " + time.toString());
        // Picks day 28 in the calendar popup instead of the default date; every month has a 28th.
        dialog.openCalendarPopup().selectDate("28");
        dialog.clickSubmitButton();
        globalMessageHandler.waitForSuccessMessageAndDismiss("Should have seen release success message", "Versions created and released successfully");
    }

    @Test
    public void testQuickCreateNoMessage()
    {
        Pool pool = page.getPool();
        // Count taken before the create, compared with the count after it.
        final int totalIssueCount = pool.getTotalIssueCount();

        board.typeKeyboardShortcut(KeyboardShortcut.CREATE_ISSUE);
        final QuickCreateIssueDialog dialog = board.getJiraDialogs().getQuickCreateDialog();
        
        dialog.setIssueType("Bug")
                .setSummary("Toto!")
                .submit();

        // Waits for the dialog to close, then binds a fresh Pool so the count is read from the
        // re-rendered board.
        Poller.waitUntilTrue(dialog.isClosed());
        pool = navigator.bind(Pool.class);
        // Exactly one new issue must appear on the board.
        assertThat("Issue count should have been incremented", pool.getTotalIssueCount(), is(totalIssueCount + 1));
    }

    @Test
    public void testQuickCreateWithFilteredResult()
    {
        // With this filter on, the unassigned issue created below is hidden, which triggers the
        // "not currently visible" message.
        final QuickFilter filter = page.getWorkControls().getQuickFilterByName("Only My Issues");
        
        filter.ensureSelected();
        
        board.typeKeyboardShortcut(KeyboardShortcut.CREATE_ISSUE);
        final QuickCreateIssueDialog dialog = board.getJiraDialogs().getQuickCreateDialog();
        dialog.setIssueType("Bug")
                .setSummary("Toto!")
                .setUnassigned()
                .submit();

        Poller.waitUntilTrue(dialog.isClosed());
        
        // The message confirms the issue was created even though the filter hides it.
        globalMessageHandler.waitForSuccessMessageAndDismiss("has been created but is not currently visible");
        IssueAddedNotification issueAddedNotification = navigator.bind(IssueAddedNotification.class);
        // On this Kanban board the notification must not offer a link to add the issue to a
        // sprint.
        assertThat(issueAddedNotification.containsAddToSprintLink(), is(false));

        // Quick filter state is remembered across reloads, as the toggling test shows, so the
        // filter is turned off before the test ends.
        filter.ensureUnselected();
    }

    @Test
    public void testDragToNextColumn()
    {
        // Reads the board's current work mode through the overridable helper below.
        WorkMode workMode = ensureWorkMode(board);
        Pool pool = workMode.getPool();
        WorkIssue issue = pool.getIssueAtIndex(0);
        String issueKey = issue.getKey();

        // The first two columns of the first swimlane are the source and target of the drag.
        IssueColumn sourceIssueColumn = pool.getSwimlanes().get(0).getIssueColumns().get(0);
        IssueColumn targetIssueColumn = pool.getSwimlanes().get(0).getIssueColumns().get(1);

        // These checks confirm the first issue starts in the first column and not the second.
        assertColumnContainsIssue(sourceIssueColumn, issue);
        assertColumnDoesntContainIssue(targetIssueColumn, issue);

        targetIssueColumn.dragAndDropIssueInto(issue);
        // The success message names the moved issue's key, for example "FULL-1 has been updated".
        globalMessageHandler.waitForSuccessMessageAndDismiss("Success message should have been displayed", String.format("%s has been updated", issueKey));

        // Page objects are fetched again after the update before the columns are checked.
        workMode = ensureWorkMode(board);
        pool = workMode.getPool();
        sourceIssueColumn = pool.getSwimlanes().get(0).getIssueColumns().get(0);
        targetIssueColumn = pool.getSwimlanes().get(0).getIssueColumns().get(1);

        assertColumnDoesntContainIssue(sourceIssueColumn, issue);
        assertColumnContainsIssue(targetIssueColumn, issue);
    }

    @Test
    public void testCommentShortcutWhenEditableDetailsViewEnabled()
    {
        // Turns the editable details view on for the whole site; the flag field is set right after
        // so the After method disables the feature even if a later step fails.
        backdoor().darkFeatures()
                .enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getKey());
        isEditableDetailsViewEnabled = true;

        // switch to report mode before preparing the work mode again
        board.getReportMode();

        // Re-prepares work mode so the board loads with the feature on, then closes any flags
        // again.
        page = prepareWorkMode(DefaultDataSet.RapidViews.ALL_RANK.name, DefaultDataSet.RapidViews.ALL_RANK.id);
        flags.closeAllFlags();
        WorkIssue issue = ensureWorkMode(board).getPool().getIssueAtIndex(0);
        issue.getKey();
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());

        // With the feature on, the details view is expected to be the editable kind; the cast
        // throws ClassCastException if it is not.
        EditableDetailsView detailsView = (EditableDetailsView) ensureWorkMode(board).getDetailsView();
        detailsView.waitUntilVisible();

        CommentsSection commentsSection = detailsView.goToCommentsSection();
        // Brings the comments section into the viewport before the comment shortcut is typed.
        commentsSection.ensureInTheViewPort();
        board.typeKeyboardShortcut(KeyboardShortcut.COMMENT);
        String expectedComment = "hello, world!";
        // The comment shortcut targets the section's add-comment field, where the text is typed
        // and submitted.
        commentsSection.getAddCommentModule().typeIntoCommentField(expectedComment).submitComment();

        // Moves to the attachment section and back so the comments section is looked up again
        // before the check.
        detailsView.goToAttachmentSection();
        commentsSection = detailsView.goToCommentsSection();

        commentsSection.ensureInTheViewPort();

        // The submitted text must appear among the issue's comments.
        commentsSection.assertHasCommentsInOrder(expectedComment);
    }

    @Test
    public void testCommentShortcutWhenEditableDetailsViewDisabled()
    {
        WorkIssue issue = ensureWorkMode(board).getPool().getIssueAtIndex(0);
        String issueKey = issue.getKey();
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());

        // Without the editable details view, the comment shortcut opens a comment dialog instead.
        board.typeKeyboardShortcut(KeyboardShortcut.COMMENT);
        JiraDialogs jiraDialogs = board.getJiraDialogs();
        CommentDialog commentDialog = jiraDialogs.getCommentDialog();
        commentDialog.addComment("hello, world!");
        commentDialog.submit();
        // Success requires a message naming the commented issue's key.
        globalMessageHandler.waitForSuccessMessageAndDismiss("Success message should have been displayed", String.format("%s has been updated with your comment", issueKey));
    }

    @Test
    public void testLabelShortcut()
    {
        Pool pool = ensureWorkMode(board).getPool();

        WorkIssue issue = pool.getIssueAtIndex(0);
        // The id is kept so the issue can be identified after the pool re-renders.
        final int issueId = issue.getId();

        // select returns the issue object, which replaces the earlier reference.
        issue = issue.select();
        assertThat("Issue should be selected", issue.isSelected(), is(true));

        board.typeKeyboardShortcut(KeyboardShortcut.LABEL);
        JiraDialogs jiraDialogs = board.getJiraDialogs();

        LabelsDialog labelDialog = jiraDialogs.getLabelsDialog();
        String dialogTitle = labelDialog.getTitle();
        assertThat(dialogTitle, startsWith("Label"));

        // Submits the dialog without changes, which still makes the pool re-render.
        labelDialog.submit();

        // Waits for the re-render and works from the returned pool, because the earlier issue
        // object comes from the previous render.
        pool = pool.waitUntilRerendered();

        issue = pool.getIssueAtIndex(0);
        // The same issue must still be first and still selected after the re-render.
        assertThat("Issue should be same as before", issue.getId(), is(issueId));
        assertThat("Issue should be still selected", issue.isSelected(), is(true));
    }

    @Test
    public void testViewIssueShortcut()
    {
        WorkMode workMode = ensureWorkMode(board);
        WorkIssue issue = workMode.getPool().getIssueAtIndex(0);
        String issueKey = issue.getKey();
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());

        board.typeKeyboardShortcut(KeyboardShortcut.VIEWISSUE);
        // Binding the view issue page waits for it to load, then the URL is compared with base URL
        // plus "/browse/" plus the key.
        navigator.bind(ViewIssuePage.class, issueKey);
        assertEquals("Should have navigated to the view issue page", jira.getProductInstance().getBaseUrl() +"/browse/" + issueKey, board.getCurrentUrl());
    }

    @Test
    public void testEditIssueShortcut()
    {
        WorkMode workMode = ensureWorkMode(board);
        WorkIssue issue = workMode.getPool().getIssueAtIndex(0);
        issue.getId();
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());

        board.typeKeyboardShortcut(KeyboardShortcut.EDITISSUE);

        // Binding the edit dialog checks that the shortcut opened it; cancelling leaves the issue
        // unchanged.
        QuickEditDialog editDialog = navigator.bind(QuickEditDialog.class);

        editDialog.cancel();
    }

    @Test
    public void testBoardLimit() {
        WorkMode workMode = ensureWorkMode(board);
        Pool pool = workMode.getPool();
        // Relies on hiding old done issues being globally on by default; the assertion fails
        // otherwise.
        assertTrue("Feature flag enabled", backdoor().darkFeatures().isGlobalEnabled(SoftwareFeatureFlags.KANBAN_HIDE_OLD_DONE_ISSUES));
        // At least one column must show the old issues info block.
        assertNotNull("A column with old issues info exists", pool.getColumnWithPredicate(column -> column.getOldIssuesInfo().isPresent()));
    }

    @Test
    @EnableFeatureFlag("com.atlassian.jira.agile.darkfeature.kanban.hide.old.done.issues.disabled")
    public void testBoardLimitWhenFlagDisabled() {
        WorkMode workMode = ensureWorkMode(board);
        Pool pool = workMode.getPool();
        assertFalse("Feature flag disabled", backdoor().darkFeatures().isGlobalEnabled(SoftwareFeatureFlags.KANBAN_HIDE_OLD_DONE_ISSUES));
        assertNull("A column with old issues does not exist", pool.getColumnWithPredicate(column -> column.getOldIssuesInfo().isPresent()));
    }

    @Test
    public void testOldIssuesLinkIsOnlyInLastSwimlane() {
        WorkMode workMode = ensureWorkMode(board);
        Pool pool = workMode.getPool();
        assertTrue("Feature flag enabled", backdoor().darkFeatures().isGlobalEnabled(SoftwareFeatureFlags.KANBAN_HIDE_OLD_DONE_ISSUES));
        List<Swimlane> swimlanes = pool.getSwimlanes();
        // A set is used because the loop adds the same swimlane object once for each matching
        // column; the set keeps it only once.
        Set<Swimlane> swimlanesWithOldISsuesLink = new HashSet<>();
        for (Swimlane swimlane : swimlanes) {
            for (IssueColumn column : swimlane.getIssueColumns()) {
                if (column.getOldIssuesInfo().isPresent()) {
                    swimlanesWithOldISsuesLink.add(swimlane);
                }
            }
        }
        // Exactly one swimlane may carry the old issues link.
        assertThat(swimlanesWithOldISsuesLink, hasSize(1));
        // That one swimlane must be the last in the list.
        assertEquals("Swimlane with old issue link should be the last one", Iterables.getLast(swimlanes), Iterables.getOnlyElement(swimlanesWithOldISsuesLink));
    }

    @Test
    @EnableAnalytics
    public void testShowOldIssueLinkTriggersAnalyticsEvent() {
        // Clears recorded analytics events first, so the assertion sees only events from the click
        // below.
        backdoor().analyticsEventsControl().clear();
        WorkMode workMode = ensureWorkMode(board);
        Pool pool = workMode.getPool();
        assertTrue("Feature flag enabled", backdoor().darkFeatures().isGlobalEnabled(SoftwareFeatureFlags.KANBAN_HIDE_OLD_DONE_ISSUES));
        assertNotNull("A column with old issues info exists", pool.getColumnWithPredicate(column -> column.getOldIssuesInfo().isPresent()));

        IssueColumn issueColumn = pool.getColumnWithPredicate(column -> column.getOldIssuesInfo().isPresent());
        // Clicks the first link inside the old issues info block of the matching column.
        issueColumn.getOldIssuesInfo().find(By.tagName("a")).click();

        // The click must record this event with the board's id as an int.
        assertAnalyticsEvent("gh.workmode.fast.kanban.old.issue.link.click", ImmutableMap.of("boardId", DefaultDataSet.RapidViews.ALL_RANK.id.intValue()));
    }

    @Test
    @EnableFeatureFlag("com.atlassian.jira.agile.darkfeature.kanban.hide.old.done.issues.enabled")
    public void testDragToNextColumnPreservesOldIssueLink() throws InterruptedException {
        assertTrue("Feature flag enabled", backdoor().darkFeatures().isGlobalEnabled(SoftwareFeatureFlags.KANBAN_HIDE_OLD_DONE_ISSUES));
        // transition SCRUM-2 and SCRUM-3, then reload the board
        backdoor().issues().transitionIssue("SCRUM-2", 5);
        backdoor().issues().transitionIssue("SCRUM-3", 5);
        // Reloads so the board shows the issues transitioned through the backdoor, then closes any
        // flags the reload raised.
        webDriver.navigate().refresh();
        flags.closeAllFlags();
        WorkMode workMode = ensureWorkMode(board);
        Pool pool = workMode.getPool();
        // FULL-12 is dragged into the column that shows old issues info, passing "5" as the
        // transition.
        final WorkIssue issue = pool.getIssueByKey("FULL-12");
        assertNotNull("A column with old issues info exists", pool.getColumnWithPredicate(column -> column.getOldIssuesInfo().isPresent()));
        IssueColumn targetIssueColumn = pool.getColumnWithPredicate(column -> column.getOldIssuesInfo().isPresent());
        targetIssueColumn.dragAndDropIssueToResolveOrClose(issue, "5");
        // Page objects are re-read after the drop, and the column is found again by the same
        // predicate.
        workMode = ensureWorkMode(board);
        pool = workMode.getPool();
        targetIssueColumn = pool.getColumnWithPredicate(column -> column.getOldIssuesInfo().isPresent());
        // Passes only if a column still shows old issues info after the drop.
        assertTrue("Old issue link is present after drop", targetIssueColumn.getOldIssuesInfo().isPresent());
    }

    /**
     * Protected hook for reading work mode; here it returns the board's current work mode.
     */
    protected WorkMode ensureWorkMode(RapidBoardPage board)
    {
        return board.getWorkMode();
    }

    private void assertColumnContainsIssue(IssueColumn column, WorkIssue issue)
    {
        assertThat("Expected column to contain issue", column.containsIssue(issue), is(true));
    }

    private void assertColumnDoesntContainIssue(IssueColumn column, WorkIssue issue)
    {
        assertThat("Expected column to NOT contain issue", column.containsIssue(issue), is(false));
    }

    private void assertAllSwimlanesCollapsed()
    {
        // Waits for every swimlane to report collapsed, then uses FULL-1 as a marker issue that
        // must no longer be visible.
        page.getPool().waitAllSwimlanesCollapsed();
        final WorkIssue issue = page.getPool().getIssueByKey("FULL-1", false);
        assertThat("Issue should not be visible", issue.isVisible(), is(false));
    }

    private void assertAllSwimlanesExpanded()
    {
        // Waits for every swimlane to report expanded, then FULL-1 must be visible again.
        page.getPool().waitAllSwimlanesExpanded();
        final WorkIssue issue = page.getPool().getIssueByKey("FULL-1");
        assertThat("Issue should be visible", issue.isVisible(), is(true));
    }

    /**
     * Some issues need to exist to be able to test the release button. If the last column has no issues,
     * transition the first unresolved non-subtask issue.
     */
    private void ensureThereAreSomeIssuesToRelease()
    {
        // Issues are added only when the last column of the pool is empty.
        final MultiSwimlaneColumn lastColumn = page.getPool().getLastColumn();
        if (! lastColumn.hasIssues())
        {
            String targetIssueKey = page.getPool().getFirstUnresolvedNonSubtask().getKey();
            // Transitions the first unresolved non-subtask issue through the REST client with
            // transition "5", then reopens the board so the page shows the change.
            clientUtils.transitionIssue(targetIssueKey, "5");
            navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL_RANK.id.longValue()).getWorkMode();
        }
    }

}
