/*
 * Browser acceptance tests for the work mode of a Kanban board. A class-level setup creates one
 * project with sample data and its board through REST clients, each test opens that board's work
 * mode as an admin, and the class teardown deletes the board and then the project. Tests drive the
 * page through page objects, keyboard shortcuts and dialogs. They check the outcome by re-reading
 * the pool of swimlanes, columns and issues, or by waiting for a success message. All tests share
 * the one board, so ranks, assignees, comments, new issues or collapsed swimlanes left by one test
 * are seen by any test that runs after it.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.jira.pageobjects.config.CreateUser;
import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.jira.pageobjects.dialogs.LabelsDialog;
import com.atlassian.jira.pageobjects.dialogs.quickedit.CreateIssueDialog;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.rapid.board.AbstractIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.CommentsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.AssigneePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.dialog.jira.AssignIssueDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.CommentDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.DotDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.JiraDialogs;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickEditDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.util.ForceClickAction;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.inject.Inject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.openqa.selenium.By;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilEquals;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.ASSIGN;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.COMMENT;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.CREATE_ISSUE;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.DOT;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.EDITISSUE;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.LABEL;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.SEND_TO_BOTTOM;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.SEND_TO_TOP;
import static com.atlassian.webdriver.greenhopper.data.KeyboardShortcut.VIEWISSUE;
import static java.lang.String.format;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@Category(OnDemandAcceptanceTest.class)
public class KanbanWorkModeODAcceptanceTest extends AbstractAcceptanceTest {
    /**
     * Sample-data issue whose visibility the expand-all and collapse-all checks read as evidence
     * of the swimlane state.
     */
    private static final String ISSUE_KEY_1 = "KAN-1";
    private static final String TEST_ADMIN = "test-admin";
    /**
     * Id of the board tools menu button and class names of its expand-all and collapse-all
     * entries, located by the force-click helpers below.
     */
    private static final String BOARD_TOOLS_BUTTON_ID = "board-tools-section-button";
    private static final String EXPAND_ALL_SWIMLANES_OPTION_CLASS = "js-view-action-expand-all";
    private static final String COLLPASE_ALL_SWIMLANES_OPTION_CLASS = "js-view-action-collapse-all";
    /**
     * Text the assignee picker must show once the issue is assigned back to "admin".
     */
    private static final String ADMIN_FULL_NAME = "Admin Instrator [Administrator]";

    /**
     * Work mode of the shared board, bound anew by prepare before each test.
     */
    private WorkMode page;
    /**
     * Page object for the whole rapid board, used for shortcuts, dialogs and the pool;
     * testQuickCreateNoMessage replaces it with the page returned by the dialog submit.
     */
    private RapidBoardPage board;

    /**
     * Static because the static class-level setup and teardown use these REST clients.
     */
    @Inject
    private static RapidViewClient rapidViewClient;
    @Inject
    private static WelcomeClient welcomeClient;

    @Inject
    private PageBinder pageBinder;
    @Inject
    protected PageElementFinder elementFinder;
    @Inject
    protected AtlassianWebDriver driver;
    @Inject
    private GlobalMessageHandler globalMessageHandler;

    /**
     * Project and board created once for the class; its board id and name feed prepare, and its
     * board id and project key feed teardown.
     */
    private static CreatedProjectAndBoard createdProjectAndBoard;

    @BeforeClass
    public static void setupAcceptanceTest() {
        // Key KAN with sample data yields the issues that tests look up by key, such as KAN-1 and
        // KAN-3.
        final WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("KAN")
                .withProjectName("Kanban Project")
                .withPreset("kanban")
                .withLead("admin")
                .withSampleData(true)
                .build();

        // assertOk fails the whole class setup unless the create call answers OK, and hands back
        // the created project and board.
        createdProjectAndBoard = assertOk(welcomeClient.putCreateProject(request));
    }

    @AfterClass
    public static void tearDownAcceptanceTest() {
        // The board is removed first, then the project, through the backdoor logged in as
        // sysadmin.
        rapidViewClient.deleteView(createdProjectAndBoard.rapidView.id);
        backdoor.project().loginAs("sysadmin").deleteProject(createdProjectAndBoard.project.key);
    }

    @Override
    @Before
    @LoginAs(admin = true)
    public void prepare() {
        // Every test starts from a freshly opened work mode of the shared board, logged in as
        // admin.
        page = prepareWorkMode(createdProjectAndBoard.rapidView.name, createdProjectAndBoard.rapidView.id);
        board = navigator.bind(RapidBoardPage.class);
    }

    /**
     * This is essentially a page load and a rapidboard model load test for free
     */
    @Test
    public void testRapidBoardLoadsWithoutErrors() {
        // Any errors the rapid board reports fail the test, and the error text goes into the
        // assertion message.
        String errors = board.getRapidBoard().getErrors();
        assertThat("There were errors on the page:\n" + errors, errors, isEmptyOrNullString());

        // Sample data must yield at least one swimlane, one column and one issue for the model
        // load to count as working.
        final Pool pool = page.getPool();
        assertThat("We should at least see one swimlane", pool.getSwimlaneCount(), greaterThan(0));
        assertThat("There should be at least one column", pool.getColumnCount(), greaterThan(0));
        assertThat("We should have at least one issue", pool.getTotalIssueCount(), greaterThan(0));
    }

    @Test
    public void testIssuesCanBeSelected() {
        Pool pool = page.getPool();
        // Two issues are needed because the check is that selecting the second clears the first,
        // so only one issue stays selected.
        assertThat("Not enough issues to test", pool.getTotalIssueCount(), greaterThanOrEqualTo(2));

        final WorkIssue first = pool.getIssueAtIndex(0);
        final WorkIssue second = pool.getIssueAtIndex(1);
        first.select();
        second.select();
        assertThat("Issue should not be selected", first.isSelected(), is(false));
    }

    @Test
    public void testIndividualSwimlanesCollapseAndExpand() {
        // Each swimlane is toggled twice and so ends in its starting state; the test passes as
        // long as no toggle fails.
        final List<Swimlane> swimlanes = page.getPool().getSwimlanes();
        assertThat(swimlanes.isEmpty(), is(false));

        for (Swimlane swimlane : swimlanes) {
            swimlane.toggleCollapsed();
            swimlane.toggleCollapsed();
        }
    }

    @Test
    public void testAllSwimlanesExpandAndCollapse() {
        // First, we expand all swimlanes to ensure they arent hidden
        // in case a previous test case ran before this and collapsed them
        forceClickBoardToolsButton();
        // Each menu action needs the board tools button clicked first so that the menu holding the
        // option is open.
        forceClickExpandSwimlanesOption();
        assertAllSwimlanesExpanded();

        // Collapse All
        forceClickBoardToolsButton();
        forceClickCollapseSwimlanesOption();
        assertAllSwimlanesCollapsed();

        // Collapse All twice
        forceClickBoardToolsButton();
        // A second collapse-all must leave every swimlane collapsed rather than toggling them open
        // again.
        forceClickCollapseSwimlanesOption();
        assertAllSwimlanesCollapsed();

        // Expand All
        forceClickBoardToolsButton();
        forceClickExpandSwimlanesOption();
        assertAllSwimlanesExpanded();
    }

    /**
     * Clicks the board tools button through ForceClickAction with the driver, opening the menu
     * whose entries the next two helpers click.
     */
    private void forceClickBoardToolsButton() {
        PageElement boardToolsButton = elementFinder.find(By.id(BOARD_TOOLS_BUTTON_ID));
        new ForceClickAction(driver, boardToolsButton).perform();
    }

    private void forceClickExpandSwimlanesOption() {
        // Waits until the expand-all entry is present, since the menu opens only after the button
        // click, then finds it again to click it.
        waitUntilTrue(elementFinder.find(By.className(EXPAND_ALL_SWIMLANES_OPTION_CLASS)).timed().isPresent());
        PageElement expandAllSwimlanesOption = elementFinder.find(By.className(EXPAND_ALL_SWIMLANES_OPTION_CLASS));
        new ForceClickAction(driver, expandAllSwimlanesOption).perform();
    }

    private void forceClickCollapseSwimlanesOption() {
        // Same wait-then-click sequence as the expand helper, for the collapse-all entry.
        waitUntilTrue(elementFinder.find(By.className(COLLPASE_ALL_SWIMLANES_OPTION_CLASS)).timed().isPresent());
        PageElement collapseAllSwimlanesOption = elementFinder.find(By.className(COLLPASE_ALL_SWIMLANES_OPTION_CLASS));
        new ForceClickAction(driver, collapseAllSwimlanesOption).perform();
    }

    @Test
    public void testRanking() {
        // Takes the first column of the second swimlane, so the board needs at least two swimlanes
        // and that column needs at least one issue.
        final IssueColumn column = page.getPool().getSwimlanes().get(1).getIssueColumns().get(0);
        assertThat("Tests requires at least one issue on the board", column, notNullValue());

        // select returns the issue, whose id is kept to compare against after each move.
        final WorkIssue issue = column.getIssues().get(0).select();

        /* Send to bottom and switch as required */
        board.typeKeyboardShortcut(SEND_TO_BOTTOM);
        globalMessageHandler.waitForSuccessMessageAndDismiss("Not a success message", "the bottom");

        // Issues are read from the column again after each move, so the last and first entries
        // reflect the new rank order.
        final WorkIssue lastIssue = Iterables.getLast(column.getIssues());
        assertThat("Issue was moved to bottom", lastIssue.getId(), is(issue.getId()));

        // The moved issue is selected again before send-to-top, so the shortcut applies to that
        // same issue.
        lastIssue.select();
        board.typeKeyboardShortcut(SEND_TO_TOP);
        globalMessageHandler.waitForSuccessMessageAndDismiss("Not a success message", "the top");

        final WorkIssue firstIssue = column.getIssues().get(0);
        assertThat("Issue was moved to top", firstIssue.getId(), is(issue.getId()));
    }

    @Test
    @CreateUser(username = TEST_ADMIN, password = TEST_ADMIN, admin = true)
    public void testKeyboardShortcutsForIssueActions() {
        final JiraDialogs jiraDialogs = board.getJiraDialogs();
        // KAN-3 is assigned to test-admin through the dot dialog, then back to admin through the
        // assign shortcut, then commented on through the dot dialog; each step is checked in the
        // details view.
        final WorkIssue issue = page.getPool().getIssueByKey("KAN-3");

        issue.select();
        board.typeKeyboardShortcut(DOT);
        DotDialog dotDialog = jiraDialogs.getDotDialog();
        dotDialog.executeCommand("assign");

        AssignIssueDialog assignDialog = pageBinder.bind(AssignIssueDialog.class);
        assignDialog.setAssignee(TEST_ADMIN).submit();

        AssigneePicker assigneePicker = getDetailsView(issue).getDetailsSection().getPeopleSection().getAssigneePicker();
        // waitUntilEquals polls the picker's value until it shows the new assignee's display text.
        waitUntilEquals("Expected " + TEST_ADMIN + " is assigned", "Test User " + TEST_ADMIN, assigneePicker.getTimedValue());

        board.typeKeyboardShortcut(ASSIGN);
        assignDialog = pageBinder.bind(AssignIssueDialog.class);
        assignDialog.setAssignee("admin").submit();
        // The details view is fetched again after each dialog, because getDetailsView rebinds the
        // board page.
        assigneePicker = getDetailsView(issue).goToDetailsSection().getPeopleSection().getAssigneePicker();
        waitUntilEquals("Expected admin is assigned", ADMIN_FULL_NAME, assigneePicker.getTimedValue());

        final String expectedComment = "hello, world!";
        board.typeKeyboardShortcut(DOT);
        dotDialog = jiraDialogs.getDotDialog();
        dotDialog.executeCommand("Comment");
        final CommentDialog commentDialog = jiraDialogs.getCommentDialog();
        commentDialog.addComment(expectedComment);
        commentDialog.submit();

        final CommentsSection commentsSection = getDetailsView(issue).goToCommentsSection();
        // The new comment text must appear in the comments section of the details view.
        commentsSection.assertHasCommentsInOrder(expectedComment);
    }

    @Test
    public void testQuickCreateNoMessage() {
        Pool pool = page.getPool();
        // The count is taken before creating, so the pool bound again after submit must hold
        // exactly one more issue.
        final int totalIssueCount = pool.getTotalIssueCount();

        board.typeKeyboardShortcut(CREATE_ISSUE);
        final CreateIssueDialog dialog = board.getJiraDialogs().getQuickCreateDialog();
        dialog.selectIssueType("Bug").setField("summary", "Toto!");
        // Passing RapidBoardPage to submit binds the test back to the board page once the create
        // dialog closes.
        board = dialog.submit(RapidBoardPage.class);

        pool = navigator.bind(Pool.class);
        assertThat("Issue count should have been incremented", pool.getTotalIssueCount(), is(totalIssueCount + 1));
    }

    @Test
    public void testCommentShortcut() {
        // The key is read before the dialog opens so the success message can be checked to name
        // this issue.
        WorkIssue issue = board.getPool().getIssueAtIndex(0);
        String issueKey = issue.getKey();
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());

        board.typeKeyboardShortcut(COMMENT);

        final JiraDialogs jiraDialogs = board.getJiraDialogs();
        final CommentDialog commentDialog = jiraDialogs.getCommentDialog();
        commentDialog.addComment("hello, world!");
        commentDialog.submit();

        globalMessageHandler.waitForSuccessMessageAndDismiss("Success message should have been displayed", format("%s has been updated with your comment", issueKey));
    }

    @Test
    public void testLabelShortcut() {
        Pool pool = board.getPool();
        WorkIssue issue = pool.getIssueAtIndex(0);

        // The id is kept to show that the same issue is still first after the board re-renders.
        int issueId = issue.getId();

        issue = issue.select();
        assertThat("Issue should be selected", issue.isSelected(), is(true));

        board.typeKeyboardShortcut(LABEL);

        final JiraDialogs jiraDialogs = board.getJiraDialogs();
        final LabelsDialog labelDialog = jiraDialogs.getLabelsDialog();
        String dialogTitle = labelDialog.getTitle();
        assertThat(dialogTitle, startsWith("Label"));

        // Submitted without changing any label; the pool then waits for the board to re-render.
        labelDialog.submit();

        // The issue is looked up again in the pool returned by waitUntilRerendered instead of
        // reusing the earlier object, and its selection must have survived the re-render.
        pool = pool.waitUntilRerendered();
        issue = pool.getIssueAtIndex(0);

        assertThat("Issue should be same as before", issue.getId(), is(issueId));
        assertThat("Issue should be still selected", issue.isSelected(), is(true));
    }

    @Test
    public void testViewIssueShortcut() {
        WorkIssue issue = board.getPool().getIssueAtIndex(0);
        String issueKey = issue.getKey();
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());

        board.typeKeyboardShortcut(VIEWISSUE);
        // Binding ViewIssuePage for the key waits for that page; the URL must then contain
        // /browse/ followed by the key.
        navigator.bind(ViewIssuePage.class, issueKey);
        assertThat("Should have navigated to the view issue page", board.getCurrentUrl(), containsString("/browse/" + issueKey));
    }

    @Test
    public void testEditIssueShortcut() {
        WorkIssue issue = board.getPool().getIssueAtIndex(0);
        issue.select();
        assertTrue("Issue should be selected", issue.isSelected());

        board.typeKeyboardShortcut(EDITISSUE);
        // Binding QuickEditDialog checks that the shortcut opened it, and cancelling closes it
        // without saving anything.
        final QuickEditDialog editDialog = navigator.bind(QuickEditDialog.class);
        editDialog.cancel();
    }


