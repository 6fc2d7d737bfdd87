/*
 * Browser tests that flag or unflag issues on one board, together with a comment, in both plan
 * mode and work mode, starting either from an issue context menu or from the details view tools
 * menu. Each test navigates to the board, selects issues, opens the action so the dialog appears,
 * binds the dialog with the injected page binder, and either submits it and polls until each
 * issue's flagged state changes, or polls for the dialog's message when comment permission is
 * missing. The two attachment helpers open an issue's details view and poll its attachment count,
 * and tests call them before and after submitting. The shared injected fields hold no per-test
 * data; all state comes from the restored data and the issues' keys.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.greenhopper.dataset.IssueFlagAndCommentDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.framework.util.TimedQueryFactory;
import com.atlassian.jira.plugins.pageobjects.editor.RichTextEditor;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.IssueToolsMenu;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.dialog.FlagAndCommentDialog;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.Before;
import org.junit.Test;

@Restore ("issue-flag-and-comment-data.zip")
public class IssueFlagAndCommentTest extends AbstractGreenHopperWebTest
{
    // Binds page objects such as the dialog, which only works once the click that opens the dialog
    // has been made.
    @Inject private PageBinder pageBinder;
    // Wraps a supplier in a timed query so the attachment helpers can poll a plain boolean
    // expression.
    @Inject private TimedQueryFactory timedQueryFactory;
    // Used by the permission tests to close any AUI flags before acting.
    @Inject private AUIFlags flags;

    @Override
    @Before
    public void prepare()
    {
        // Base setup runs first, and the two site-wide dark features are then switched on again
        // before every test, so each test starts with the same feature settings.
        super.prepare();
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        backdoor().darkFeatures().enableForSite(DarkFeature.SCRUM_PLAN_BACKLOG_STICKY_HEADER_DISABLED.getKey());
    }

    @Test
    public void shouldBeAbleToFlagAndCommentMultipleIssuesInPlanMode()
    {
        ScrumPlanModePage planModePage = goToScrumPlanMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        // Establishes a baseline of zero attachments, so the final count of one per issue can only
        // come from the image pasted into the comment.
        assertAttachmentCountForIssue(planModePage, "SP-6", 0);
        assertAttachmentCountForIssue(planModePage, "SP-7", 0);

        planModePage
                .selectIssue("SP-6", true);

        // Shift-selecting SP-7 while SP-6 is selected puts both issues in the selection, so the
        // context menu action and the dialog apply to both.
        IssueContextMenu issueContextMenu = planModePage
                .getIssue("SP-7").shiftSelect()
                .activateContextMenu();

        issueContextMenu.getAddFlagAndCommentAction().click();
        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        RichTextEditor commentRichTextEditor = flagAndCommentDialog.getCommentRichTextEditor();
        commentRichTextEditor.type("flag in plan mode with pasted file");
        // The pasted image is what later raises each issue's attachment count from 0 to 1.
        commentRichTextEditor.pasteImage("pastedImage.png", false);
        flagAndCommentDialog.submit();

        // Plan mode is not reloaded; the poll waits on the same page until the board shows each
        // issue as flagged, and fails on timeout.
        Poller.waitUntilTrue(planModePage.getIssue("SP-6").isFlagged());
        Poller.waitUntilTrue(planModePage.getIssue("SP-7").isFlagged());

        assertAttachmentCountForIssue(planModePage, "SP-6", 1);
        assertAttachmentCountForIssue(planModePage, "SP-7", 1);
    }

    @Test
    public void shouldBeAbleToFlagAndCommentInPlanModeWithNoCommentVisibilityWidget()
    {
        // A freshly created user, logged in before navigating, runs this flow; the dialog is
        // submitted with no comment text, and only the flag is checked.
        backdoor().usersAndGroups().addUser("simple");
        login("simple");
        ScrumPlanModePage planModePage = goToScrumPlanMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);

        BacklogIssue issue = planModePage.selectIssue("SP-6");

        IssueContextMenu issueContextMenu = issue.activateContextMenu();

        issueContextMenu.getAddFlagAndCommentAction().click();
        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        flagAndCommentDialog.submit();

        Poller.waitUntilTrue(planModePage.getIssue("SP-6").isFlagged());
    }

    @Test
    public void shouldBeAbleToUnflagAndCommentMultipleIssuesInPlanMode()
    {
        ScrumPlanModePage planModePage = goToScrumPlanMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        assertAttachmentCountForIssue(planModePage, "SP-9", 0);
        assertAttachmentCountForIssue(planModePage, "SP-10", 0);

        // Selecting SP-9 and shift-selecting SP-10 puts both issues in the selection for the
        // remove-flag action.
        planModePage.selectIssue("SP-9");

        IssueContextMenu issueContextMenu = planModePage
                .getIssue("SP-10").shiftSelect()
                .activateContextMenu();

        issueContextMenu.getRemoveFlagAndAddCommentAction().click();
        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        RichTextEditor commentRichTextEditor = flagAndCommentDialog.getCommentRichTextEditor();
        commentRichTextEditor.type("unflag in plan mode with pasted file");
        commentRichTextEditor.pasteImage("pastedImage.png", false);
        flagAndCommentDialog.submit();

        // This only shows unflagging if SP-9 and SP-10 start out flagged in the restored data;
        // waitUntilFalse polls until the board reports each issue as not flagged.
        Poller.waitUntilFalse(planModePage.getIssue("SP-9").isFlagged());
        Poller.waitUntilFalse(planModePage.getIssue("SP-10").isFlagged());

        assertAttachmentCountForIssue(planModePage, "SP-9", 1);
        assertAttachmentCountForIssue(planModePage, "SP-10", 1);
    }

    @Test
    @EnableAUIFlags
    public void shouldNotBeAbleToFlagAndCommentInPlanModeWhenUserDoesNotHaveCommentPermissionOnSomeIssues()
    {
        ScrumPlanModePage planModePage = goToScrumPlanMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        // Closes any AUI flags on the page so the test starts with none showing; the test is
        // annotated to enable AUI flags.
        flags.closeAllFlags();

        planModePage.selectIssue("SP-7");

        // The selection spans SP-7 and NC-7, and the test expects the user to lack comment
        // permission on at least one of them.
        IssueContextMenu issueContextMenu = planModePage
                .getIssue("NC-7").shiftSelect()
                .activateContextMenu();

        issueContextMenu.getAddFlagAndCommentAction().click();
        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);

        // The dialog is never submitted; the test passes as soon as the dialog shows a message,
        // which is how the missing permission is reported.
        Poller.waitUntilTrue(flagAndCommentDialog.getAuiMessage().isPresent());
    }

    @Test
    public void shouldBeAbleToFlagAndCommentASingleIssueInPlanModeDetailsView()
    {
        ScrumPlanModePage planModePage = goToScrumPlanMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);

        // Opening the details view from the issue and choosing the action from its tools menu acts
        // on that single issue only.
        FixedDetailsView detailsView = planModePage.getIssue("SP-8").openDetailsView();
        IssueToolsMenu issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.ADD_FLAG_AND_COMMENT);

        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        flagAndCommentDialog.submit();

        Poller.waitUntilTrue(planModePage.getIssue("SP-8").isFlagged());
    }

    @Test
    public void shouldBeAbleToUnflagAndCommentASingleIssueInPlanModeDetailsView()
    {
        ScrumPlanModePage planModePage = goToScrumPlanMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);

        FixedDetailsView detailsView = planModePage.getIssue("SP-9").openDetailsView();
        IssueToolsMenu issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.REMOVE_FLAG_AND_ADD_COMMENT);

        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        flagAndCommentDialog.submit();

        Poller.waitUntilFalse(planModePage.getIssue("SP-9").isFlagged());
    }

    @Test
    @EnableAUIFlags
    public void shouldNotBeAbleToFlagAndCommentInPlanModeDetailsViewWhenUserDoesNotHavePermissionToCommentOnTheIssue()
    {
        ScrumPlanModePage planModePage = goToScrumPlanMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        flags.closeAllFlags();

        // The same check as the multi-issue permission test, but reached from NC-8's details view
        // instead of a context menu.
        FixedDetailsView detailsView = planModePage.getIssue("NC-8").openDetailsView();
        IssueToolsMenu issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.ADD_FLAG_AND_COMMENT);

        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);

        Poller.waitUntilTrue(flagAndCommentDialog.getAuiMessage().isPresent());
    }

    @Test
    public void shouldBeAbleToFlagAndCommentMultipleIssuesInWorkMode()
    {
        WorkMode workMode = goToWorkMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        assertAttachmentCountForIssue(workMode, "SP-3", 0);
        assertAttachmentCountForIssue(workMode, "SP-5", 0);

        // In work mode, issues are found through the pool; SP-3 is selected and SP-5 is
        // shift-selected, so both receive the flag and comment.
        workMode.getPool().getIssueByKey("SP-3")
                .select();

        WorkIssue workIssue = workMode.getPool().getIssueByKey("SP-5")
                .shiftSelect();
        IssueContextMenu issueContextMenu = workIssue.activateContextMenu();
        issueContextMenu.getAddFlagAndCommentAction().click();
        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        RichTextEditor commentRichTextEditor = flagAndCommentDialog.getCommentRichTextEditor();
        commentRichTextEditor.type("flag in work mode with pasted file");
        commentRichTextEditor.pasteImage("pastedImage.png", false);
        flagAndCommentDialog.submit();

        // Navigates to work mode again after submitting, so the flag state and attachment counts
        // are read from a freshly loaded page rather than the one open when the dialog was
        // submitted.
        workMode = goToWorkMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        Poller.waitUntilTrue(workMode.getPool().getIssueByKey("SP-3").isFlagged());
        Poller.waitUntilTrue(workMode.getPool().getIssueByKey("SP-5").isFlagged());

        assertAttachmentCountForIssue(workMode, "SP-3", 1);
        assertAttachmentCountForIssue(workMode, "SP-5", 1);
    }

    @Test
    public void shouldBeAbleToUnflagAndCommentMultipleIssuesInWorkMode()
    {
        WorkMode workMode = goToWorkMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        assertAttachmentCountForIssue(workMode, "SP-4", 0);

        // A single issue with no extra selection; the context menu acts on SP-4 alone.
        WorkIssue workIssue = workMode.getPool().getIssueByKey("SP-4");
        IssueContextMenu issueContextMenu = workIssue.activateContextMenu();
        issueContextMenu.getRemoveFlagAndAddCommentAction().click();
        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        RichTextEditor commentRichTextEditor = flagAndCommentDialog.getCommentRichTextEditor();
        commentRichTextEditor.type("unflag in work mode with pasted file");
        commentRichTextEditor.pasteImage("pastedImage.png", false);
        flagAndCommentDialog.submit();

        // As in the flag test, work mode is reloaded before SP-4 is checked for no flag and one
        // attachment.
        workMode = goToWorkMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        Poller.waitUntilFalse(workMode.getPool().getIssueByKey("SP-4").isFlagged());
        assertAttachmentCountForIssue(workMode, "SP-4", 1);
    }

    @Test
    @EnableAUIFlags
    public void shouldNotBeAbleToFlagAndCommentInWorkModeWhenUserDoesNotHaveCommentPermissionOnSomeIssues()
    {
        WorkMode workMode = goToWorkMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        flags.closeAllFlags();

        // The selection spans NE-3 and NC-3, and the test name expects comment permission to be
        // missing on some of them.
        workMode.getPool().getIssueByKey("NE-3").select();

        WorkIssue workIssue = workMode.getPool().getIssueByKey("NC-3").shiftSelect();
        IssueContextMenu issueContextMenu = workIssue.activateContextMenu();
        issueContextMenu.getAddFlagAndCommentAction().click();

        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);

        Poller.waitUntilTrue(flagAndCommentDialog.getAuiMessage().isPresent());
    }

    @Test
    public void shouldBeAbleToFlagAndCommentASingleIssueInWorkModeDetailsView()
    {
        WorkMode workMode = goToWorkMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        // Work mode returns the details view directly by issue key, instead of opening it from a
        // plan-mode issue.
        FixedDetailsView detailsView = workMode.getDetailsView("SP-2");

        IssueToolsMenu issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.ADD_FLAG_AND_COMMENT);

        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        flagAndCommentDialog.submit();

        // The flag is checked on the pool card for SP-2, not in the details view.
        Poller.waitUntilTrue(workMode.getPool().getIssueByKey("SP-2").isFlagged());
    }

    @Test
    public void shouldBeAbleToUnflagAndCommentASingleIssueInWorkModeDetailsView()
    {
        WorkMode workMode = goToWorkMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        FixedDetailsView detailsView = workMode.getDetailsView("SP-4");

        IssueToolsMenu issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.REMOVE_FLAG_AND_ADD_COMMENT);

        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);
        flagAndCommentDialog.submit();

        Poller.waitUntilFalse(workMode.getPool().getIssueByKey("SP-4").isFlagged());
    }

    @Test
    @EnableAUIFlags
    public void shouldNotBeAbleToFlagAndCommentInWorkModeDetailsViewWhenUserDoesNotHavePermissionToCommentOnTheIssue()
    {
        WorkMode workMode = goToWorkMode(IssueFlagAndCommentDataSet.RapidViews.MULTI_PROJECT_BOARD.id);
        flags.closeAllFlags();

        // The permission check is made from NC-3's details view, and the dialog is expected to
        // show a message rather than be submitted.
        FixedDetailsView detailsView = workMode.getDetailsView("NC-3");

        IssueToolsMenu issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.ADD_FLAG_AND_COMMENT);

        FlagAndCommentDialog flagAndCommentDialog = pageBinder.bind(FlagAndCommentDialog.class);

        Poller.waitUntilTrue(flagAndCommentDialog.getAuiMessage().isPresent());
    }

    // Opens the issue's details view, leaving it open, and polls until its attachment list has
    // exactly the expected size. The supplier re-reads the list on every poll, so a count that
    // arrives late still passes. For an expected count of 1, a first read of 0 and a later read of
    // 1 pass; a count that stays at 0 fails when the poll times out.
    private void assertAttachmentCountForIssue(final ScrumPlanModePage planModePage, String issueKey, final int attachmentCount)
    {
        FixedDetailsView detailsView = planModePage.getIssue(issueKey).openDetailsView();
        Poller.waitUntilTrue(timedQueryFactory.forSupplier(() -> detailsView.getAttachments().size() == attachmentCount));
    }

    // Same check as the plan-mode overload, but the issue's details view is opened from the work
    // mode pool.
    private void assertAttachmentCountForIssue(final WorkMode workModePage, String issueKey, final int attachmentCount)
    {
        FixedDetailsView detailsView = workModePage.getPool().getIssueByKey(issueKey).openDetailsView();
        Poller.waitUntilTrue(timedQueryFactory.forSupplier(() -> detailsView.getAttachments().size() == attachmentCount));
    }
}
