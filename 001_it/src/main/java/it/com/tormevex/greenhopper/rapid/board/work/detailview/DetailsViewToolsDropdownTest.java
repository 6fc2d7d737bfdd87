/*
 * Exercises the issue tools dropdown in the editable details view of the active-sprint scrum
 * board. The watch test selects the first unresolved non-subtask issue and toggles watching
 * through the dropdown. It then checks the result against the server through the backdoor rather
 * than the page. The upload test opens the more-actions dialog and checks that running its
 * attach-files command hides it. Every page access goes through getRapidBoardPage, which reuses
 * the open board when already in work mode, so the helpers can be called repeatedly without
 * reloading.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.Watches;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.IssueToolsMenu;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.dialog.jira.DotDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.rapid.board.work.detailview.editable.BaseEditableDetailsViewWebTest;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

@Restore("active-sprint-data.zip")
public class DetailsViewToolsDropdownTest extends BaseEditableDetailsViewWebTest
{
    @Test
    public void testWatchIssueFromDropdown() throws Exception
    {
        EditableDetailsView detailsView = getDetailsView();
        String issueKey = detailsView.getIssueKey();

        // This precondition matters, because the later assertions only prove the toggle works if
        // the restored data starts unwatched.
        assertThat("User should originally not be watching issue", isWatchingIssue(issueKey), is(false));

        IssueToolsMenu issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.WATCH_ISSUE);

        // Selecting an option from the dropdown refreshes the details view, so the issue is selected again
        // and we check that the details view is for the same issue as before.
        getDetailsView();
        assertThat("Should have selected the same issue", detailsView.getIssueKey(), is(issueKey));
        assertThat("User should be watching issue", isWatchingIssue(issueKey), is(true));

        issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.UNWATCH_ISSUE);

        // Selecting an option from the dropdown refreshes the details view, so the issue is selected again
        // and we check that the details view is for the same issue as before.
        getDetailsView();
        assertThat("Should have selected the same issue", detailsView.getIssueKey(), is(issueKey));
        assertThat("User should not be watching issue", isWatchingIssue(issueKey), is(false));
    }

    @Test
    public void testUploadFileFromMoreActionsShouldCloseDotDialog() throws Exception
    {
        EditableDetailsView detailsView = getDetailsView();
        IssueToolsMenu issueToolsMenu = detailsView.openToolsMenu();
        issueToolsMenu.selectOption(IssueToolsMenu.Actions.MORE_ACTIONS);
        DotDialog dotDialog = getDotDialog();
        // Typing the command into the dialog picks the attach action, and the wait passes only
        // once the dialog has gone away.
        dotDialog.executeCommand("attach files");
        Poller.waitUntilFalse(dotDialog.isDialogVisible());
    }

    private boolean isWatchingIssue(String issueKey)
    {
        // Reads the watch flag from the issue's "watches" field through the backdoor client, so
        // the check reflects server state and not what the page shows.
        Issue issue = backdoor().issues().getIssue(issueKey);
        Watches watches = issue.fields.get("watches", Watches.class);
        return watches.isWatching;
    }

    private EditableDetailsView getDetailsView()
    {
        final RapidBoardPage rapidBoard = getRapidBoardPage();
        // Selects by a rule, not by key, so every call lands on the same issue as long as the
        // board order and resolutions stay unchanged.
        rapidBoard.getWorkMode().getPool().getFirstUnresolvedNonSubtask().select();
        return (EditableDetailsView) rapidBoard.getWorkMode().getDetailsView();
    }

    private DotDialog getDotDialog() {
        final RapidBoardPage rapidBoard = getRapidBoardPage();
        return rapidBoard.getJiraDialogs().getDotDialog();
    }


    private RapidBoardPage getRapidBoardPage()
    {
        RapidBoardPage rapidBoard;
        // Binding to the current page instead of navigating avoids reloading the board on each
        // helper call.
        if (pageTypeDetector.isWorkMode())
        {
            rapidBoard = navigator.bind(RapidBoardPage.class);
        }
        else
        {
            rapidBoard = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        }

        return rapidBoard;
    }
}