///////////////////////////////////////////////////////////////////////////////////////////////
//////////////   Helper Methods
///////////////////////////////////////////////////////////////////////////////////////////////

    private void assertColumnContainsIssue(IssueColumn column, WorkIssue issue) {
        // Asserts column membership through containsIssue, in both the positive and the negative
        // form.
        assertThat("Expected column to contain issue", column.containsIssue(issue), is(true));
    }

    private void assertColumnDoesntContainIssue(IssueColumn column, WorkIssue issue) {
        assertThat("Expected column to NOT contain issue", column.containsIssue(issue), is(false));
    }

    private void assertAllSwimlanesCollapsed() {
        // Waits until every swimlane reports collapsed, then looks up KAN-1 with a false second
        // argument, unlike the expanded check, and requires it to be hidden.
        page.getPool().waitAllSwimlanesCollapsed();
        WorkIssue issue = page.getPool().getIssueByKey(ISSUE_KEY_1, false);
        assertThat("Issue should not be visible", issue.isVisible(), is(false));
    }

    private void assertAllSwimlanesExpanded() {
        // Waits until every swimlane reports expanded, then requires KAN-1 to be visible again.
        page.getPool().waitAllSwimlanesExpanded();
        WorkIssue issue = page.getPool().getIssueByKey(ISSUE_KEY_1);
        assertThat("Issue should be visible", issue.isVisible(), is(true));
    }

    private EditableDetailsView getDetailsView(AbstractIssue issue) {
        // Rebinds the board page on each call so the details view comes from the current page,
        // opened for the issue's key.
        return pageBinder.bind(RapidBoardPage.class).getWorkMode().getDetailsView(issue.getKey());
    }
}
